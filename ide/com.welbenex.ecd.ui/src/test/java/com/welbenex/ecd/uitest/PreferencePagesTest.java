/*
 * Opens the UI plug-in's preference pages in a shell and checks that they show stored values, save
 * edits, refuse bad input and restore defaults. setUp gives each test a fresh in-memory
 * PreferenceStore filled with the plug-in's defaults, and a CobolPlugin whose getPreferenceStore
 * returns it, so the pages work against that store. Widgets are found by walking the control tree
 * or by button label, and click stands in for a user click because setting a selection in code
 * sends no event. Dialogs opened by a button run their own event loop, so their fields are filled
 * from a timer.
 */
package com.welbenex.ecd.uitest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.preferences.CobolEditorPreferencePage;
import com.welbenex.ecd.internal.ui.preferences.CobolPreferenceInitializer;
import com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage;
import com.welbenex.ecd.internal.ui.preferences.MiscPrefsPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The UI plug-in's preference pages (SWT, under Xvfb) against the plug-in's preference store. */
class PreferencePagesTest {

  private PreferenceStore store;
  private Shell shell;

  @BeforeEach
  void setUp() {
    store = new PreferenceStore();
    // The instance is not kept; it only overrides getPreferenceStore to hand out this test's
    // store.
    new CobolPlugin() {
      public IPreferenceStore getPreferenceStore() {
        return store;
      }
    };
    // Defaults go in before any page opens, so unset keys and Restore Defaults have values to
    // read.
    CobolPreferenceInitializer.initDefaults(store);
    shell = new Shell(Display.getDefault());
  }

  @AfterEach
  void tearDown() {
    shell.dispose();
  }

  private <P extends PreferencePage> P open(P page) {
    // Each page gets its own composite in the shared shell, which tearDown disposes with
    // everything in it.
    page.createControl(new Composite(shell, SWT.NONE));
    return page;
  }

