package dttvracks;

import dttvfeatures.Feature;

import dttvfields.Field;

import dttvmodules.Module;

import dttvslots.Slot;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import remotecmds.Communicator;

/**
 * A rack: its slots and their modules, and the reading and writing of their fields.
 */
public abstract class Rack {
	/**
	 * The operations that pass fields.
	 */
	public enum FIELDS_OPERATION_E {
		READ, WRITE
	}

	protected final List<Slot> _slots = new ArrayList<Slot>();
	protected final List<String> _messages = new ArrayList<String>();

	/**
	 * Opens the rack: its slots and their modules are discovered.
	 */
	public abstract void open() throws Exception;

	public void close() {
		_slots.clear();
	}

	/**
	 * @return the slot, or null when none
	 */
	public Slot getSlot(int index) {
		return 0 <= index && index < _slots.size() ? _slots.get(index) : null;
	}

	public int getSlotsCount() {
		return _slots.size();
	}

	/**
	 * @return what the rack's operations have to say
	 */
	public List<String> getMessages() {
		return _messages;
	}

	/**
	 * @return the connection to the device, null for a rack that has none
	 */
	public Communicator getCommunicator() {
		return null;
	}

	/**
	 * @return true when this rack reads and writes the field
	 */
	public boolean passes(Field field) {
		return true;
	}

	/**
	 * Sets the field's hardware value from the rack.
	 */
	public abstract void read(Field field) throws IOException, ParseException;

	/**
	 * Passes the field's user value, which then becomes its hardware value.
	 */
	public abstract void write(Field field) throws IOException;

	/**
	 * The rack keeps the module's current settings.
	 */
	public abstract void store(Module module) throws IOException;

	/**
	 * @return the reply to the action
	 */
	public abstract String userAction(Module module, String action, Object obj) throws IOException;

	/**
	 * @return where the field sits: "slot module featureType featurePosition name"
	 */
	protected static String location(Field field) {
		Feature feat = field.getOwner();
		Module mod = feat.getOwner();
		return new StringBuilder().append(mod.getOwner().getIndex()).append(' ').append(mod.getIndex()).append(' ')
			.append(feat.getType()).append(' ').append(mod.getTypePos(feat)).append(' ').append(field.getName()).toString();
	}

	/**
	 * @return true when another feature of the same type anywhere in the rack holds an equal non-null
	 *         value in its field of that name
	 */
	public boolean conflicts(Feature seed, String fieldName) {
		Field seedField = seed.getField(fieldName);
		if (null == seedField || null == seedField.getValue()) return false;
		for (Slot slot : _slots) {
			for (int m = 0; m < slot.getModulesCount(); ++m) {
				for (Field f : slot.getModule(m).getFields(new int[] { seed.getType() }, null, null)) {
					if (f.getOwner() != seed && f.getName().equals(fieldName) && Objects.equals(f.getValue(), seedField.getValue()))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return each module of other mapped to this rack's module at the same slot and index with the
	 *         same name, or null
	 */
	public Map<Module, Module> assignModules(Rack other) {
		Map<Module, Module> mods = new LinkedHashMap<Module, Module>();
		for (Slot slot : other._slots) {
			Slot mine = getSlot(slot.getIndex());
			for (int m = 0; m < slot.getModulesCount(); ++m) {
				Module mod = null == mine ? null : mine.getModule(m);
				mods.put(slot.getModule(m), null != mod && mod.getName().equals(slot.getModule(m).getName()) ? mod : null);
			}
		}
		return mods;
	}

	/**
	 * Copies each source module (key) into its target (value).
	 * @see Module#copyFrom(Module, boolean, boolean, boolean, boolean)
	 * @return the source fields with no target, mapped to null
	 */
	public static Map<Field, Field> copy(Map<Module, Module> mods, boolean fromHwValues, boolean asUserValues,
			boolean updateDynFeats, boolean incDynFeats) {
		Map<Field, Field> notCopied = new LinkedHashMap<Field, Field>();
		for (Map.Entry<Module, Module> e : mods.entrySet()) {
			if (null == e.getValue()) {
				for (Field f : e.getKey().getFields(null, null, null)) {
					notCopied.put(f, null);
				}
			} else {
				notCopied.putAll(e.getValue().copyFrom(e.getKey(), fromHwValues, asUserValues, updateDynFeats, incDynFeats));
			}
		}
		return notCopied;
	}
}
