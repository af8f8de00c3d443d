// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * Thrown on a change to a read-only description.
 */
public class WriteAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
