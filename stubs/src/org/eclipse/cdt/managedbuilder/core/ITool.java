// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool of a tool chain (compiler, assembler, linker, archiver).
 */
public interface ITool extends IHoldsOptions {
}
