/*
 * Drives DttvApplet as its page calls it, against a RackDevice listening locally on port 10001
 * with a copied state file. setUp starts the device, initialises and connects the applet and opens
 * a second Communicator, other, that reads and writes device values past the applet; tearDown
 * closes these in reverse order. Every applet operation returns a RackOperationThread that run
 * starts, joins and hands back to finishOpe. File dialogs are answered by a helper thread that
 * finds the JFileChooser among the showing windows.
 */
package galnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dttvfields.Field;

import dttvmodules.Module;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rackdevice.RackDevice;
import remotecmds.Communicator;

/**
 * Calls the applet as the page does, against the rack device stand-in.
 */
public class DttvAppletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RackDevice device;
	private DttvApplet applet;
	private Communicator other;

	@Before
	public void setUp() throws Exception {
		File state = tmp.newFile();
		// The copy replaces the empty file that newFile made, and the device is given the copy, so
		// every test starts from the same state.
		Files.copy(Paths.get("stubs/rackdevice/rack-state.txt"), state.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		device = new RackDevice(state, 10001);
		applet = new DttvApplet();
		applet.init();
		// connect is itself an operation thread; run waits for it, so the rack is discovered
		// before any test starts.
		run(applet.connect("localhost", 5));
		other = new Communicator("localhost:10001", 5);
		other.connect();
	}

	@After
	public void tearDown() {
		other.close();
		applet.destroy();
		device.close();
	}

	/**
	 * finishOpe comes only after join; runsOneOperationAtATime shows it throws
	 * IllegalStateException while the thread still runs.
	 */
	private RackOperationThread run(RackOperationThread ope) throws InterruptedException {
		ope.start();
		ope.join();
		applet.finishOpe(ope);
		return ope;
	}

	private Field field(int slot, int module, int type, int pos, String name) {
		// pos indexes the fields of that type and name across the module's features; for example
		// rate with pos 1 is the second rate field.
		return applet.getRack().getSlot(slot).getModule(module).getFields(type, name)[pos];
	}

	/** Answers the next file dialog with file, or cancels it when file is null. */
	private void answerDialog(final File file) {
		// Must be called before the operation that shows the dialog. The thread polls up to 200
		// times, 50 ms apart, for a showing window that holds a JFileChooser, acts on the first
		// one found through invokeLater so the chooser is changed on the Swing event thread, and
		// then ends; one call answers one dialog. If none shows in time it ends without answering.
		new Thread(() -> {
			for (int i = 0; i < 200; ++i) {
				for (Window w : Window.getWindows()) {
					JFileChooser fc = w.isShowing() ? find(w) : null;
					if (null != fc) {
						SwingUtilities.invokeLater(() -> {
							if (null == file) fc.cancelSelection();
							else { fc.setSelectedFile(file); fc.approveSelection(); }
						});
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		}).start();
	}

	private static JFileChooser find(Container c) {
		// Depth-first search through nested containers, returning the first chooser found or null.
		if (c instanceof JFileChooser) return (JFileChooser) c;
		for (java.awt.Component ch : c.getComponents()) {
			JFileChooser fc = ch instanceof Container ? find((Container) ch) : null;
			if (null != fc) return fc;
		}
		return null;
	}

	@Test
	public void connectsAndDiscoversTheRackOrFails() throws Exception {
		// Once the device is closed a new connect does not throw; its failure is held by the
		// returned thread as an exception.
		assertEquals(2, applet.getRack().getSlotsCount());
		assertEquals(2, applet.getRack().getSlot(0).getModulesCount());
		assertEquals(1, applet.getRack().getSlot(1).getModulesCount());
		device.close();
		assertNotNull(run(applet.connect("localhost", 2)).getException());
	}

	@Test
	public void readsSelectedFieldsAndDynamicFeatures() throws Exception {
		// The arguments select slots, modules per slot, field types and names per type; this read
		// fetches only port of slot 0 module 1, so ip there and port of module 0 stay null. Nulls
		// select everything. With the last flag false serial stays unread, while with true it
		// reads "SN-0001".
		run(applet.readFields(new int[] { 0 }, new int[][] { { 1 } }, new int[] { 3 }, new String[][] { { "port" } }, true));
		assertEquals(5002, field(0, 1, 3, 0, "port").getValue());
		assertNull(field(0, 1, 3, 0, "ip").getValue());
		assertNull(field(0, 0, 3, 0, "port").getValue());
		run(applet.readFields(null, null, null, null, false));
		assertNull(field(0, 0, 3, 0, "serial").getValue());
		assertEquals(2, applet.getRack().getSlot(0).getModule(0).getLinksCount());
		assertEquals(8000, field(0, 0, 30, 1, "rate").getValue());
		run(applet.readFields(null, null, null, null, true));
		assertEquals("SN-0001", field(0, 0, 3, 0, "serial").getValue());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void writesOnlyChangesAndUndoesOrResets() throws Exception {
		// other changes ip on the device after the applet read it, and the applet changes only
		// port and freq. ip on the device keeps other's value after writeFields, so only user
		// changes are sent, and a written port stops counting as a user change.
		run(applet.readFields(null, null, null, null, true));
		other.exchange("WRITE 0 0 3 0 ip 239.9.9.9");
		field(0, 0, 3, 0, "port").setUserValue(6000);
		field(0, 0, 9, 0, "freq").setUserValue(506.0f);
		assertNull(run(applet.writeFields(null, null, null, null)).getException());
		assertFalse(field(0, 0, 3, 0, "port").isConfigUserChanged());
		assertEquals("6000", other.exchange("READ 0 0 3 0 port"));
		assertEquals("506.0", other.exchange("READ 0 0 9 0 freq"));
		assertEquals("239.9.9.9", other.exchange("READ 0 0 3 0 ip"));
		field(0, 0, 3, 0, "port").setUserValue(7000);
		// Undoing type 3 with the flag true brings port back to the written 6000 and gives ip the
		// value other wrote, which the applet had not read before.
		run(applet.undoFields(null, null, new int[] { 3 }, null, true));
		assertEquals(6000, field(0, 0, 3, 0, "port").getValue());
		assertEquals("239.9.9.9", field(0, 0, 3, 0, "ip").getValue());
		// store saves slot 0 module 0 on the device. After other changes port to 7000, the "reset"
		// action brings back the 6000 in place when store ran, and reports "reset" as its first
		// message. An unknown action ends with an exception held in its thread.
		run(applet.store(new int[] { 0 }, new int[][] { { 0 } }));
		other.exchange("WRITE 0 0 3 0 port 7000");
		assertEquals("reset", run(applet.userAction("reset", 0, 0, null)).getMessages().get(0));
		assertEquals("6000", other.exchange("READ 0 0 3 0 port"));
		assertNotNull(run(applet.userAction("explode", 0, 0, null)).getException());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void savesAndLoadsXmlFiles() throws Exception {
		// The file is saved before any read, then port is written as 6000 on the device; loading
		// the file sets port back to 5000 as a user change, with no messages.
		File xml = new File(tmp.getRoot(), "rack.xml");
		answerDialog(xml);
		RackOperationThread save = run(applet.saveXml());
		assertNull(save.getException());
		assertTrue(save.getMessages().get(0).contains(xml.getPath()));
		run(applet.readFields(null, null, null, null, true));
		field(0, 0, 3, 0, "port").setUserValue(6000);
		run(applet.writeFields(null, null, null, null));
		answerDialog(xml);
		RackOperationThread load = run(applet.loadXml());
		assertNull(load.getException());
		assertTrue(load.getMessages().isEmpty());
		assertTrue(field(0, 0, 3, 0, "port").isConfigUserChanged());
		assertEquals(5000, field(0, 0, 3, 0, "port").getValue());
		assertEquals(15000, field(0, 0, 30, 0, "rate").getValue());
		// The added SLOT elements lie beyond the rack's two slots, so loading reports their port
		// as "Field ignored: port". A cancelled dialog ends the save as cancelled.
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace("</RACK>",
			"<SLOT/><SLOT><MODULE name=\"DTTV-MOD\" version=\"1\"><FIELD type=\"3\" feat=\"0\" name=\"port\" value=\"1\"/></MODULE></SLOT></RACK>"));
		answerDialog(xml);
		assertTrue(run(applet.loadXml()).getMessages().stream().anyMatch(m -> m.startsWith("Field ignored: port")));
		answerDialog(null);
		assertTrue(run(applet.saveXml()).isCancelled());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rendersFieldsConstraintsAndConflicts() throws Exception {
		// Each renderInForm call adds one field's HTML; every listed fragment must occur somewhere
		// in the joined text. Input ids follow name, fi and position, ft and type, m and module, s
		// and slot, as getRenderInputId(0, 1, 3, 0, "port") gives "port_fi0_ft3_m1_s0".
		run(applet.readFields(null, null, null, null, true));
		StringBuilder all = new StringBuilder();
		Object[][] forms = { { 3, "ip" }, { 3, "port" }, { 3, "enabled" }, { 3, "serial" }, { 9, "mode" }, { 9, "freq" },
			{ 9, "bw" }, { 13, "services" }, { 13, "selected" }, { 13, "balance" }, { 20, "label" }, { 20, "pids" }, { 30, "rate" } };
		for (Object[] f : forms) {
			all.append(applet.renderInForm(0, 0, (Integer) f[0], (String) f[1], true, null));
		}
		String html = all.toString();
		for (String s : new String[] { "(224.0.0.0-239.255.255.255)", "(1-65535)", "type=\"checkbox\" checked", "disabled class=\"label\"",
			"<option value=\"2\">QAM64", "(47.0-862.0)", "<option value=\"7\">7", "new dFTree", "paintSelSrvs('services_fi0_ft13_m0_s0'",
			"this.value=fld.getValueOrdinal()", "paintMap", "maxlength=\"8\"", "id=\"pids@1_fi1_ft20_m0_s0\"", "(0 kbps 20000)", "rate_fi1_ft30_m0_s0" })
			assertTrue(s, html.contains(s));
		// The overload with a position renders a single field; false leaves maxlength out of the
		// label's HTML.
		assertFalse(applet.renderInForm(0, 0, 20, 1, "label", false, null).contains("maxlength"));
		assertTrue(applet.renderInForm(0, 0, 20, 1, "label", true, null).contains("label_fi1_ft20_m0_s0"));
		assertFalse(applet.renderInForm(0, 0, 3, 0, "port", true, "chk").contains("conflicts"));
		assertFalse(applet.conflicts(0, 0, 3, 0, "port"));
		// Giving module 1's port the value 5000 creates a conflict for module 0's port, and a
		// "chk" render then marks it with class="conflicts".
		field(0, 1, 3, 0, "port").setUserValue(5000);
		assertTrue(applet.conflicts(0, 0, 3, 0, "port"));
		assertTrue(applet.renderInForm(0, 0, 3, 0, "port", true, "chk").contains("class=\"conflicts\""));
		assertTrue(applet.renderSrvsBalance(0, 0, 13, "balance").contains("paintSrvsBal(this,fld,2)"));
		assertEquals("port_fi0_ft3_m1_s0", applet.getRenderInputId(0, 1, 3, 0, "port"));
	}

	@Test
	public void runsOneOperationAtATime() throws Exception {
		// While an operation is created but not yet finished, store and connect return null.
		// finishOpe refuses a thread the applet did not create with IllegalArgumentException.
		RackOperationThread ope = applet.readFields(null, null, null, null, true);
		assertNull(applet.store(null, null));
		assertNull(applet.connect("localhost", 5));
		try {
			applet.finishOpe(new StoreThread(applet.getRack(), null, null));
			fail();
		} catch (IllegalArgumentException e) {
		}
		// Holding the rack communicator's lock while the thread starts keeps it from finishing, so
		// finishOpe sees it running; after join and finishOpe, store is accepted again.
		synchronized (applet.getRack().getCommunicator()) {
			ope.start();
			try {
				applet.finishOpe(ope);
				fail();
			} catch (IllegalStateException e) {
			}
		}
		ope.join();
		applet.finishOpe(ope);
		assertNotNull(run(applet.store(null, null)));
		// setLogLevel takes log4j level ints and sets the level of the DttvApplet logger.
		applet.setLogLevel(Level.DEBUG_INT);
		assertTrue(Logger.getLogger(DttvApplet.class).isDebugEnabled());
		applet.setLogLevel(Level.WARN_INT);
		assertFalse(Logger.getLogger(DttvApplet.class).isDebugEnabled());
	}
}
