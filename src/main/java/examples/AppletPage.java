package examples;

import dttvfields.Field;

import galnolio.DttvApplet;
import galnolio.RackOperationThread;

/**
 * Plays the page's part for the applet against a rack device: connects to the host given on the
 * command line, reads the rack, prints a rendered field, changes it, writes it and reads it again.
 */
public class AppletPage {
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		DttvApplet applet = new DttvApplet();
		applet.init();
		run(applet, applet.connect(args[0], 5));
		run(applet, applet.readFields(null, null, null, null, true));
		System.out.println(applet.renderInForm(0, 0, 3, 0, "port", true, null));
		Field port = applet.getRack().getSlot(0).getModule(0).getField(3, "port");
		System.out.println("port read: " + port.getValueStr());
		port.setUserValue((Integer) port.getValue() + 1);
		int[] slots = { 0 };
		int[][] modules = { { 0 } };
		int[] types = { 3 };
		String[][] names = { { "port" } };
		run(applet, applet.writeFields(slots, modules, types, names));
		run(applet, applet.readFields(slots, modules, types, names, true));
		System.out.println("port written and read again: " + port.getValueStr());
		applet.destroy();
	}

	/**
	 * As the page's script does: starts the operation, waits for it, prints its result and
	 * releases it.
	 */
	private static void run(DttvApplet applet, RackOperationThread ope) throws InterruptedException {
		ope.start();
		ope.join();
		for (String m : ope.getMessages()) {
			System.out.println(m);
		}
		if (null != ope.getException()) System.out.println("Error: " + ope.getException());
		applet.finishOpe(ope);
	}
}
