package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;
import com.welbenex.ecd.ui.handlers.GenerateDDLHandler;
import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * WizardPage implementation for selecting entity primary keys.
 *
 */
public class SelectPrimaryKey extends WizardPage
{
    private List<String> content;         // Dialog content.
    private List<String> selected;        // Selected keys.
    private IGenerateHandler handler;     // Handler invoking this page.

    /**
     * Constructor
     */
    public SelectPrimaryKey()
    {
        super("wizardPageSelectPrimary"); //$NON-NLS-1$

        setTitle(CobolPlugin.getResourceString("SelectPrimaryKey.keySelection")); //$NON-NLS-1$
        setDescription(CobolPlugin.getResourceString("SelectPrimaryKey.colSelection")); //$NON-NLS-1$

    }

    /**
     * Constructor
     */
    public SelectPrimaryKey(String pageName, IGenerateHandler handler)
    {
        super(pageName);

        setTitle(CobolPlugin.getResourceString("SelectPrimaryKey.keySelection")); //$NON-NLS-1$
        setDescription(CobolPlugin.getResourceString("SelectPrimaryKey.colSelection")); //$NON-NLS-1$

        setHandler(handler);

        if (handler instanceof GenerateDDLHandler) {
            // Only a GenerateDDLHandler supplies columns; any other handler gets an empty source
            // list.
            setContent(((GenerateDDLHandler) handler).getColumnList());
        } else {
            setContent(new ArrayList<String>());
        }
    }

    /**
     * Build the UI.
     *
     * @param parent
     */
    public void createControl(Composite parent)
    {
        // Composite and layout.
        final Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout(6, false));

