/*
 * Opens the rack in the background; any failure becomes the thread's exception.
 */
package galnolio;

import dttvracks.Rack;

/**
 * Opens the rack.
 */
public class ConnectRackThread extends RackOperationThread {
	public ConnectRackThread(Rack rack) {
		super(rack);
	}

	@Override
	public void doOperation() throws Exception {
		_rack.open();
	}
}
