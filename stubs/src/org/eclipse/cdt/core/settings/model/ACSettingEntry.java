// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.core.runtime.IPath;

/**
 * The settings entries: kind, name, value, flags and (for source entries) exclusions.
 */
public abstract class ACSettingEntry implements ICSettingEntry {
	private final int kind;
	private final String name;
	private final String value;
	private final int flags;

	ACSettingEntry(int kind, String name, String value, int flags) {
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.flags = flags;
	}

	/**
	 * Creates the entry of the given kind.
	 */
	public static ICSettingEntry create(int kind, String name, String value, int flags, IPath[] exclusions) {
		switch (kind) {
		case SOURCE_PATH:
			return new CSourceEntry(value, exclusions, flags);
		case INCLUDE_PATH:
			return new CIncludePathEntry(value, flags);
		// Every kind other than source and include path, including MACRO_FILE, becomes a macro
		// entry here, whereas CDT has a separate entry class for each kind.
		default:
			return new CMacroEntry(name, value, flags);
		}
	}

	public int getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getFlags() {
		return flags;
	}

	public IPath[] getExclusionPatterns() {
		return new IPath[0];
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ACSettingEntry))
			return false;
		ACSettingEntry e = (ACSettingEntry) o;
		return kind == e.kind && flags == e.flags && Objects.equals(name, e.name) && Objects.equals(value, e.value)
				&& Arrays.equals(getExclusionPatterns(), e.getExclusionPatterns());
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, name, value);
	}
}
