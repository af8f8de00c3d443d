/*
 * Builds, on first request, one shared registry that reads seven Eclipse extension points and
 * instantiates every contributed provider class into a set per extension point. The private
 * constructor creates the empty sets and then fills them through one loader per extension point.
 * Each loader walks the extensions of its point and keeps only elements with the expected element
 * name. It creates an instance from that element's "provider" attribute and casts it to the
 * matching provider interface. Getters then hand those sets to callers, so contributions are read
 * once, at construction, and never reloaded.
 */
package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Local registry implementation to access MCU IDE API features
 */
public class MCUIdeRegistry {
	/**
	 * Local instance
	 */
	private static MCUIdeRegistry instance;

	/**
	 * Returns current instance, creating it if required
	 */
	public static MCUIdeRegistry getInstance() {
		// The instance is created on the first call only, and every later call returns the same
		// object. Extension scanning therefore runs at most once per loaded class.
		if (instance == null) {
			instance = new MCUIdeRegistry();
		}
		return instance;
	}

	/**
	 * Content
	 */
	private Set<IMCUIdeResourcesProvider> targetDefinitionDirectoryProviderSet;
	/**
	 * Each set holds the provider instances created from one extension point. Each contribution
	 * gives a new object, so two elements naming the same class still yield two entries unless
	 * that class overrides equals and hashCode. Iteration order is not defined.
	 */
	private Set<IMCUIdeProjectNatureProvider> projectNatureProviderSet;
	private Set<IMCUIdeLinkScriptGeneratorProvider> linkScriptProviderProviderSet;
	private Set<IMCUIdeStartupGeneratorProvider> startupProviderSet;
	private Set<IMCUIdeSourcesGeneratorProvider> sourcesProviderSet;
	private Set<IMCUIdeSvdProvider> svdRepositoryProviderSet;
	private Set<IMCUIdeProjectStructureProvider> projectStructureProviderSet;

	/**
	 * Constructor
	 */
	private MCUIdeRegistry() {
		// All sets must exist before loadExtensions runs, because each loader adds into its set
		// directly.
		targetDefinitionDirectoryProviderSet = new HashSet<IMCUIdeResourcesProvider>();
		projectNatureProviderSet = new HashSet<IMCUIdeProjectNatureProvider>();
		linkScriptProviderProviderSet = new HashSet<IMCUIdeLinkScriptGeneratorProvider>();
		startupProviderSet = new HashSet<IMCUIdeStartupGeneratorProvider>();
		sourcesProviderSet = new HashSet<IMCUIdeSourcesGeneratorProvider>();
		svdRepositoryProviderSet = new HashSet<IMCUIdeSvdProvider>();
		projectStructureProviderSet = new HashSet<IMCUIdeProjectStructureProvider>();

		// Loading happens here, inside construction, so the first getInstance call pays the cost
		// of instantiating every contributed provider.
		loadExtensions();
	}

	/**
	 * Load all extensions
	 */
	private void loadExtensions() {
		// The loaders write to separate sets and do not read each other's results, so their order
		// does not change the content.
		loadAddonTargetRepositoryExtensions();
		loadAddonProjectNatureExtensions();
		loadLinkScriptGeneratorExtensions();
		loadStartupGeneratorExtensions();
		loadSourcesGeneratorExtensions();
		loadAddonTargetSvdRepositoryExtensions();
		loadAddonProjectStructureExtensions();
	}

