// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.templateengine;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the project templates, e.g. the cross prefix.
 */
public class SharedDefaults {
	private static final SharedDefaults INSTANCE = new SharedDefaults();
	private final Map<String, String> map = new HashMap<>();

	public static SharedDefaults getInstance() {
		return INSTANCE;
	}

	/**
	 * A copy of the shared values.
	 */
	public Map<String, String> getSharedDefaultsMap() {
		// Kept in memory only here; CDT also saves these values to a file.
		return new HashMap<>(map);
	}

	/**
	 * Adds (or replaces) the given values.
	 */
	public void updateShareDefaultsMap(Map<String, String> values) {
		map.putAll(values);
	}
}
