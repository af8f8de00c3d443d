/*
 * Provides an abstract SWT composite with a text field holding a regular expression that filters
 * MCUs by name. Each edit of the field first checks whether the expression compiles, shows or
 * hides an inline error row, and then calls the subclass hook doOnMcuFilterUpdate. runningRegex is
 * the expression that getFilteredMcuSet applies case-insensitively to a given MCU set. When the
 * text fails to compile, runningRegex falls back to ".*", so an invalid entry matches every MCU
 * rather than none.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class McuFilterControlAbstract extends Composite {

    // Parent composite
    private Composite parent;

    // --- Widgets of the MCU filter composite
    // Filter composite
    private Composite filterComposite;
    // RegExp text
    private static final String DEFAULT_REGEXP = ".*"; //$NON-NLS-1$
    private Text regExpText;
    /**
     * Equals the field text whenever that text compiles, otherwise DEFAULT_REGEXP, so any later
     * Pattern.compile of it cannot throw.
     */
    private String runningRegex = DEFAULT_REGEXP;
    // Invalid regular expression message composite
    private Composite invalidMessageComposite;
    /**
     * Kept so the error row can be excluded from the grid, not just hidden, which stops an
     * invisible row from still taking vertical space.
     */
    private GridData invalidMessageGridData;

    public McuFilterControlAbstract(Composite parent) {
        super(parent, SWT.NONE);
        // Create mcu filter control
        createMcuFilterControl(this);
    }

    // =====================================================================
    // mcu filter control
    // =====================================================================
    private void createMcuFilterControl(Composite parent) {
        // Filter composite
        filterComposite = new Composite(parent, SWT.NONE);
        // Two columns hold the label and the text field; the error row created first spans both
        // columns and sits above them.
        filterComposite.setLayout(new GridLayout(2, false));
        filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // invalid message composite
        invalidMessageComposite = new Composite(filterComposite, SWT.NONE);
        invalidMessageComposite.setLayout(new GridLayout(2, false));
        invalidMessageGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        invalidMessageComposite.setLayoutData(invalidMessageGridData);
        Label invalidRegExpErrorIcon = new Label(invalidMessageComposite, SWT.NONE);
        // The icon's image is released with the icon
        invalidRegExpErrorIcon.setImage(new LocalResourceManager(JFaceResources.getResources(), invalidRegExpErrorIcon)
                        .createImage(MCUIdePlugin.getImageDescriptor("icons/error_icon.png"))); //$NON-NLS-1$
        Label invalidRegExpLabel = new Label(invalidMessageComposite, SWT.NONE);
        invalidRegExpLabel.setText(UiMessages.TargetSelection_Composite_McuRegExp_Invalid_Text);
        invalidRegExpLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
        // RegExp label
        Label regExpLabel = new Label(filterComposite, SWT.NONE);
        regExpLabel.setText(UiMessages.TargetSelection_Composite_McuRegExp_Label);
        regExpLabel.setLayoutData(new GridData());
        // RegExp text
        regExpText = new Text(filterComposite, SWT.BORDER);
        regExpText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Validation runs before the hook so runningRegex already reflects the new text when the
        // subclass refilters.
        regExpText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                checkRegex();
                doOnMcuFilterUpdate();
            }
        });
    }

    /**
     * udpdate regular expression validity message
     * @param isValid If true hide validity message else show it.
     */
    private void udpdateRegExpValidityMessage(boolean isValid) {
        invalidMessageComposite.setVisible(!isValid);
        // exclude must mirror visibility; the two layout calls then let both this composite and
        // its parent reclaim or give up the row's space.
        invalidMessageGridData.exclude = isValid;
        filterComposite.layout(true);
        filterComposite.getParent().layout(true);
    }


    private void checkRegex() {
        try {
            // Assigned before compiling, so on success it holds the new text, and on failure the
            // catch block overwrites it with the default.
            runningRegex = regExpText.getText();
            // Compiled only to validate; the Pattern is discarded and rebuilt case-insensitively
            // in getFilteredMcuSet.
            Pattern.compile(runningRegex);
            udpdateRegExpValidityMessage(true);
        } catch (PatternSyntaxException patternFail) {
            // restore default regular expression
            runningRegex = DEFAULT_REGEXP;
            udpdateRegExpValidityMessage(false);
        }
    }

    protected void initialize() {
        // Setting the text fires the modify listener, so this also validates the default and
        // triggers the first doOnMcuFilterUpdate.
        regExpText.setText(DEFAULT_REGEXP);
    }

    protected abstract void doOnMcuFilterUpdate();

    /**
     * Returns a new set of the MCUs whose whole name matches, ignoring case: "stm32f4.*" keeps
     * "STM32F407VG", but "f4" keeps nothing because matches() needs the full name. A null input
     * gives an empty set.
     */
    protected Set<Mcu> getFilteredMcuSet(Set<Mcu> mcuSet) {

        Set<Mcu> filteredMcuSet = new HashSet<>();
        if (mcuSet != null) {
            // Re-reads the field so the result follows its current text even if no modify event
            // has run yet; this also refreshes the error row.
            checkRegex();
            Pattern pattern = Pattern.compile(runningRegex, Pattern.CASE_INSENSITIVE);
            for (Mcu mcu : mcuSet) {
                if (pattern.matcher(mcu.getName()).matches()) {
                    filteredMcuSet.add(mcu);
                }
            }
            return filteredMcuSet;
        }
        return filteredMcuSet;
    }

}
