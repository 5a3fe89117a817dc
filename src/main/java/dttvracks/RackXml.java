package dttvracks;

import com.promax.util.VersionInfo;

import dttvfields.Field;

import dttvmodules.Module;

import dttvslots.DttvModel;
import dttvslots.DttvOptions;
import dttvslots.ModuleDiscoverer;
import dttvslots.Slot;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import uxparser.XElem;

import xml.XmlDiscoverer;
import xml.XmlNode;

/**
 * A rack kept in an XML file: RACK holds SLOT elements in order, each MODULE elements (name,
 * version), each FIELD elements (type, feat: position among that type, name, value). Only the
 * user-writable fields are passed.
 */
public class RackXml extends Rack {
	private final String _name;
	private String _file;
	/**
	 * The values of the file, by field location.
	 */
	private final Map<String, String> _values = new HashMap<String, String>();

	public RackXml(String name) {
		_name = name;
	}

	public void setFile(String file) {
		_file = file;
	}

	@Override
	public void open() throws IOException, ParseException {
		XElem root;
		try (InputStream in = new FileInputStream(_file)) {
			root = XElem.read(in);
		}
		close();
		XElem[] slots = XmlNode.search(root, "SLOT", null, null, "slot");
		for (int s = 0; s < slots.length; ++s) {
			_slots.add(new Slot(this, s, new XmlDiscoverer(slots[s])));
			XElem[] mods = XmlNode.search(slots[s], "MODULE", null, null, "module");
			for (int m = 0; m < mods.length; ++m) {
				for (XElem f : XmlNode.search(mods[m], "FIELD", null, null, "field")) {
					_values.put(new StringBuilder().append(s).append(' ').append(m).append(' ')
						.append(XmlNode.getAttrStrValue(f, "type", true)).append(' ')
						.append(XmlNode.getAttrStrValue(f, "feat", true)).append(' ')
						.append(XmlNode.getAttrStrValue(f, "name", true)).toString(),
						XmlNode.getAttrStrValue(f, "value", true));
				}
			}
		}
	}

	@Override
	public void close() {
		super.close();
		_values.clear();
	}

	@Override
	public boolean passes(Field field) {
		return !field.isUserReadOnly();
	}

	/**
	 * Takes the value that the file holds; with none, the field stays as it is.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void read(Field field) throws ParseException {
		String value = _values.get(location(field));
		if (null != value) field.setHwValue(field.parse(value));
	}

	/**
	 * The user value becomes the hardware value; the file gets it when stored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void write(Field field) {
		field.setHwValue(field.getValue());
		field.setUserValue(null);
	}

	/**
	 * Gives this rack the same slots and modules as rack, without values.
	 */
	public void createFromRack(final Rack rack) throws IOException, ParseException {
		close();
		for (int s = 0; s < rack.getSlotsCount(); ++s) {
			final Slot src = rack.getSlot(s);
			_slots.add(new Slot(this, s, new ModuleDiscoverer() {
				public String discoverModuleName(Integer moduleIdx) throws IOException {
					if (null == src.getModule(moduleIdx)) throw new IOException();
					return src.getModule(moduleIdx).getName();
				}

				public VersionInfo discoverModuleVersion(Integer moduleIdx, boolean extendedForm) {
					return src.getModule(moduleIdx).getVersion();
				}

				public DttvOptions[] discoverModuleOptions(Integer moduleIdx, DttvModel model) {
					return new DttvOptions[0];
				}
			}));
		}
	}

	/**
	 * Writes the slots, the modules and each user-writable field that has a value to the file.
	 */
	public void store() throws IOException {
		XElem root = new XElem("RACK");
		root.setAttr("name", _name);
		for (Slot slot : _slots) {
			XElem slotEl = root.addChild("SLOT");
			for (int m = 0; m < slot.getModulesCount(); ++m) {
				Module mod = slot.getModule(m);
				XElem modEl = slotEl.addChild("MODULE");
				modEl.setAttr("name", mod.getName());
				modEl.setAttr("version", mod.getVersion().toString());
				for (Field f : mod.getFields(null, null, null)) {
					if (f.isUserReadOnly() || null == f.getValue()) continue;
					XElem fieldEl = modEl.addChild("FIELD");
					fieldEl.setAttr("type", Integer.toString(f.getOwner().getType()));
					fieldEl.setAttr("feat", Integer.toString(mod.getTypePos(f.getOwner())));
					fieldEl.setAttr("name", f.getName());
					fieldEl.setAttr("value", f.getValueStr());
				}
			}
		}
		try (OutputStream out = new FileOutputStream(_file)) {
			root.write(out);
		}
		_messages.add("Settings saved to " + _file);
	}

	@Override
	public void store(Module module) throws IOException {
		store();
	}

	@Override
	public String userAction(Module module, String action, Object obj) throws IOException {
		throw new IOException("No action " + action + " in an XML rack");
	}
}
