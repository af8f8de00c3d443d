// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * A settings entry: a source folder, an include path, a macro...
 */
public interface ICSettingEntry {
	/** Flags */
	int BUILTIN = 1;
	int READONLY = 1 << 1;
	int LOCAL = 1 << 2;

	/** Kinds */
	int INCLUDE_PATH = 1;
	int MACRO = 1 << 2;
	int MACRO_FILE = 1 << 3;
	int SOURCE_PATH = 1 << 7;

	int getKind();

	String getName();

	String getValue();

	int getFlags();
}
