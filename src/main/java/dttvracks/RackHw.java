/*
 * Drives a rack device through a Communicator with text commands: open connects, reads the slot
 * count and builds slots whose modules are found by querying the device, and fields travel by
 * location strings.
 */
package dttvracks;

import com.promax.util.VersionInfo;

import dttvfields.Field;

import dttvmodules.Module;

import dttvslots.DttvModel;
import dttvslots.DttvOptions;
import dttvslots.ModuleDiscoverer;
import dttvslots.Slot;

import java.io.IOException;
import java.text.ParseException;

import remotecmds.Communicator;

/**
 * A rack device, reached through a Communicator.
 */
public class RackHw extends Rack {
	private final Communicator _communicator;

	/**
	 * @param addr "host:port"
	 * @param seconds time limit of each exchange with the device
	 */
	public RackHw(String addr, int seconds) {
		_communicator = new Communicator(addr, seconds);
	}

	/**
	 * Connects, asks the device for its slots and discovers their modules through it.
	 */
	@Override
	public void open() throws IOException, ParseException {
		// Dropping the old slots and the connection first lets open be called again to refresh the
		// rack.
		close();
		_communicator.connect();
		// SLOTS replies with the count, e.g. "3" builds slots 0 to 2; a non-number reply throws
		// NumberFormatException.
		int slots = Integer.parseInt(_communicator.exchange("SLOTS").trim());
		for (int s = 0; s < slots; ++s) {
			final int slot = s;
			_slots.add(new Slot(this, s, new ModuleDiscoverer() {
				public String discoverModuleName(Integer moduleIdx) throws IOException {
					// A MODULE reply is split on spaces: the first word is the module name, the
					// second its version; each lookup sends its own request.
					return _communicator.exchange("MODULE " + slot + " " + moduleIdx).split(" ")[0];
				}

				public VersionInfo discoverModuleVersion(Integer moduleIdx, boolean extendedForm) throws IOException {
					return new VersionInfo(_communicator.exchange("MODULE " + slot + " " + moduleIdx).split(" ")[1]);
				}

				public DttvOptions[] discoverModuleOptions(Integer moduleIdx, DttvModel model) {
					return new DttvOptions[0];
				}
			}));
		}
	}

	@Override
	public void close() {
		super.close();
		_communicator.close();
	}

	@Override
	public Communicator getCommunicator() {
		return _communicator;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void read(Field field) throws IOException, ParseException {
		field.setHwValue(field.parse(_communicator.exchange("READ " + location(field))));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(Field field) throws IOException {
		// The value sent is the user value if any, else the hardware value; once it is sent it
		// becomes the hardware value and the user change is dropped.
		_communicator.exchange("WRITE " + location(field) + " " + field.getValueStr());
		field.setHwValue(field.getValue());
		field.setUserValue(null);
	}

	@Override
	public void store(Module module) throws IOException {
		_communicator.exchange("STORE " + module.getOwner().getIndex() + " " + module.getIndex());
	}

	@Override
	public String userAction(Module module, String action, Object obj) throws IOException {
		return _communicator.exchange("ACTION " + module.getOwner().getIndex() + " " + module.getIndex() + " " + action
			+ (null == obj ? "" : " " + obj));
	}
}
