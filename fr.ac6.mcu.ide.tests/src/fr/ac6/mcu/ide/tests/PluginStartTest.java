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
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;

/**
 * The workbench is up, the plug-in started with its activator and its registry read.
 */
public class PluginStartTest {

	@Test
	public void pluginIsActiveInTheWorkbench() {
		assertTrue(PlatformUI.isWorkbenchRunning());
		// getDefault is set once the activator has started the bundle.
		Bundle bundle = Platform.getBundle(MCUIdePlugin.getUniqueIdentifier());
		assertNotNull(MCUIdePlugin.getDefault());
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, MCUIdePlugin.getDefault().getBundle());
		// Every point the registry reads must be declared, or reading it finds nothing.
		for (String id : new String[] { "target", "projectnature", "linkscriptgenerator", "startupgenerator", "sourcesgenerator", "svd", "projectstructure" })
			assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(MCUIdePlugin.PLUGIN_ID, id), id);
		// the registry reads the seven points; the plug-in contributes its own nature providers
		assertEquals(2, MCUIdeRegistry.getInstance().getProjectNatureProviderSet().size());
	}
}
