// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.internal.ui.editor;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * The C editor.
 */
public class CEditor extends TextEditor {
}
