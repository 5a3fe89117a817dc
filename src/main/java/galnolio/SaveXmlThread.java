package galnolio;

import dttvfields.Field;

import dttvmodules.Module;

import dttvracks.Rack;
import dttvracks.RackXml;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Clase para guardar en un fichero la configuraci?n de un rack DTTV. El fichero
 * se crea a partir del rack DTTV.
 * 
 */
public class SaveXmlThread extends FieldsOperationThread {
	private XmlSelector _fileSelector;
	private RackXml _rackXml;
	/**
	 * Kept in a field so cancel() can reach whichever sub-read is running.
	 */
	private ReadFieldsThread _readHwOpe;

	/**
	 * Constructor
	 * 
	 * @param rackSrc Rack con las pistas que se van a guardar
	 */
	public SaveXmlThread(Rack rackSrc) {
		super(rackSrc, null, null, null, null);
		_fileSelector = new XmlSelector(XmlSelector.FLAG_SAVE | XmlSelector.FLAG_ALERT_IF_EXISTS);
		_rackXml = new RackXml("NAME_NOT_SET_YET");
		_readHwOpe = null;
	}

	@Override
	public void cancel() {
		super.cancel();
		_fileSelector.cancel();
		if (null != _readHwOpe)
			_readHwOpe.cancel();
	}

	@Override
	public void doOperation() throws Exception {
		File xmlFile = _fileSelector.select();
		if (null == xmlFile) {
			// cancelado
			cancel();
			return;
		}

		// Operative preparation
		initTargetModules();

		try {
			_rackXml.setFile(xmlFile.getAbsolutePath());
			// Read the fields for dynamic features (if any)
			LOG.debug("Read from source rack only fields for dynamic features");
			// First pass. As the log above says, only fields for dynamic features are read here,
			// before the xml rack is created from the source.
			_readHwOpe = new ReadFieldsThread(_rack, null, null, new int[0], new String[0][0], false, true);
			_readHwOpe.doOperation();
			if (_readHwOpe.isCancelled())
				return;
			// Copy info
			copyMessages(_readHwOpe);
			setProcessedFields(_readHwOpe);
			// Create the rack for xml file
			LOG.debug("Create the xml rack from the source rack");
			_rackXml.createFromRack(_rack);

			// Copy the fields per module
			LOG.debug("Copying fields to create dynamic features in the xml rack");
			Map<Module, Module> mods = _rackXml.assignModules(_rack);
			Map<Field, Field> notCopied = Rack.copy(mods, true, true, true, false);
			if (0 != notCopied.size())
				LOG.error("Unexpected ignored fields copying field for dynfeats");

			// read from the source the remaining fields
			LOG.debug("Read from source remaining xml managed fields");
			_readHwOpe = new ReadFieldsThread(_rack, null, null, null, null, false, false);
			// The second read starts from this operation's processed flags. Below, only source
			// fields whose xml counterpart has no value manager are also flagged as processed.
			_readHwOpe.setProcessedFields(this);
			Map<Field, Field> fields;
			for (Module m : _modules) {
				fields = m.assignFields(mods.get(m));
				// Set the processed flag for read
				for (Field fieldSrc : fields.keySet()) {
					Field fieldDst = fields.get(fieldSrc);
					if (null != fieldDst.getValueMgr())
						continue;
					_readHwOpe.setProcessedField(fieldSrc, true);
				}
			}
			if (_cancel)
				return;
			_readHwOpe.doOperation();
			// Copy info
			copyMessages(_readHwOpe);
			// Unlike the first pass, messages are copied before the cancel check, so a cancelled
			// second read still reports its messages.
			if (_readHwOpe.isCancelled())
				return;
			setProcessedFields(_readHwOpe);

			// copy the fields
			for (Module srcMod : mods.keySet()) {
				Module dstMod = mods.get(srcMod);
				notCopied = dstMod.copyFrom(srcMod, true, false, true, true);
				if (0 != notCopied.size())
					LOG.error("Unexpected ignored fields");
			}

			// create the xml file
			Exception ex = AccessController.doPrivileged(new PrivilegedAction<Exception>() {
				public Exception run() {
					try {
						_rackXml.store();
						return null;
					} catch (Exception e) {
						return e;
					}
				}
			});
			if (null != ex)
				throw ex;
			// Copy info
			copyMessages(_rackXml);
		} finally {
			// Reached only after a file was chosen, because a cancelled selection returns before
			// the try.
			_rackXml.close();
		}
	}
}
