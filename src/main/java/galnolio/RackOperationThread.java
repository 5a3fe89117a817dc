package galnolio;

import dttvracks.Rack;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An operation on a rack, run in the background. The page reads its messages and its error once
 * the thread has ended.
 */
public abstract class RackOperationThread extends Thread {
	protected static Logger LOG = Logger.getLogger(RackOperationThread.class);

	protected Rack _rack;
	protected boolean _cancel;
	protected List<String> _messages = new ArrayList<String>();
	private Exception _exception;

	public RackOperationThread(Rack rack) {
		_rack = rack;
	}

	/**
	 * Runs the operation and keeps what it throws.
	 */
	@Override
	public void run() {
		try {
			doOperation();
		} catch (Exception e) {
			LOG.error("Operation failed", e);
			_exception = e;
		}
	}

	public abstract void doOperation() throws Exception;

	public void cancel() {
		_cancel = true;
	}

	public boolean isCancelled() {
		return _cancel;
	}

	public void copyMessages(RackOperationThread other) {
		_messages.addAll(other._messages);
	}

	public void copyMessages(Rack rack) {
		_messages.addAll(rack.getMessages());
	}

	public List<String> getMessages() {
		return _messages;
	}

	/**
	 * @return what the operation threw, or null
	 */
	public Exception getException() {
		return _exception;
	}
}
