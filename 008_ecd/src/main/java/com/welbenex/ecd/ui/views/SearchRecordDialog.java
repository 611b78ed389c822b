/*
 * Modal SWT dialog that lets the user either jump by key or record number, or scan all records for
 * a text or hex byte pattern, and passes the request to the owning RecordEditorView. The
 * constructor builds every widget, wires the listeners and finally calls updateUI so only controls
 * that fit the selected mode are enabled. Pressing Find validates the inputs, turns the search
 * text into bytes through getBytes and calls doSearchAll or doSearchByKey on the view. The srchOff
 * field carries the int returned by one doSearchAll call into the next call.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.UnsupportedEncodingException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchRecordDialog {

	protected Shell shlCobolRecordeditorSearch;

	private Text searchKeyText;
	private Text searchText;
	private Text begOffsetText, lengthText;

	Button	searchKeyRadio, searchAllRadio, rangeCheck, resetBttn;
	Label	lblBeginOffset, lblLength;
	Button	stringRadio, hexRadio;

	String	searchValue;
	RecordEditorView _view;
	String	msgTitle = "Record Editor Search";
	/**
	 * Starts at -1 and holds the value last returned by doSearchAll; it is passed back on the next
	 * Search All and reset to -1 after each key search.
	 */
	int		srchOff = -1;

	// for key / record field
	final Listener numericVerifyListener = new Listener() {
		// Runs on SWT.Verify, where e.text holds only the characters being typed or pasted, and
		// setting e.doit to false rejects the whole edit. A deletion arrives with empty text, so
		// the loop does not run and the deletion is always allowed.
		public void handleEvent(Event e) {

			String string = e.text;
			char[] chars = new char[string.length()];
			string.getChars(0, chars.length, chars, 0);

			for (int i = 0; i < chars.length; i++) {

				// The allowed set follows the HEX radio at the moment of typing: with HEX selected
				// "1F" passes, otherwise the 'F' rejects the edit. Text typed earlier is not
				// rechecked when the radio changes.
				if (hexRadio.getSelection()) {

					if (!(('0' <= chars[i] && chars[i] <= '9') || ('a' <= chars[i] && chars[i] <= 'f') || ('A' <= chars[i] && chars[i] <= 'F'))) {
						e.doit = false;
						return;
					}
				} else {

					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}

		}
	};

	public void OpenDialog() {
		shlCobolRecordeditorSearch.open();
	}

	/**
	 * Create the window.
	 * @wbp.parser.entryPoint
	 */
	public SearchRecordDialog(RecordEditorView view) {

		_view = view;
		// Display.getCurrent() is non-null only on the UI thread, so the dialog has to be
		// constructed there; APPLICATION_MODAL blocks input to other windows while it is open.
		shlCobolRecordeditorSearch = new Shell(Display.getCurrent().getActiveShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shlCobolRecordeditorSearch.setSize(402, 401);
		shlCobolRecordeditorSearch.setText("COBOL RecordEditor Search");

		searchKeyRadio = new Button(shlCobolRecordeditorSearch, SWT.RADIO);
		searchKeyRadio.setBounds(10, 22, 94, 16);
		// For non-indexed files the key field holds a record number, which is why the numeric
		// verifier is attached to it further down only in that case.
		if (view.dcbIsIndexed)
			searchKeyRadio.setText("Search Key >=");
		else
			searchKeyRadio.setText("Goto Record# >=");

		Group grpKey = new Group(shlCobolRecordeditorSearch, SWT.NONE);
		grpKey.setBounds(20, 39, 366, 64);

		searchKeyText = new Text(grpKey, SWT.BORDER);
		searchKeyText.setBounds(10, 21, 215, 21);

		searchAllRadio = new Button(shlCobolRecordeditorSearch, SWT.RADIO);
		searchAllRadio.setBounds(10, 129, 136, 16);
		searchAllRadio.setText("Search All");

		// When the view allows only full searches, the key option is disabled and Search All is
		// preselected, so updateUI at the end of the constructor starts in that mode.
		if (_view.searchAllOnly){
			searchKeyRadio.setEnabled(false);
			searchAllRadio.setSelection(true);
		}else
			searchKeyRadio.setSelection(true);

		Group grpSearch = new Group(shlCobolRecordeditorSearch, SWT.NONE);
		grpSearch.setBounds(20, 151, 366, 184);

		searchText = new Text(grpSearch, SWT.BORDER);
		searchText.setBounds(10, 55, 215, 21);
		if (!view.dcbIsIndexed)
			searchKeyText.addListener(SWT.Verify, numericVerifyListener);

		rangeCheck = new Button(grpSearch, SWT.CHECK);
		rangeCheck.setBounds(10, 116, 162, 16);
		rangeCheck.setText("Limit Record Search Range");

		Group grpOffset = new Group(grpSearch, SWT.NONE);
		grpOffset.setBounds(10, 131, 346, 50);

		lblBeginOffset = new Label(grpOffset, SWT.NONE);
		lblBeginOffset.setEnabled(false);
		lblBeginOffset.setBounds(10, 20, 68, 15);
		lblBeginOffset.setText("Begin Offset:");

		begOffsetText = new Text(grpOffset, SWT.BORDER);
		// The defaults of 0 and 1 keep these fields non-empty, so the Find validation passes even
		// if the range is never edited.
		begOffsetText.setText("0");
		begOffsetText.setEnabled(false);
		begOffsetText.setBounds(84, 17, 76, 21);
		begOffsetText.addListener(SWT.Verify, numericVerifyListener);

		lblLength = new Label(grpOffset, SWT.NONE);
		lblLength.setEnabled(false);
		lblLength.setBounds(184, 20, 40, 15);
		lblLength.setText("Length:");

		lengthText = new Text(grpOffset, SWT.BORDER);
		lengthText.setText("1");
		lengthText.setEnabled(false);
		lengthText.setBounds(230, 17, 76, 21);
		lengthText.addListener(SWT.Verify, numericVerifyListener);

		stringRadio = new Button(grpSearch, SWT.RADIO);
		stringRadio.setBounds(10, 22, 90, 16);
		stringRadio.setText("ASCII/EBCIDIC");							// default to text
		stringRadio.setSelection(true);

		hexRadio = new Button(grpSearch, SWT.RADIO);
		hexRadio.setBounds(141, 22, 90, 16);
		hexRadio.setText("HEX");

		resetBttn = new Button(grpSearch, SWT.CHECK);
		resetBttn.setBounds(10, 84, 170, 16);
		resetBttn.setText("Search from begining of file");
		resetBttn.setSelection(true);

		Button findBttn = new Button(shlCobolRecordeditorSearch, SWT.NONE);
		findBttn.setBounds(236, 341, 75, 25);
		findBttn.setText("Find");

		Button closeBttn = new Button(shlCobolRecordeditorSearch, SWT.NONE);
		closeBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlCobolRecordeditorSearch.close();
			}
		});
		closeBttn.setBounds(317, 341, 75, 25);
		closeBttn.setText("Close");

		rangeCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(rangeCheck.getSelection()){
					lblBeginOffset.setEnabled(true);
					lblLength.setEnabled(true);
					begOffsetText.setEnabled(true);
					lengthText.setEnabled(true);

				} else {
					lblBeginOffset.setEnabled(false);
					lblLength.setEnabled(false);
					begOffsetText.setEnabled(false);
					lengthText.setEnabled(false);
				}
			}
		});

		// Only Search All has a listener: SWT sends a selection event to both the newly selected
		// and the deselected radio in a group, so switching to the key option also reaches
		// updateUI here.
		searchAllRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUI();
			}
		});

		findBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// validate selection
				if(searchKeyRadio.getSelection()){
					// Key mode checks only for empty text, without trimming, so a key made of
					// spaces is accepted.
					if(searchKeyText.getText().isEmpty()){
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "COBOL Record Search", "Search value cannot be empty");
						return;
					}
				} else {
					if(searchText.getText().trim().isEmpty()){
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "COBOL Record Search", "Search value cannot be empty");
						return;
					}
					// These fields are checked in Search All mode whether or not the range box is
					// ticked.
					if(begOffsetText.getText().isEmpty() || lengthText.getText().isEmpty()){
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "COBOL Record Search", "Limit search range values cannot be empty");
						return;
					}
					if(hexRadio.getSelection()){
						try {
							// Parsing only proves the text is hex, of any length getBytes converts.
							new java.math.BigInteger(searchText.getText().trim(), 16);
						} catch (NumberFormatException nfe){
							MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "COBOL Record Search", "Invalid Hex value");
							return;
						}
					}
				}

				// The range array is built only when the box is checked; otherwise null is passed
				// as the range.
				if(searchAllRadio.getSelection()){
					if(rangeCheck.getSelection()){
						// The range is passed as {begin offset, length}.
						srchOff = _view.doSearchAll(getBytes(searchText.getText()),
													stringRadio.getSelection(), resetBttn.getSelection(),
													srchOff,
													new int[] {Integer.valueOf(begOffsetText.getText()), Integer.valueOf(lengthText.getText())});

					} else {
						srchOff = _view.doSearchAll(getBytes(searchText.getText()),
													stringRadio.getSelection(), resetBttn.getSelection(),
													srchOff,
													null);
					}

				} else {
					// The key search is not given srchOff, so the value is reset to -1 and a later
					// Search All starts with no prior position.
					_view.doSearchByKey(searchKeyText.getText(), false);
					srchOff = -1;
				}
			}
		});
		// Must run after every widget exists, because updateUI touches all of them to set the
		// initial enabled state.
		updateUI();
	}


	/**
	 * Turns the search text into the byte pattern for doSearchAll. In text mode it encodes with
	 * IBM-1047 when the view's file uses it, and otherwise with the platform default charset; in
	 * HEX mode it parses pairs of digits. It returns null after showing an error if the IBM-1047
	 * encoding is unavailable.
	 */
	private byte[] getBytes(String searchStr) {

		// remove leading / trailing spaces
		byte[] retVal;
		String str = searchStr.trim();
		if(stringRadio.getSelection()){

			if(_view.dcbIsIbm1047){
				try {
					retVal = str.getBytes(RecordEditorView.CHARSET_IBM1047);
				} catch (UnsupportedEncodingException e1) {
					ECErrorDialog.openError(msgTitle, "getBytes(..):", e1);
					e1.printStackTrace();
					retVal = null;
				}

			} else
				retVal = str.getBytes();
		}

		else {
		    // An odd digit count gets a leading zero so the pairs line up: "ABC" becomes "0ABC",
		    // which gives the two bytes 0x0A and 0xBC.
		    if( (str.length() & 1) != 0) 								// convert hex string to bytes
		        str = "0" + str;

		    retVal = new byte[str.length() / 2];
		    int j = 0;

		    for(int ii = 0; ii < retVal.length; ++ii){
		        // Integer.decode yields 0 to 255 for each pair and the byte cast wraps values
		        // above 127, so "BC" (188) is stored as -68.
		        retVal[ii] = ((byte)((int)Integer.decode( "0x" + str.substring(j, j+2))));
		        j += 2;
		    }
		}

		return retVal;
	}

	// disable fields if they mean nothing
	private void updateUI(){

		if(searchAllRadio.getSelection()){
			searchKeyText.setEnabled(false);
			resetBttn.setEnabled(true);

			stringRadio.setEnabled(true);
			hexRadio.setEnabled(true);
			searchText.setEnabled(true);
			rangeCheck.setEnabled(true);

			if(rangeCheck.getSelection()){
				lblBeginOffset.setEnabled(true);
				lblLength.setEnabled(true);
				begOffsetText.setEnabled(true);
				lengthText.setEnabled(true);
			} else {
				lblBeginOffset.setEnabled(false);
				lblLength.setEnabled(false);
				begOffsetText.setEnabled(false);
				lengthText.setEnabled(false);
			}
		} else { // search by Key
			// Key mode disables everything tied to the pattern search, including the range fields
			// regardless of the checkbox.
			searchKeyText.setEnabled(true);
			resetBttn.setEnabled(false);

			stringRadio.setEnabled(false);
			hexRadio.setEnabled(false);
			searchText.setEnabled(false);
			rangeCheck.setEnabled(false);
			lblBeginOffset.setEnabled(false);
			lblLength.setEnabled(false);
			begOffsetText.setEnabled(false);
			lengthText.setEnabled(false);
		}
	}
}
