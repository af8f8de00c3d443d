// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.internal.core.pdom.indexer;

import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The indexer settings of a project, kept in its preferences (node org.eclipse.cdt.core/indexer).
 */
public class IndexerPreferences {
	public static final int SCOPE_PROJECT_PRIVATE = 1;
	public static final String KEY_INDEX_UNUSED_HEADERS_WITH_DEFAULT_LANG = "indexUnusedHeadersWithDefaultLang";

	private static Preferences node(IProject project) {
		IEclipsePreferences prefs = new ProjectScope(project).getNode("org.eclipse.cdt.core");
		return prefs.node("indexer");
	}

	private static void flush(Preferences node) {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			Platform.getLog(IndexerPreferences.class).error("Cannot store the indexer settings", e);
		}
	}

	/**
	 * Sets where the settings of the project are taken from.
	 */
	public static void setScope(IProject project, int scope) {
		Preferences node = node(project);
		node.putInt("scope", scope);
		flush(node);
	}

	/**
	 * This stub reads only the project's own node, apart from its scope key, and adds no default
	 * values, whereas CDT reads the settings from the scope in use and fills in defaults.
	 */
	public static Properties getProperties(IProject project) {
		Properties props = new Properties();
		Preferences node = node(project);
		try {
			for (String key : node.keys())
				if (!key.equals("scope"))
					props.setProperty(key, node.get(key, ""));
		} catch (BackingStoreException e) {
			Platform.getLog(IndexerPreferences.class).error("Cannot read the indexer settings", e);
		}
		return props;
	}

	public static void setProperties(IProject project, int scope, Properties props) {
		Preferences node = node(project);
		for (String key : props.stringPropertyNames())
			node.put(key, props.getProperty(key));
		node.putInt("scope", scope);
		flush(node);
	}
}
