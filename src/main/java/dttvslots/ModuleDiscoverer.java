package dttvslots;

import com.promax.util.VersionInfo;

import java.io.IOException;
import java.text.ParseException;

/**
 * Discovers the modules of a slot. An index past the last module answers IOException.
 */
public interface ModuleDiscoverer {
	String discoverModuleName(Integer moduleIdx) throws IOException, ParseException;

	VersionInfo discoverModuleVersion(Integer moduleIdx, boolean extendedForm) throws IOException, ParseException;

	DttvOptions[] discoverModuleOptions(Integer moduleIdx, DttvModel model) throws IOException, ParseException;
}
