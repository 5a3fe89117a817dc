/*
 * Runs a named action with its argument on one module in the background and keeps the rack's reply
 * as the operation's message.
 */
package galnolio;

import dttvracks.Rack;

/**
 * Runs an action on a module; the reply is a message.
 */
public class UserActionOperationThread extends RackOperationThread {
	private final String _action;
	private final int _slotInd;
	private final int _moduleInd;
	private final Object _obj;

	public UserActionOperationThread(String action, Rack rack, int slotInd, int moduleInd, Object obj) {
		super(rack);
		_action = action;
		_slotInd = slotInd;
		_moduleInd = moduleInd;
		_obj = obj;
	}

	@Override
	public void doOperation() throws Exception {
		// Slot.getModule gives null for an index out of range, and that null is passed on to
		// userAction.
		_messages.add(_rack.userAction(_rack.getSlot(_slotInd).getModule(_moduleInd), _action, _obj));
	}
}
