/*
 * Tests RackXml, a rack whose slots, modules and field values come from an XML file, through
 * opening, reading, storing, copying between racks, conflict checks and field selection. open and
 * openTest build a rack named "test" from a file path, the latter from the rack.xml test resource,
 * while write puts inline XML in a temporary file so racks the parser must refuse can be opened.
 * Most tests call readAll before checking values, so those values arrive through rack.read as a
 * read operation would get them. Each test opens its own racks and shares no state with the
 * others.
 */
package dttvracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dttvfields.Field;
import dttvfields.ModulationE;

import dttvmodules.Module;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RackXmlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * setFile must come before open, which parses the file and throws ParseException for modules
	 * it refuses, as the first test expects.
	 */
	static RackXml open(String file) throws Exception {
		RackXml rack = new RackXml("test");
		rack.setFile(file);
		rack.open();
		return rack;
	}

	static RackXml openTest() throws Exception {
		// Turning the resource URL into a URI and then a File yields a plain file system path,
		// with escaped characters such as %20 decoded.
		return open(new File(RackXmlTest.class.getResource("/rack.xml").toURI()).getPath());
	}

	/** Reads every field the rack passes, the count fields first, as a read operation does. */
	static void readAll(Rack rack) throws Exception {
		// For each module the type 3 "links" field is read and updateDynFeats called before
		// getFields, so the list includes the features that the read count sets up.
		// copiesAsUserValuesAndReportsWhatTheTargetLacks shows links driving getLinksCount. Fields
		// with no value manager, such as serial, are skipped.
		for (int s = 0; s < rack.getSlotsCount(); ++s) {
			for (int m = 0; m < rack.getSlot(s).getModulesCount(); ++m) {
				Module mod = rack.getSlot(s).getModule(m);
				rack.read(mod.getField(3, "links"));
				mod.updateDynFeats();
				for (Field f : mod.getFields(null, null, null)) {
					if (null != f.getValueMgr()) rack.read(f);
				}
			}
		}
	}

	private String write(String xml) throws Exception {
		// Each call gets a new temporary file, so several racks can be written in one test.
		File f = tmp.newFile();
		Files.writeString(f.toPath(), xml);
		return f.getPath();
	}

	@Test
	public void opensEverySlotAndModuleAndRefusesBadModules() throws Exception {
		// rack.xml holds two slots: the first has two modules, the second of version 1.1, and the
		// second slot has one module. getSlot past the last slot returns null. A module with no
		// name, or with a name no module type has, must make open throw ParseException; fail(mod)
		// reports the XML that opened anyway.
		RackXml rack = openTest();
		assertEquals(2, rack.getSlotsCount());
		assertEquals(2, rack.getSlot(0).getModulesCount());
		assertEquals("1.1", rack.getSlot(0).getModule(1).getVersion().toString());
		assertEquals(1, rack.getSlot(1).getModulesCount());
		assertNull(rack.getSlot(2));
		for (String mod : new String[] { "<MODULE version='1'/>", "<MODULE name='NO-SUCH' version='1'/>" }) {
			try {
				open(write("<RACK><SLOT>" + mod + "</SLOT></RACK>"));
				fail(mod);
			} catch (ParseException e) {
			}
		}
	}

	@Test
	public void readsTheFileValuesAsHardwareValues() throws Exception {
		RackXml rack = openTest();
		readAll(rack);
		Module mod = rack.getSlot(0).getModule(0);
		Field port = mod.getField(3, "port");
		assertEquals(1234, port.getValue());
		assertTrue(port.hasHwValue());
		assertFalse(port.isConfigUserChanged());
		assertEquals(ModulationE.QAM64, mod.getField(9, "mode").getValue());
		assertEquals("1=3,2=4", mod.getField(13, "balance").getValueStr());
		assertEquals(Arrays.asList(100, 101), mod.getFields(20, "pids")[1].getValue());
		assertEquals(800, mod.getFields(30, "rate")[1].getValue());
		assertNull(mod.getField(3, "enabled").getValue());
		assertEquals("--", mod.getField(3, "enabled").getValueStr());
		assertSame(rack, port.getValueMgr());
		assertNull(mod.getField(3, "serial").getValueMgr());
	}

	@Test
	public void storesWhatOpensAgain() throws Exception {
		RackXml src = openTest();
		readAll(src);
		RackXml dst = new RackXml("copy");
		String file = new File(tmp.getRoot(), "copy.xml").getPath();
		dst.setFile(file);
		dst.createFromRack(src);
		Rack.copy(dst.assignModules(src), true, false, true, true);
		dst.store();
		assertTrue(dst.getMessages().get(0).contains(file));
		RackXml again = open(file);
		readAll(again);
		assertEquals(2, again.getSlot(0).getModulesCount());
		for (int s = 0; s < 2; ++s) {
			Map<Field, Field> fields = src.getSlot(s).getModule(0).assignFields(again.getSlot(s).getModule(0));
			for (Map.Entry<Field, Field> e : fields.entrySet()) {
				if (!e.getKey().isUserReadOnly())
					assertEquals(e.getKey().toString(), e.getKey().getValue(), e.getValue().getValue());
			}
		}
	}

	@Test
	public void copiesAsUserValuesAndReportsWhatTheTargetLacks() throws Exception {
		RackXml src = openTest();
		readAll(src);
		RackXml dst = open(write("<RACK><SLOT><MODULE name='DTTV-MOD' version='1'/></SLOT></RACK>"));
		Map<Module, Module> mods = dst.assignModules(src);
		assertSame(dst.getSlot(0).getModule(0), mods.get(src.getSlot(0).getModule(0)));
		assertNull(mods.get(src.getSlot(0).getModule(1)));
		Map<Field, Field> notCopied = Rack.copy(mods, true, true, true, true);
		Module mod = dst.getSlot(0).getModule(0);
		assertTrue(mod.getField(3, "port").isConfigUserChanged());
		assertEquals(1234, mod.getField(3, "port").getValue());
		assertEquals(2, mod.getLinksCount());
		assertEquals(800, mod.getFields(30, "rate")[1].getValue());
		List<Field> lacking = Arrays.asList(src.getSlot(1).getModule(0).getFields(null, null, null));
		assertTrue(notCopied.keySet().containsAll(lacking));
		assertTrue(notCopied.keySet().contains(src.getSlot(0).getModule(1).getField(3, "port")));
		mod.getField(3, "links").setUserValue(1);
		mod.updateDynFeats();
		assertEquals(1, mod.getLinksCount());
	}

	@Test
	public void conflictsOnEqualValuesOfOneType() throws Exception {
		// A conflict on port is expected for the first feature of slot 0 module 0 but not for that
		// of slot 1 module 0, nor for enabled or for a name no field has.
		RackXml rack = openTest();
		readAll(rack);
		Module mod = rack.getSlot(0).getModule(0);
		assertTrue(rack.conflicts(mod.getFeature(0), "port"));
		assertFalse(rack.conflicts(rack.getSlot(1).getModule(0).getFeature(0), "port"));
		assertFalse(rack.conflicts(mod.getFeature(0), "enabled"));
		assertFalse(rack.conflicts(mod.getFeature(0), "nothing"));
	}

	@Test
	public void selectsFieldsByTypeAndName() throws Exception {
		// getFields with parallel arrays takes one array of names per type, null selecting every
		// name of that type, so { 3, 20 } with { { "port" }, null } gives five fields, port first.
		// assignFields must pair each field with its counterpart of the same position in the other
		// module, leaving no field without one.
		Module mod = openTest().getSlot(0).getModule(0);
		assertArrayEquals(new int[] { 3, 4 }, mod.getFeaturesInds(20));
		assertEquals(2, mod.getFields(20, "pids").length);
		assertSame(mod.getFields(20, "label")[0], mod.getField(20, "label"));
		Field[] f = mod.getFields(new int[] { 3, 20 }, new String[][] { { "port" }, null }, null);
		assertEquals(5, f.length);
		assertEquals("port", f[0].getName());
		assertEquals(0, mod.getFields(null, null, new int[] { 3, 9, 13, 20 }).length);
		Module other = openTest().getSlot(0).getModule(1);
		Map<Field, Field> assigned = mod.assignFields(other);
		assertSame(other.getFields(20, "pids")[1], assigned.get(mod.getFields(20, "pids")[1]));
		assertFalse(assigned.containsValue(null));
	}
}
