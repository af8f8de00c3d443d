/*
 * Displays the details of one MCU as label/value rows in a two-column table: its name, core,
 * package, memories, and each extra core with that core's memories. setMcu resolves a board to its
 * MCU, takes an MCU as is, and clears the MCU for null or any other target. It then rebuilds every
 * row through updateMcuInfo, which shows placeholder rows when no MCU is set. The nested
 * TableColumnLayout sizes the columns so the label column fits its content and the value column
 * takes the rest of the width.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class McuInfoTableControl extends Composite {

    // Info table and MCU to represent
    private Table             infoTable;
    /**
     * Kept as a field so updateMcuInfo can replace the column data after each rebuild.
     */
    private TableColumnLayout infoTableLayout;
    private Mcu               mcu;

    public McuInfoTableControl(Composite parent) {
        super(parent, SWT.NONE);
        // Create infotable
        createMcuInfoTableControl(this);
    }

    private void createMcuInfoTableControl(Composite composite) {
        // Select choice composite
        Composite compositeSelect = new Composite(composite, SWT.NONE);
        // GridLayout
        compositeSelect.setLayout(new GridLayout(3, false));
        // GridData
        GridData compositeSelectGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        compositeSelect.setLayoutData(compositeSelectGridData);

        // MCU info composite
        Composite infoComposite = new Composite(compositeSelect, SWT.NONE);
        // Table default
        infoTableLayout = new TableColumnLayout();
        infoComposite.setLayout(infoTableLayout);
        // Spans all three columns of compositeSelect, whose only child it is.
        infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        TableViewer viewer = new TableViewer(infoComposite, SWT.BORDER);
        infoTable = viewer.getTable();
        // Column 0 holds labels and column 1 holds values; no header is made visible.
        new TableColumn(infoTable, SWT.LEFT);
        new TableColumn(infoTable, SWT.LEFT);
        // Equal starting weights, replaced with fixed column data on the first updateMcuInfo call.
        infoTableLayout.setColumnData(infoTable.getColumn(0), new ColumnWeightData(1));
        infoTableLayout.setColumnData(infoTable.getColumn(1), new ColumnWeightData(1));
        infoTable.setLinesVisible(true);
    }

    /**
     * A Board shows its own MCU and an Mcu shows itself; null or any other ITargetObject falls
     * back to the placeholder rows.
     */
    public void setMcu(ITargetObject target) {
        if (target == null) {
            mcu = null;
        } else if (target instanceof Board) {
            mcu = ((Board) target).getMcu();
        } else if (target instanceof Mcu) {
            mcu = (Mcu) target;
        } else {
            mcu = null;
        }
        updateMcuInfo();
    }

    // Table column layout giving the remaining width to the last column
    public class TableColumnLayout extends org.eclipse.jface.layout.TableColumnLayout {

        /**
         * {@inheritDoc}
         * @see org.eclipse.jface.layout.TableColumnLayout#computeSize(org.eclipse.swt.widgets.Composite,
         *      int, int, boolean)
         */
        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            return super.computeSize(composite, wHint, hHint, flushCache);
        }

        /**
         * {@inheritDoc}
         * @see org.eclipse.jface.layout.TableColumnLayout#setColumnWidths(org.eclipse.swt.widgets.Scrollable,
         *      int[])
         */
        @Override
        protected void setColumnWidths(Scrollable tableTree, int[] widths) {

            ((Table) tableTree).getColumn(0).pack();
            ((Table) tableTree).getColumn(1).pack();

            /* Get the width */
            int width = tableTree.getParent().getClientArea().width - tableTree.computeTrim(0, 0, 0, 0).width;
            // The widths passed in by the caller are ignored. Example: a client width of 400 minus
            // a trim of 4 leaves 396; if column 0 packs to 120, the value column gets 276.
            int lastColumnWidth = width - ((Table) tableTree).getColumn(0).getWidth();

            // Column 0 keeps its packed width, and the value column takes whatever is left.
            super.setColumnWidths(tableTree,
                            new int[] { ((Table) tableTree).getColumn(0).getWidth(), lastColumnWidth });
        }
    }

    /**
     * Three rows, for MCU, core and package, each showing the same default value text; these fill
     * the table when no MCU is set.
     */
    private void defaultMcuInfo() {
        // MCU item
        TableItem tItemName = new TableItem(infoTable, SWT.NONE);
        tItemName.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Mcu_Label);
        tItemName.setText(1, UiMessages.TargetSelection_Composite_InfoTable_DefaultValue_Text);
        // Core item
        TableItem tItemCore = new TableItem(infoTable, SWT.NONE);
        tItemCore.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Core_Label);
        tItemCore.setText(1, UiMessages.TargetSelection_Composite_InfoTable_DefaultValue_Text);
        // Package
        TableItem tItemDesc = new TableItem(infoTable, SWT.NONE);
        tItemDesc.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Package_Label);
        tItemDesc.setText(1, UiMessages.TargetSelection_Composite_InfoTable_DefaultValue_Text);
    }

    private void updateMcuInfo() {
        // Remove old items
        infoTable.removeAll();
        // The table is cleared before this point so successive calls never pile up rows.
        if (mcu != null) {
            // MCU item
            TableItem tItemName = new TableItem(infoTable, SWT.NONE);
            tItemName.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Mcu_Label);
            tItemName.setText(1, mcu.getName(true));

            // Core item
            if (mcu.getCore() != null && !mcu.getCore().isEmpty()) {
                // The single core row appears only for a non-null, non-empty core string, whereas
                // the package row is always added.
                TableItem tItemCore = new TableItem(infoTable, SWT.NONE);
                tItemCore.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Core_Label);
                tItemCore.setText(1, mcu.getCore());
            }
            // Package item
            TableItem tItemDesc = new TableItem(infoTable, SWT.NONE);
            tItemDesc.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Package_Label);
            tItemDesc.setText(1, mcu.getPackage());

            // MCU memories items
            for (Memory mem : mcu.getListMemories()) {
                TableItem tItemMem = new TableItem(infoTable, SWT.NONE);
                // The label format takes the memory name; the value format takes the size followed
                // by the address.
                tItemMem.setText(0, String.format(UiMessages.TargetSelection_Composite_InfoTable_Memory_Label,
                                mem.getName()));
                tItemMem.setText(1, String.format(UiMessages.TargetSelection_Composite_InfoTable_Size_Label,
                                mem.getSize(), mem.getAddress()));
            }

            // Core(s) items
            if (mcu.getListCores() != null && !mcu.getListCores().isEmpty()) {
                // Each core gets its own row, followed by one row per memory of that core.
                for (Core core : mcu.getListCores()) {

                    TableItem tItemCore = new TableItem(infoTable, SWT.NONE);
                    tItemCore.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Core_Label);
                    tItemCore.setText(1, core.getCoreName());

                    // Core memories items
                    for (Memory mem : core.getListMemories()) {
                        TableItem tItemMem = new TableItem(infoTable, SWT.NONE);
                        // Column 0 is left blank so the row reads as a child of the core above it.
                        // The two formats are joined with two spaces into one format string, so
                        // name, size and address fill their placeholders in that order.
                        tItemMem.setText(1,
                                        String.format(UiMessages.TargetSelection_Composite_InfoTable_Memory_Label
                                                        + "  " + //$NON-NLS-1$
                                                        UiMessages.TargetSelection_Composite_InfoTable_Size_Label,
                                                        mem.getName(), mem.getSize(), mem.getAddress()));
                    }
                }
            }
        } else {
            // Add default value
            defaultMcuInfo();
        }

        // Adjust the columns size
        infoTable.getColumn(0).pack();
        infoTable.getColumn(1).pack();

        // Weights of 0 and 100, both non-resizable, give all spare width to the value column; the
        // overridden setColumnWidths then fixes column 0 to its packed width.
        infoTableLayout.setColumnData(infoTable.getColumn(0),
                        new ColumnWeightData(0, 0, false));
        infoTableLayout.setColumnData(infoTable.getColumn(1),
                        new ColumnWeightData(100, 0, false));
    }
}
