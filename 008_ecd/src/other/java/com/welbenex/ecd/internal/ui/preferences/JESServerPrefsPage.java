/*
 * A workbench preference page for a server address and a refresh interval in milliseconds, both
 * kept in the plugin's preference store. createContents builds the two fields and fills them from
 * the store. It restricts the interval to digits with a verify listener, while a modify listener
 * marks the page invalid unless the value is above 5000. performOk writes both values and, if a
 * view with the JesServerView id is open in the active page, passes the new settings to it.
 * initDefaults sets the values that performDefaults falls back to.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.views.JesServerView;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class JESServerPrefsPage extends PreferencePage implements IWorkbenchPreferencePage {
	public static final String PREF_NAME = "JESServerPrefsPage";
	/**
	 * Store keys; for example, the server key is "JESServerPrefsPage.JesServer".
	 */
	public static final String JESSERVER_PREFERENCE = PREF_NAME + ".JesServer";
	public static final String JESREFRESH_PREFERENCE = PREF_NAME + ".JesRefresh";
	public static final String serverDefault = "http://localhost:8080/ebp";
	/**
	 * The default interval of 10000 ms is above the 5000 ms minimum the page enforces.
	 */
	public static final int refreshDefault = 10000;
	private Text serverText;
	private Text intervalText;
	

	public JESServerPrefsPage() {
		// Every read and write on this page goes through the plugin's preference store.
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());	
	}

	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Must run on the store before performDefaults can show these values; otherwise the JFace
	 * fallback defaults apply, and an interval of 0 would mark the page invalid.
	 */
	public static void initDefaults(IPreferenceStore store) {
		store.setDefault(JESSERVER_PREFERENCE, serverDefault);
		store.setDefault(JESREFRESH_PREFERENCE, refreshDefault);
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		
		IPreferenceStore store = getPreferenceStore();
		// Only the fields change here; the store is written in performOk. Setting the interval
		// text fires the modify listener, so validity is checked again.
		serverText.setText(store.getDefaultString(JESSERVER_PREFERENCE));
		intervalText.setText(String.valueOf(store.getDefaultInt(JESREFRESH_PREFERENCE)));
	}
	
	@Override
	public boolean performOk() {
		IPreferenceStore store = getPreferenceStore();
		store.setValue(JESSERVER_PREFERENCE, serverText.getText());
		// The interval is parsed from the field, whose verify listener admits digits only.
		store.setValue(JESREFRESH_PREFERENCE, Integer.valueOf(intervalText.getText()));
		
		// Looks the view up by id in the active page; when it is not open, only the store changes.
		IViewPart jesServerView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.ui.views.JesServerView");
		if (jesServerView != null) {
			((JesServerView)jesServerView.getAdapter(JesServerView.class)).setServerSettings(serverText.getText(), Integer.valueOf(intervalText.getText()));
		}
		return true;
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Two columns: captions on the left, inputs on the right.
		GridLayout gridLayout = new GridLayout(2, false);		
		container.setLayout(gridLayout);
		
		Label ServerLabel = new Label(container, SWT.NONE);
		ServerLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		ServerLabel.setText("EBP Server Url:");

		serverText = new Text(container, SWT.BORDER);
		serverText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
		
		Label refreshLabel = new Label(container, SWT.NONE);
		refreshLabel.setAlignment(SWT.RIGHT);
		GridData gd_refreshLabel = new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1);
		gd_refreshLabel.widthHint = 52;
		refreshLabel.setLayoutData(gd_refreshLabel);
		refreshLabel.setText("Refresh:");
		
		// This inner composite has no layout, so its children are placed by the fixed bounds set
		// below.
		Composite intervalGroup = new Composite(container, SWT.NONE);
		GridData gd_intervalGroup = new GridData(SWT.FILL,SWT.TOP,false,false,1,1);
		gd_intervalGroup.heightHint = 22;
		intervalGroup.setLayoutData(gd_intervalGroup);
				
		intervalText = new Text(intervalGroup, SWT.BORDER);
		intervalText.setBounds(0, 0, 76, 21);
		// Blocks any typed or pasted text that contains a character other than a digit.
		intervalText.addListener(SWT.Verify, numericVerifyListener);

		Label label = new Label(intervalGroup, SWT.NONE);
		label.setBounds(79, 3, 288, 15);
		label.setText("ms  (EBP Server Refresh rate should be > 5000ms)");
		
		intervalText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				// A value must be strictly above 5000 to be valid: 5000 is invalid and 5001 is
				// valid. Text that does not parse, such as an empty field, makes the page
				// invalid.
				String interval = ((Text)event.getSource()).getText();
				try {
					int i = Integer.parseInt(interval);
					if (i > 5000) {
						setValid(true);
					} else {
						setValid(false);
					}
				} catch (NumberFormatException nfe) {
					// An empty field or a number too large for an int cannot be saved
					setValid(false);
				}
			}
			
		});
		
		
		// Because the fields are filled after the modify listener is attached, the stored interval
		// is validated at once.
		IPreferenceStore store = getPreferenceStore();
		serverText.setText(store.getString(JESSERVER_PREFERENCE));
		intervalText.setText(String.valueOf(store.getInt(JESREFRESH_PREFERENCE)));
		
		return null;
	}
	
	/**
	 * Sets doit to false when the inserted text holds any character outside 0-9. An empty
	 * insertion, such as a deletion, passes because the loop runs zero times. For example, "12a"
	 * is blocked as a whole and "120" passes.
	 */
	final Listener numericVerifyListener = new Listener () {
		public void handleEvent (Event e) {
			String string = e.text;
			char [] chars = new char [string.length ()];
			string.getChars (0, chars.length, chars, 0);
			for (int i=0; i<chars.length; i++) {
				if (!('0' <= chars [i] && chars [i] <= '9')) {
					e.doit = false;
					return;
				}
			}
		}
	};

}
