// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * Signals a managed-build object that cannot answer a request (e.g. a value of the wrong type).
 */
public class BuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public BuildException(String msg) {
		super(msg);
	}
}
