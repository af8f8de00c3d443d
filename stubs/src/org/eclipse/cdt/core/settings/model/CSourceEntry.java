// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;

/**
 * A source folder entry, named by the folder full path.
 */
public final class CSourceEntry extends ACSettingEntry implements ICSourceEntry {
	private final IPath[] exclusions;

	public CSourceEntry(IFolder folder, IPath[] exclusions, int flags) {
		this(folder.getFullPath().toString(), exclusions, flags);
	}

	public CSourceEntry(String value, IPath[] exclusions, int flags) {
		super(SOURCE_PATH, value, value, flags);
		this.exclusions = exclusions == null ? new IPath[0] : exclusions.clone();
	}

	@Override
	public IPath[] getExclusionPatterns() {
		return exclusions.clone();
	}
}
