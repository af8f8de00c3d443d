package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import fr.ac6.mcu.ide.MCUIdePlugin;

/**
 * The workbench is up and the plug-in started with its activator.
 */
public class PluginStartTest {

	@Test
	public void pluginIsActiveInTheWorkbench() {
		assertTrue(PlatformUI.isWorkbenchRunning());
		Bundle bundle = Platform.getBundle(MCUIdePlugin.getUniqueIdentifier());
		assertNotNull(MCUIdePlugin.getDefault());
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, MCUIdePlugin.getDefault().getBundle());
		for (String id : new String[] { "target", "projectnature", "linkscriptgenerator", "startupgenerator", "sourcesgenerator", "svd", "projectstructure" })
			assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(MCUIdePlugin.PLUGIN_ID, id), id);
	}
}
