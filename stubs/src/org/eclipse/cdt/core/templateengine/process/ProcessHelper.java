// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.templateengine.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template helpers: $(key) macros.
 */
public class ProcessHelper {
	private static final Pattern MACRO = Pattern.compile("\\$\\(([^)]*)\\)");

	public static String readFromFile(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * The keys of the $(key) macros of the string.
	 */
	public static Set<String> getReplaceKeys(String str) {
		Set<String> keys = new LinkedHashSet<>();
		Matcher m = MACRO.matcher(str);
		while (m.find())
			keys.add(m.group(1));
		return keys;
	}

	/**
	 * Replaces the $(key) macros of the given keys that have a value; the others are left.
	 */
	public static String getValueAfterExpandingMacros(String string, Set<String> macros, Map<String, String> valueStore) {
		for (String key : macros)
			if (valueStore.get(key) != null)
				string = string.replace("$(" + key + ")", valueStore.get(key));
		return string;
	}
}
