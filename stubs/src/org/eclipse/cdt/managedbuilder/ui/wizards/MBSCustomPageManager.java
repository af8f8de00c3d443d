// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * The pages of the New C Project wizard: its own (stock) pages, then the pages contributed to the
 * newWizardPages extension point (wizardPage elements with ID, pageClass, operationClass and
 * toolchain children with toolchainID), with the properties they publish.
 */
public class MBSCustomPageManager {
	public static final String EXTENSION_POINT_ID = "org.eclipse.cdt.managedbuilder.ui.newWizardPages";
	private static final Map<String, Map<String, Object>> properties = new HashMap<>();
	private static final Map<String, MBSCustomPageData> pageData = new LinkedHashMap<>();
	private static final List<IWizardPage> pages = new ArrayList<>();

	/**
	 * Forgets the pages and properties of the previous wizard.
	 */
	public static void init() {
		properties.clear();
		pageData.clear();
		pages.clear();
	}

	/**
	 * Unlike CDT, whose addStockPage also takes a page ID, this stub records no page data for
	 * stock pages, so getPageData and getCustomPageData skip them.
	 */
	public static void addStockPage(IWizardPage page) {
		pages.add(page);
	}

	/**
	 * Creates the contributed pages and their operations, in contribution order.
	 */
	public static void loadExtensions() throws CoreException {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			if (!e.getName().equals("wizardPage"))
				continue;
			List<String> toolchains = new ArrayList<>();
			for (IConfigurationElement tc : e.getChildren("toolchain"))
				toolchains.add(tc.getAttribute("toolchainID"));
			IWizardPage page = (IWizardPage) e.createExecutableExtension("pageClass");
			Object operation = e.getAttribute("operationClass") == null ? null : e.createExecutableExtension("operationClass");
			pageData.put(e.getAttribute("ID"), new MBSCustomPageData(e.getAttribute("ID"), page, operation, toolchains.toArray(new String[0])));
			pages.add(page);
		}
	}

	public static void addPageProperty(String pageID, String key, Object value) {
		properties.computeIfAbsent(pageID, k -> new HashMap<>()).put(key, value);
	}

	/**
	 * The property of the page, or null.
	 */
	public static Object getPageProperty(String pageID, String key) {
		return properties.getOrDefault(pageID, Map.of()).get(key);
	}

	/**
	 * The stock pages, then the contributed ones.
	 */
	public static IWizardPage[] getPages() {
		return pages.toArray(new IWizardPage[0]);
	}

	public static MBSCustomPageData getPageData(String pageID) {
		return pageData.get(pageID);
	}

	/**
	 * The data of the contributed pages, in page order.
	 */
	public static MBSCustomPageData[] getCustomPageData() {
		return pageData.values().toArray(new MBSCustomPageData[0]);
	}
}
