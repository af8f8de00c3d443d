// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.core.runtime.IPath;

/**
 * Helpers on settings entries.
 */
public class CDataUtil {

	/**
	 * Excludes (or includes again) a resource from the source entries that hold it: its path
	 * relative to each such entry is added to (or removed from) that entry's exclusions.
	 *
	 * @param path the workspace full path of the resource
	 * @param isFolder whether the resource is a folder
	 * @param excluded true to exclude, false to include again
	 * @param entries the source entries
	 * @return the new source entries
	 */
	public static ICSourceEntry[] setExcluded(IPath path, boolean isFolder, boolean excluded, ICSourceEntry[] entries) {
		ICSourceEntry[] result = new ICSourceEntry[entries.length];
		for (int i = 0; i < entries.length; i++) {
			ICSourceEntry entry = entries[i];
			IPath root = IPath.fromPortableString(entry.getValue());
			result[i] = entry;
			if (!root.isPrefixOf(path) || root.equals(path))
				continue;
			IPath rel = path.makeRelativeTo(root);
			List<IPath> exclusions = new ArrayList<>(List.of(entry.getExclusionPatterns()));
			if (excluded == exclusions.contains(rel))
				continue;
			if (excluded)
				exclusions.add(rel);
			else
				exclusions.remove(rel);
			result[i] = new CSourceEntry(entry.getValue(), exclusions.toArray(new IPath[0]), entry.getFlags());
		}
		return result;
	}
}