	/**
	 * Loads extension points for IMCUIdeResourcesProvider providers
	 */
	private void loadAddonTargetRepositoryExtensions() {

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// The extension point identifier comes from MCUIdeRegistryConstants, which pairs each
		// point with its element name and its "provider" attribute name.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__ADDON_TARGET_REPOSITORY);
		IExtension[] exts = ep.getExtensions();
		for (int i = 0; i < exts.length; i++) {
			// One extension may declare several configuration elements, and all matching ones are
			// instantiated.
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				// Elements with any other name under the same extension point are skipped without
				// a message.
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__ADDON_TARGET_REPOSITORY)) {
					try {
						// createExecutableExtension loads and instantiates the class named by the
						// "provider" attribute, which is then cast to IMCUIdeResourcesProvider.
						targetDefinitionDirectoryProviderSet.add((IMCUIdeResourcesProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__ADDON_TARGET_REPOSITORY));
					} catch (CoreException e) {
						// A CoreException from instantiation is logged, and only that element is
						// skipped, so the rest of the extension point still loads.
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * Loads extension points for IMCUIdeProjectNatureProvider providers
	 */
	private void loadAddonProjectNatureExtensions() {

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Follows the same scan as the target repository loader, for the project nature point and
		// its "ProjectNature" elements.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__ADDON_PROJECT_NATURE);
		IExtension[] exts = ep.getExtensions();
		for (int i = 0; i < exts.length; i++) {
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__ADDON_PROJECT_NATURE)) {
					try {
						projectNatureProviderSet
						.add((IMCUIdeProjectNatureProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__ADDON_PROJECT_NATURE));
					} catch (CoreException e) {
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * Loads extension points for IMCUIdeLinkScriptGeneratorProvider providers
	 */
	private void loadLinkScriptGeneratorExtensions() {

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Follows the same scan for the link script generator point, filling
		// linkScriptProviderProviderSet.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__LINK_SCRIPT_GENERATOR);
		IExtension[] exts = ep.getExtensions();
		for (int i = 0; i < exts.length; i++) {
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__LINK_SCRIPT_GENERATOR)) {
					try {
						linkScriptProviderProviderSet
						.add((IMCUIdeLinkScriptGeneratorProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__LINK_SCRIPT_GENERATOR));
					} catch (CoreException e) {
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * Loads extension points for IMCUIdeStartupGeneratorProvider providers
	 */
	private void loadStartupGeneratorExtensions() {

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Follows the same scan for the startup generator point and its "StartupGenerator"
		// elements.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__STARTUP_GENERATOR);
		IExtension[] exts = ep.getExtensions();
		for (int i = 0; i < exts.length; i++) {
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__STARTUP_GENERATOR)) {
					try {
						startupProviderSet
						.add((IMCUIdeStartupGeneratorProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__STARTUP_GENERATOR));
					} catch (CoreException e) {
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * Loads extension points for IMCUIdeSourcesGeneratorProvider providers
	 */
	private void loadSourcesGeneratorExtensions() {

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Follows the same scan for the sources generator point and its "SourcesGenerator"
		// elements.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__SOURCES_GENERATOR);
		IExtension[] exts = ep.getExtensions();
		for (int i = 0; i < exts.length; i++) {
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__SOURCES_GENERATOR)) {
					try {
						sourcesProviderSet
						.add((IMCUIdeSourcesGeneratorProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__SOURCES_GENERATOR));
					} catch (CoreException e) {
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * Loads extension points for IMCUIdeSvdProvider providers
	 */
	private void loadAddonTargetSvdRepositoryExtensions() {

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Follows the same scan for the SVD repository point, whose elements are named
		// "SvdFileRepository".
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__ADDON_SVD_REPOSITORY);
		IExtension[] exts = ep.getExtensions();
		for (int i = 0; i < exts.length; i++) {
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__ADDON_SVD_REPOSITORY)) {
					try {
						svdRepositoryProviderSet
						.add((IMCUIdeSvdProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__ADDON_SVD_REPOSITORY));
					} catch (CoreException e) {
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * Loads extension points for IMCUIdeProjectStructureProvider providers
	 */
	private void loadAddonProjectStructureExtensions() {

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Follows the same scan for the project structure point; each provider it creates returns
		// folder paths for a given project.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__PROJECT_STRUCTURE);
		IExtension[] exts = ep.getExtensions();
		for (int i = 0; i < exts.length; i++) {
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__PROJECT_STRUCTURE)) {
					try {
						projectStructureProviderSet
						.add((IMCUIdeProjectStructureProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__PROJECT_STRUCTURE));
					} catch (CoreException e) {
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * @return the svdRepositoryProviderSet
	 */
	public Set<IMCUIdeSvdProvider> getSvdRepositoryProviderSet() {
		// Returns the registry's own set rather than a copy, so any change a caller makes is seen
		// by every later caller of this getter.
		return svdRepositoryProviderSet;
	}

	/**
	 * @return the targetDefinitionDirectoryProviderSet
	 */
	public Set<IMCUIdeResourcesProvider> getTargetDefinitionDirectoryProviderSet() {
		// Like the other getters, this returns the live set that was filled during construction.
		return targetDefinitionDirectoryProviderSet;
	}

	/**
	 * @return the projectNatureProviderSet
	 */
	public Set<IMCUIdeProjectNatureProvider> getProjectNatureProviderSet() {
		return projectNatureProviderSet;
	}

	/**
	 * @return the linkScriptProviderProviderSet
	 */
	public Set<IMCUIdeLinkScriptGeneratorProvider> getLinkScriptProviderProviderSet() {
		return linkScriptProviderProviderSet;
	}

	/**
	 * @return the startupProviderSet
	 */
	public Set<IMCUIdeStartupGeneratorProvider> getStartupProviderSet() {
		return startupProviderSet;
	}

	/**
	 * @return the sourcesProviderSet
	 */
	public Set<IMCUIdeSourcesGeneratorProvider> getSourcesProviderSet() {
		return sourcesProviderSet;
	}

	/**
	 * @return the projectStructureProviderSet
	 */
	public Set<IMCUIdeProjectStructureProvider> getProjectStructureProviderSet() {
		// An empty set means no valid project structure contribution was found or every one of
		// them failed to instantiate.
		return projectStructureProviderSet;
	}

}