        // Spacer
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);

        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);

        // Source list.
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        final org.eclipse.swt.widgets.List listSource = new org.eclipse.swt.widgets.List(panel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        GridData gd_listSource = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_listSource.heightHint = 278;
        gd_listSource.widthHint = 202;
        listSource.setLayoutData(gd_listSource);
        // The list displays a copy of the content, so moving items between the lists never changes
        // the content list.
        listSource.setItems(getContent().toArray(new String[0]));

        // Transport button column.
        new Label(panel, SWT.NONE);
        Group transportGroup = new Group(panel, SWT.NONE);
        GridData gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.heightHint = 167;
        transportGroup.setLayoutData(gd_group);

        // Add everything button
        Button buttonAddAll = new Button(transportGroup, SWT.NONE);
        // Each button asks SWTResourceManager for the font by name, size and style, so the buttons
        // can share font instances.
        String fontName = ".SF NS Text";
        buttonAddAll.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
        buttonAddAll.setBounds(0, 10, 94, 28);
        buttonAddAll.setText(">>");

        // Add button
        Button buttonAdd = new Button(transportGroup, SWT.NONE);
        buttonAdd.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
        buttonAdd.setText(">");
        buttonAdd.setBounds(0, 44, 94, 28);

        // Remove button
        Button buttonRemove = new Button(transportGroup, SWT.NONE);
        buttonRemove.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
        buttonRemove.setText("<");
        buttonRemove.setBounds(0, 78, 94, 28);

        // Remove everything button
        Button buttonRemoveAll = new Button(transportGroup, SWT.NONE);
        buttonRemoveAll.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
        buttonRemoveAll.setText("<<");
        buttonRemoveAll.setBounds(0, 112, 94, 28);

        // Sink list.
        new Label(panel, SWT.NONE);
        final org.eclipse.swt.widgets.List listSelected = new org.eclipse.swt.widgets.List(panel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        GridData gd_listSelected = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_listSelected.heightHint = 278;
        gd_listSelected.widthHint = 202;
        listSelected.setLayoutData(gd_listSelected);

        // Order buttons.
        Group order_group = new Group(panel, SWT.NONE);
        GridData gd_order_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_order_group.heightHint = 120;
        gd_order_group.widthHint = 41;
        order_group.setLayoutData(gd_order_group);

        // UP button
        Button buttonUp = new Button(order_group, SWT.NONE);
        buttonUp.setFont(SWTResourceManager.getFont(fontName, 16, SWT.NORMAL));
        buttonUp.setText("^");
        buttonUp.setBounds(10, 10, 35, 30);

        // Down button
        Button buttonDown = new Button(order_group, SWT.NONE);
        buttonDown.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
        buttonDown.setText("v");
        buttonDown.setBounds(10, 44, 35, 30);


        /////////////////////////////
        // Listeners
        /////////////////////////////
        buttonAddAll.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {

                // Select all of the source columns.
                listSource.selectAll();

                int[] cols = listSource.getSelectionIndices();
                for (int i : cols) {
                    listSelected.add(listSource.getItem(i));
                }
                // Remove the associated items from the source list.
                listSource.remove(cols);

                // Any Add marks the page complete, even when nothing was selected in the source
                // list.
                setPageComplete(true);
                setHandlerList(listSelected);
                getWizard().getContainer().updateButtons();
            }
        });

        buttonRemoveAll.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {

                // Remove all of the entity columns.
                listSelected.selectAll();

                int[] cols = listSelected.getSelectionIndices();
                for (int i : cols) {
                    listSource.add(listSelected.getItem(i));
                }
                // Remove the associated items from the selected list.
                listSelected.remove(cols);

                setPageComplete(false);
                clearHandlerList();
                getWizard().getContainer().updateButtons();
            }
        });

        buttonAdd.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {

                int[] cols = listSource.getSelectionIndices();
                for (int i : cols) {
                    listSelected.add(listSource.getItem(i));
                }
                // Remove the associated items from the source list.
                listSource.remove(cols);

                setPageComplete(true);
                setHandlerList(listSelected);
                getWizard().getContainer().updateButtons();
            }
        });

        buttonRemove.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {

                int[] cols = listSelected.getSelectionIndices();
                for (int i : cols) {
                    listSource.add(listSelected.getItem(i));
                }
                // Remove the associated items from the selected list.
                listSelected.remove(cols);

                // Enable/disable the next button.
                if (listSelected.getItemCount() == 0) {
                    setPageComplete(false);
                    clearHandlerList();
                    getWizard().getContainer().updateButtons();
                } else {
                    setHandlerList(listSelected);
                }
            }
        });

        buttonUp.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {

                // Move up one beginning with the item closest to the top.
                int[] cols = listSelected.getSelectionIndices();
                // Rows are swapped upward in ascending order, so a run of adjacent selected rows
                // moves up together; swapping in another order would spread them apart.
                int[] bypass = new int[listSelected.getSelectionCount()];
                int index = 0;
                int top = 0;
                for (int i : cols) {
                    if (i > top) {
                        String str = listSelected.getItem(i - 1);
                        // Save the new index for later use
                        // when setting the selection.
                        bypass[index++] = i - 1;
                        listSelected.setItem(i - 1, listSelected.getItem(i));
                        listSelected.setItem(i, new String(str));
                    } else {
                        bypass[index++] = i;
                        top = i + 1;
                    }
                }
                // Selected rows already at the top are not moved and keep their own index, so they
                // stay selected. Example: selecting 0 and 3 gives {0, 2}.
                listSelected.setSelection(bypass);
                setHandlerList(listSelected);
            }
        });

        buttonDown.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {

                // Move down one beginning with the item closest to the bottom.
                int[] cols = listSelected.getSelectionIndices();
                int[] bypass = new int[listSelected.getSelectionCount()];
                int max = listSelected.getItemCount();
                int bottom = max - 1;
                // Selection indices are sorted from lowest to highest; they
                // are traversed from highest to lowest here.
                int index = listSelected.getSelectionCount() - 1;

                List<Integer> list = new ArrayList<Integer>();
                for (int i : cols) {
                    list.add(Integer.valueOf(i));
                }
                // Sort list from highest to lowest.
                list.sort(Collections.reverseOrder());
                for (Integer i : list) {
                    // Rows already at the bottom cannot move down. They are skipped and keep
                    // their own index in the array, so they stay selected.
                    if (i < bottom) {
                        String str = listSelected.getItem(i + 1);
                        // Save the new index for later use
                        // when setting the selection.
                        bypass[index--] = i + 1;
                        listSelected.setItem(i + 1, listSelected.getItem(i));
                        listSelected.setItem(i, new String(str));
                    } else {
                        bypass[index--] = i;
                        bottom = i - 1;
                    }
                }

                listSelected.setSelection(bypass);
                setHandlerList(listSelected);
            }
        });

        setControl(panel);
    }

    /**
     * Clear the content from the keylist automated variable when the
     * user modifies the contents of the selected columns list.
     */
    protected void clearHandlerList()
    {
        if (getHandler() instanceof GenerateDDLHandler) {
            List<String> keyList = ((GenerateDDLHandler) getHandler()).getPrimaryKeyList();
            keyList.clear();
        }
    }

    /**
     * Update the content in the keylist automated variable when the
     * user modifies the contents of the selected columns list.
     *
     * @param columns local columns list.
     */
    protected void setHandlerList(org.eclipse.swt.widgets.List columns)
    {
        // The handler's key list is cleared and refilled to match the selected list, in its
        // current top-to-bottom order. Reordering with Up or Down also calls this, so the key
        // order follows the shown order.
        if (getHandler() instanceof GenerateDDLHandler) {
            List<String> keyList = ((GenerateDDLHandler) getHandler()).getPrimaryKeyList();
            keyList.clear();

            String[] colArray = columns.getItems();
            for (String str : colArray) {
                keyList.add(str);
            }
        }
    }

    /////////////////////////////////////////
    // Class Accessors and Modifiers
    /////////////////////////////////////////

    /**
     * @return the content
     */
    public List<String> getContent()
    {
        return content;
    }

    /**
     * @param content
     *            the content to set
     */
    public void setContent(List<String> content)
    {
        this.content = content;
    }

    /**
     * @return the selected
     */
    public List<String> getSelected()
    {
        return selected;
    }

    /**
     * @param selected
     *            the selected to set
     */
    public void setSelected(List<String> selected)
    {
        this.selected = selected;
    }

    /**
     * @return the handler
     */
    public IGenerateHandler getHandler()
    {
        return handler;
    }

    /**
     * @param handler
     *            the handler to set
     */
    public void setHandler(IGenerateHandler handler)
    {
        this.handler = handler;
    }
}
