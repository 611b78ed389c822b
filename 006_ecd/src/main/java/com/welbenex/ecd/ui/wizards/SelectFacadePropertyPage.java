/*
 * Builds a wizard page where the user picks a package for a facade class from a combo and types
 * its class name, with a select-all checkbox below. The constructor stores a content map, and
 * createControl later reads its "pkgList" entry to fill the combo, so the map must be set and
 * non-null before the page is shown. The controls sit in a six-column grid, and empty labels pad
 * each row to six cells. Other code reads the user's entries through the combo and text getters.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * WizardPage implementation for Facade properties.
 *
 */
public class SelectFacadePropertyPage extends WizardPage
{
    private Button btnSelectAllInputsoutputs;

    @SuppressWarnings("unused")
    private boolean enableNext;          // Flag for Next button status.
    /**
     * Map passed in by the constructor and read under the key "pkgList" in createControl; the
     * reference is stored as given.
     */
    private Map<String, Object> content; // Dialog content.
    private List<String> selected;       // Selected items.
    private Label lblFacadePackage;
    private Combo comboFacadePackage;
    private GridData gd_btnSelectAllInputsoutputs;
    private Label lblFacadeClassName;
    private Text textFacadeClassName;

    /**
     * Constructor
     *
     * @param pageName
     * @param map
     */
    public SelectFacadePropertyPage(String pageName, Map<String, Object> map)
    {
        super(pageName);

        // Stored before createControl runs, because building the combo calls getContent().get and
        // needs this map in place.
        setContent(map);

        setTitle(pageName);
    }

    /**
     * Build the UI.
     *
     * @param parent            Parent control.
     */
    public void createControl(Composite parent)
    {
        // Composite and layout.
        final Composite panel = new Composite(parent, SWT.NONE);
        // Six columns per row; each row below is completed with empty labels so the next widget
        // starts on a new row.
        panel.setLayout(new GridLayout(6, false));
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        lblFacadePackage = new Label(panel, SWT.NONE);
        lblFacadePackage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFacadePackage.setText(CobolPlugin.getResourceString("SelectFacadePropertyPage.pkgnamelabel")); //$NON-NLS-1$

        comboFacadePackage = new Combo(panel, SWT.NONE);
        comboFacadePackage.setToolTipText(CobolPlugin.getResourceString("SelectFacadePropertyPage.pkgnametip")); //$NON-NLS-1$
        comboFacadePackage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // If "pkgList" is absent or not a List, the empty list stays in place and the combo is
        // disabled below.
        Object temp = getContent().get("pkgList");
        List<IPackageFragment> pkgList = new ArrayList<IPackageFragment>();
        if (temp instanceof List<?>) {
            pkgList = (List<IPackageFragment>) temp;
        }
        if (pkgList.size() > 0) {
            // The array is sized to the whole list, but offset only advances for IPackageFragment
            // elements, which fill it from the front in list order.
            String[] pkgsArray = new String[pkgList.size()];
            int offset = 0;
            for (Object pkg : pkgList) {
            	if (pkg instanceof IPackageFragment) {
                    pkgsArray[offset++] = ((IPackageFragment)pkg).getElementName();
            	}
            }
            // Items show each package's element name; for example, two fragments give two entries
            // in the same order.
            comboFacadePackage.setItems(pkgsArray);
        } else {
            comboFacadePackage.setEnabled(false);
        }
        // Label plus combo fill two cells, so these four labels complete the six-cell row.
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);

        lblFacadeClassName = new Label(panel, SWT.NONE);
        lblFacadeClassName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFacadeClassName.setText(CobolPlugin.getResourceString("SelectFacadePropertyPage.classname")); //$NON-NLS-1$

        textFacadeClassName = new Text(panel, SWT.BORDER);
        textFacadeClassName.setToolTipText(CobolPlugin.getResourceString("SelectFacadePropertyPage.classtip")); //$NON-NLS-1$
        textFacadeClassName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The first four labels complete the class-name row (label plus text is two cells); the
        // next six make a whole empty row as spacing before the checkbox.
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        new Label(panel, SWT.NONE);
        btnSelectAllInputsoutputs = new Button(panel, SWT.CHECK);
        btnSelectAllInputsoutputs.setToolTipText(CobolPlugin.getResourceString("SelectFacadePropertyPage.selectalltip")); //$NON-NLS-1$
        btnSelectAllInputsoutputs.setText(CobolPlugin.getResourceString("SelectFacadePropertyPage.selectall")); //$NON-NLS-1$
        gd_btnSelectAllInputsoutputs = new GridData(SWT.FILL, SWT.FILL, true, false);
        // Spanning all six columns puts the checkbox alone on its own full-width row.
        gd_btnSelectAllInputsoutputs.horizontalSpan = 6;
        btnSelectAllInputsoutputs.setLayoutData(gd_btnSelectAllInputsoutputs);
        btnSelectAllInputsoutputs.addMouseListener(new MouseAdapter() {

            public void mouseDown(MouseEvent e) {

                if (btnSelectAllInputsoutputs.getSelection()) {
                }

            }
        });

        // Registers the panel as this page's control so the wizard can display it.
        setControl(panel);
    }

    /////////////////////////////////////////
    // Class Accessors and Modifiers
    /////////////////////////////////////////

    /**
     * @return the content
     */
    public Map<String, Object> getContent()
    {
        return content;
    }

    /**
     * @param content
     *            the content to set
     */
    public void setContent(Map<String, Object> content)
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
     * @return the comboFacadePackage
     */
    public Combo getComboFacadePackage()
    {
        // Null until createControl has run, because the combo is created there.
        return comboFacadePackage;
    }

    /**
     * @return the textFacadeClassName
     */
    public Text getTextFacadeClassName()
    {
        // Null until createControl has run; callers read the typed class name from this widget.
        return textFacadeClassName;
    }
}
