// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

/**
 * Resolves the build variables of a configuration.
 */
public interface ICdtVariableManager {
	/**
	 * Resolves the ${...} variables of the value.
	 *
	 * @param nonexistentMacrosValue the value of an unknown variable
	 */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, ICConfigurationDescription cfg)
			throws CdtVariableException;
}
