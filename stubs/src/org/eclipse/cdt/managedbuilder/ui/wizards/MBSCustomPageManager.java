// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * The pages of the New C Project wizard, the data of the contributed ones and the properties
 * they publish.
 */
public class MBSCustomPageManager {
	private static final Map<String, Map<String, Object>> properties = new HashMap<>();
	private static final Map<String, MBSCustomPageData> pageData = new HashMap<>();
	private static final List<IWizardPage> pages = new ArrayList<>();

	public static void addPageProperty(String pageID, String key, Object value) {
		properties.computeIfAbsent(pageID, k -> new HashMap<>()).put(key, value);
	}

	/**
	 * The property of the page, or null.
	 */
	public static Object getPageProperty(String pageID, String key) {
		return properties.getOrDefault(pageID, Map.of()).get(key);
	}

	public static IWizardPage[] getPages() {
		return pages.toArray(new IWizardPage[0]);
	}

	public static MBSCustomPageData getPageData(String pageID) {
		return pageData.get(pageID);
	}
}
