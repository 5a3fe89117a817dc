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
 * Clase para leer la configuraci?n de un rack desde un fichero XML. Los campos
 * le?dos del XML se copian al rack DTTV destino.
 * 
 */
public class ReadXmlThread extends ReadFieldsThread {
	private XmlSelector _fileSelector;
	private Rack _rackTarget;

	/**
	 * Constructor
	 * 
	 * @param rackTarget Rack DTTV a asisgnar al fichero
	 */
	public ReadXmlThread(Rack rackTarget) {
		// The source is a RackXml with a placeholder name. doOperation casts _rack back to RackXml
		// and points it at the chosen file before opening it.
		super(new RackXml("NAME_NOT_SET_YET"), null, null, null, null, true, true);
		if (null == rackTarget)
			throw new NullPointerException();
		_rackTarget = rackTarget;
		_fileSelector = new XmlSelector(XmlSelector.FLAG_MUST_EXIST);
	}

	public void cancel() {
		super.cancel();
		_fileSelector.cancel();
	}

	public void doOperation() throws Exception {
		try {
			File xmlFile = _fileSelector.select();
			if (null == xmlFile) {
				// cancelado
				cancel();
				return;
			}
			// abrir el rack del fichero
			((RackXml) _rack).setFile(xmlFile.getAbsolutePath());
			// PrivilegedAction.run cannot throw checked exceptions, so a failure from open() is
			// returned as a value and rethrown outside.
			Exception ex = AccessController.doPrivileged(new PrivilegedAction<Exception>() {
				public Exception run() {
					try {
						_rack.open();
						return null;
					} catch (Exception e) {
						return e;
					}
				}
			});
			if (null != ex)
				throw ex;
			// Leer los campos
			super.doOperation();
			// Copiar los campos al rack destino si no hay problemas
			if (!_cancel) {
				Map<Module, Module> mods = _rackTarget.assignModules(_rack);
				LOG.debug("Assigned modules: ");
				for (Module m : mods.keySet()) {
					Module md = mods.get(m);
					// Source modules with no match in the target rack map to null and are not
					// logged.
					if (null != md) {
						LOG.debug(new StringBuilder(m.toString()).append('(').append(m.getCanAddr()).append(")->").append(md.toString()).append('(')
								.append(md.getCanAddr()).append(')').toString());
					}
				}
				processNotCopiedField(Rack.copy(mods, true, true, true, true));
			}
		} finally {
			// Runs on every exit, including a cancelled file selection.
			_rack.close();
		}
	}

	/**
	 * Genera los mensajes para los campos le?dos y no copidados al rack destino
	 * 
	 * @param notCopied Campos le?dos y no copidados al rack destino
	 */
	private void processNotCopiedField(Map<Field, Field> notCopied) {
		if (0 == notCopied.size())
			return;
		final String baseMsg = "Field ignored: ";
		StringBuilder sb = new StringBuilder(baseMsg);
		int baseLen = sb.length();
		for (Field f : notCopied.keySet()) {
			sb.setLength(baseLen);
			// Each field that was not copied is reported and marked as not processed. The builder
			// is cut back to the prefix before each name is appended.
			_messages.add(sb.append(f.toString()).toString());
			setProcessedField(f, false);
		}
	}
}
