package com.promax.util;

/**
 * STAND-IN: a small replacement for the maker's utility library, with only the members that this
 * project calls. A module's version, kept as the text that the module reports, e.g. "1.2".
 */
public class VersionInfo {
	private final String _version;

	public VersionInfo(String version) {
		if (null == version)
			throw new NullPointerException();
		_version = version;
	}

	@Override
	public String toString() {
		return _version;
	}
}