  private static <T extends Control> List<T> find(Control c, Class<T> type, List<T> out) {
    // Depth first, parent before children, so get(0) is the first match in child order.
    if (type.isInstance(c)) out.add(type.cast(c));
    if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) find(k, type, out);
    return out;
  }

  private static Button button(PreferencePage page, String text) {
    for (Button b : find(page.getControl(), Button.class, new ArrayList<>())) {
      // Labels must match exactly, trailing spaces included.
      if (b.getText().equals(text)) return b;
    }
    throw new AssertionError("no button " + text);
  }

  private static void click(Button b) {
    // SWT's setSelection sends no Selection event, so check and radio buttons are flipped here and
    // their listeners are then notified by hand.
    if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) b.setSelection(!b.getSelection());
    b.notifyListeners(SWT.Selection, null);
  }

  private static void restoreDefaults(PreferencePage page) {
    // The button is found by JFace's own label for Restore Defaults, so the lookup follows its
    // locale.
    click(button(page, JFaceResources.getString("defaults")));
  }

  @Test
  void miscPageStoresReadsBackAndRestoresDefaults() {
    // Values are stored before the page opens so the page must read them; the enforcer flag is
    // kept as the string "false", not as a boolean.
    store.setValue(MiscPrefsPage.SQLCONN_ACTIVE_SETTINGS_PROMPT, false);
    store.setValue(MiscPrefsPage.HCI_BUILD_ENFORCER, "false");
    store.setValue(MiscPrefsPage.HCI_BUILD_ENFORCER_OPTION, "FULL");
    MiscPrefsPage page = open(new MiscPrefsPage());
    Button prompt = button(page, "Prompt for active SQL connection:");
    Button enforcer = button(page, "Override automatically triggered Full Build");
    Button full = button(page, "Continue with Full Build");
    Button mod = button(page, "Build modified/requested sources only ");
    assertFalse(prompt.getSelection());
    assertFalse(enforcer.getSelection());
    assertTrue(full.getSelection());
    assertFalse(full.getEnabled(), "options are off while the override is off");

    // Clicking the override, which runs its listener, is what enables the option buttons; a bare
    // setSelection would not.
    click(enforcer);
    assertTrue(mod.getEnabled());
    // The radio states are set without events, which is enough because performOk reads them from
    // the widgets.
    full.setSelection(false);
    mod.setSelection(true);
    assertTrue(page.performOk());
    assertEquals("true", store.getString(MiscPrefsPage.HCI_BUILD_ENFORCER));
    assertEquals("MOD", store.getString(MiscPrefsPage.HCI_BUILD_ENFORCER_OPTION));
    // A new page opened on the same store shows MOD selected.
    assertTrue(button(open(new MiscPrefsPage()), "Build modified/requested sources only ").getSelection());

    // The override is turned off before Restore Defaults, so the restored state must turn it and
    // its options back on.
    click(enforcer);
    restoreDefaults(page);
    assertTrue(prompt.getSelection());
    assertTrue(enforcer.getSelection());
    assertTrue(mod.getEnabled(), "Restore Defaults turns the options back on with the override");
    page.performOk();
    assertTrue(store.getBoolean(MiscPrefsPage.SQLCONN_ACTIVE_SETTINGS_PROMPT));
    assertEquals("true", store.getString(MiscPrefsPage.HCI_BUILD_ENFORCER));
  }

  @Test
  void editorPageTabsStoreReadBackAndRestoreDefaults() {
    CobolEditorPreferencePage page = open(new CobolEditorPreferencePage());
    // Tab 1 holds the tab-width field and tab 2 the auto-activation delay; each is the first Text
    // on its tab.
    TabFolder folder = find(page.getControl(), TabFolder.class, new ArrayList<>()).get(0);
    assertEquals(3, folder.getItemCount());
    Text width = find(folder.getItem(1).getControl(), Text.class, new ArrayList<>()).get(0);
    Text delay = find(folder.getItem(2).getControl(), Text.class, new ArrayList<>()).get(0);
    Button spaces = button(page, "Insert spaces for tabs");
    Button auto = button(page, "Enable auto activation");
    assertEquals("4", width.getText());
    assertEquals("500", delay.getText());

    width.setText("7");
    spaces.setSelection(false);
    auto.setSelection(true);
    delay.setText("250");
    page.performOk();
    assertEquals(7, store.getInt("CobolEditorPreferencePage.tab_width"));
    assertFalse(store.getBoolean("CobolEditorPreferencePage.tabs_are_spaces"));
    assertTrue(store.getBoolean("CobolEditorPreferencePage.auto_enabled"));
    assertEquals(250, store.getInt("CobolEditorPreferencePage.auto_delay"));

    // A width of 25 and a non-numeric delay are refused: the store keeps 7 and both fields fall
    // back to the last stored values, 7 and 250.
    width.setText("25");
    delay.setText("x");
    page.performOk();
    assertEquals(7, store.getInt("CobolEditorPreferencePage.tab_width"), "widths over 20 are refused");
    assertEquals("7", width.getText());
    assertEquals("250", delay.getText());

    // A fresh page reads width 7 from the store.
    CobolEditorPreferencePage again = open(new CobolEditorPreferencePage());
    TabFolder f2 = find(again.getControl(), TabFolder.class, new ArrayList<>()).get(0);
    assertEquals("7", find(f2.getItem(1).getControl(), Text.class, new ArrayList<>()).get(0).getText());

    // A non-default text font is set so Restore Defaults can be seen resetting it to the store
    // default.
    store.setValue(JFaceResources.TEXT_FONT, "Serif-bold-14");
    restoreDefaults(page);
    assertEquals("4", width.getText());
    assertTrue(spaces.getSelection());
    assertFalse(auto.getSelection());
    page.performOk();
    assertEquals(4, store.getInt("CobolEditorPreferencePage.tab_width"));
    assertEquals(500, store.getInt("CobolEditorPreferencePage.auto_delay"));
    assertFalse(store.getBoolean("CobolEditorPreferencePage.auto_enabled"));
    assertEquals(store.getDefaultString(JFaceResources.TEXT_FONT), store.getString(JFaceResources.TEXT_FONT));
  }

  @Test
  void jesServerPageReadsTheServerListAndAddsThroughItsDialog() {
    Table empty = find(open(new JESServerPrefsPage()).getControl(), Table.class, new ArrayList<>()).get(0);
    // With no list stored, the table shows one default row.
    assertEquals("http://localhost:8080/ebp", empty.getItem(0).getText(0), "an empty list shows the default server");

    // An entry is url=name: port: user: password; the table puts the name in column 1 and masks
    // the password in column 4.
    store.setValue(JESServerPrefsPage.EBPSERVER_LIST, "http://a:1/ebp=A: 6000: u: p");
    shell.open();
    JESServerPrefsPage page = open(new JESServerPrefsPage());
    // Lays out the opened shell before the table is read.
    shell.layout(true, true);
    Table table = find(page.getControl(), Table.class, new ArrayList<>()).get(0);
    assertEquals(1, table.getItemCount());
    assertEquals("A", table.getItem(0).getText(1));
    assertEquals("********", table.getItem(0).getText(4), "the password is not shown");

    Display display = shell.getDisplay();
    // Add opens a modal dialog and click does not return until it closes, so this timer, run from
    // the dialog's event loop, takes the newest shell as the dialog, fills its five fields in
    // order and presses OK.
    display.timerExec(500, () -> {
      Shell dlg = display.getShells()[display.getShells().length - 1];
      List<Text> fields = find(dlg, Text.class, new ArrayList<>());
      fields.get(0).setText("http://b:2/ebp");
      fields.get(1).setText("B");
      fields.get(2).setText("7000");
      fields.get(3).setText("usr");
      fields.get(4).setText("pw");
      find(dlg, Button.class, new ArrayList<>()).stream().filter(b -> b.getText().equals("OK")).findFirst().ifPresent(b -> click(b));
    });
    shell.forceActive();
    click(button(page, "Add...."));
    // The new server is in the table and already in the store right after the dialog closes, with
    // no performOk.
    assertEquals(2, table.getItemCount());
    String list = store.getString(JESServerPrefsPage.EBPSERVER_LIST);
    assertTrue(list.contains("http://b:2/ebp=B: 7000: usr: pw"), list);
    assertTrue(list.contains("http://a:1/ebp=A: 6000: u: p"), list);
    // A fresh page reads both entries back.
    Table back = find(open(new JESServerPrefsPage()).getControl(), Table.class, new ArrayList<>()).get(0);
    assertEquals(2, back.getItemCount());
  }

  @Test
  void jesServerPageLoadsAServerWhoseUrlAndPasswordHoldEqualsSigns() {
    store.setValue(JESServerPrefsPage.EBPSERVER_LIST, "http://a:1/ebp?site=x=A: 6000: u: p=q");
    shell.open();
    JESServerPrefsPage page = open(new JESServerPrefsPage());
    Table table = find(page.getControl(), Table.class, new ArrayList<>()).get(0);
    assertEquals(1, table.getItemCount());
    assertEquals("http://a:1/ebp?site=x", table.getItem(0).getText(0));

    // the edit dialog gets the stored password, which the table does not show
    table.setSelection(0);
    String[] password = { null };
    Display display = shell.getDisplay();
    // As with Add, the timer reads the fifth field of the newest shell, the password, and presses
    // Cancel so nothing is stored.
    display.timerExec(500, () -> {
      Shell dlg = display.getShells()[display.getShells().length - 1];
      password[0] = find(dlg, Text.class, new ArrayList<>()).get(4).getText();
      find(dlg, Button.class, new ArrayList<>()).stream().filter(b -> b.getText().equals("Cancel")).findFirst().ifPresent(b -> click(b));
    });
    shell.forceActive();
    click(button(page, "Edit...."));
    assertEquals("p=q", password[0]);
  }
}
