/*
 * Resolves the variable to the cross tools folder from MCUExternalToolsPlugin, ignoring the
 * argument. Failing that lookup, the IOException becomes a CoreException.
 */
package fr.ac6.mcu.externaltools;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Resolves {@code ${openstm32_compiler_path}} to the folder of the cross tools given by
 * {@link MCUExternalToolsPlugin#getMCUCompilerLocation()}.
 */
public class CompilerPathVariableResolver implements IDynamicVariableResolver {

	@Override
	public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
		try {
			return MCUExternalToolsPlugin.getMCUCompilerLocation();
		} catch (IOException e) {
			// The status carries the plug-in id, the lookup's message and the cause.
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), e.getMessage(), e));
		}
	}
}
