/*
 * Exercises the record editor view on fixed-length data sets written into temp folders, each
 * described by a one-line DCB catalog. The view is built on a plain shell with a proxy view site
 * and opened on a data set. Searches run through the search dialog's fields and Find button, and
 * through the view's search methods directly. Other bodies transform a data set into a database
 * table through the transform dialog, and check that the record editor command ends after a
 * refused licence login. Each modal dialog is driven by a Ui.when action registered before the
 * call that opens it.
 */
package com.welbenex.ecd.ui.sqlrecordtest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.ui.handlers.CobolRecordEditorHandler;
import com.welbenex.ecd.ui.views.RecordEditorView;
import com.welbenex.ecd.ui.views.SearchRecordDialog;
import com.welbenex.ecd.ui.views.TransformDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the record editor view opened directly (its command stops at the licence check), on data sets made here with
// their DCB catalog; the runtime jar and the PostgreSQL driver come as the view takes them (com.welbenex.ecd.runtime)
class RecordEditorTest {

   @BeforeAll
   static void start() throws Exception {
      List<String> paths = new ArrayList<>();
      for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
         String n = new File(e).getName();
         // An entry is kept when its file name starts with runtime- or postgresql-, or when it is
         // the runtime project's target/classes directory.
         if (n.startsWith("runtime-") || e.endsWith("runtime" + File.separator + "target" + File.separator + "classes") || n.startsWith("postgresql-")) paths.add(e);
      }
      // The property is set before Ui.start and lists the kept entries joined with the platform
      // path separator.
      System.setProperty("com.welbenex.ecd.runtime", String.join(File.pathSeparator, paths));
      Ui.start();
   }

   // a data set and its entry in the DCB catalog of its folder
   static String dataset(File dir, String name, String dcb, byte[] data) throws Exception {
      dir.mkdirs();
      Files.write(new File(dir, name).toPath(), data);
      // writeString replaces the catalog, so the folder's catalog holds only this data set until
      // the transform adds its table entry.
      Files.writeString(new File(dir, ".dcb.properties").toPath(), name + "=" + dcb + "\n");
      return new File(dir, name).getPath();
   }

   /**
    * Three 20-byte records, each a 5-byte key and 15 bytes of name, stored out of key order:
    * 00003, 00001, 00002.
    */
   static final String CUST = "00003CHARLIE JONES  00001ALPHA SMITH    00002BRAVO BROWN    ";

   static IViewSite site(Shell shell) {
      ToolBarManager bar = new ToolBarManager();
      IActionBars bars = (IActionBars) Proxy.newProxyInstance(IActionBars.class.getClassLoader(), new Class<?>[] { IActionBars.class },
         (p, m, a) -> m.getName().equals("getToolBarManager") ? bar : null);
      return (IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class<?>[] { IViewSite.class }, (p, m, a) -> {
         switch (m.getName()) {
            case "getShell": return shell;
            case "getActionBars": return bars;
            case "getId": return RecordEditorView.ID;
            // Boolean methods answer false because a null cannot be unboxed into a primitive
            // result; any other unlisted method answers null.
            default: return m.getReturnType() == boolean.class ? false : null;
         }
      });
   }

   static RecordEditorView view() throws Exception {
      Shell shell = new Shell(Display.getDefault());
      RecordEditorView v = new RecordEditorView();
      // init comes before createPartControl, the order in which the workbench sets up a view.
      v.init(site(shell));
      v.createPartControl(shell);
      return v;
   }

   static Table table(RecordEditorView v) throws Exception {
      return Ui.field(v, "table");
   }

   @Test
   void searchByKeyAndByTextOrHex() throws Throwable {
      Ui.run(RecordEditorTest.class, "search$");
   }

   public static void search$() throws Exception {
      File dir = Files.createTempDirectory("recedit").toFile();
      String path = dataset(dir, "CUSTMAST", "ORIENTATION=INDEXED;RECFM=F;LRECL=20;RECMAX=20;KEYOFF=0;KEYLEN=5", CUST.getBytes());
      RecordEditorView v = view();
      v.openDataset("CUSTMAST", path);
      Table t = table(v);
      // The indexed data set shows in key order, so 00001 is row 0 although it is the second
      // record in the file.
      assertEquals(3, t.getItemCount());
      assertEquals("00001", t.getItem(0).getText(1));

      SearchRecordDialog dlg = new SearchRecordDialog(v);
      Shell s = Ui.field(dlg, "shlCobolRecordeditorSearch");
      assertEquals("Search Key >=", Ui.<Button> field(dlg, "searchKeyRadio").getText());
      Ui.<Text> field(dlg, "searchKeyText").setText("00002");
      Ui.press(Ui.button(s, "Find"));
      // The key search selects the first key at or above 00002, which is row 1.
      assertEquals(1, t.getSelectionIndex());
      // 0000 finds 00001 in row 0. The search for 00004, above every key, leaves row 0 selected as
      // well.
      v.doSearchByKey("0000", true);
      assertEquals(0, t.getSelectionIndex());
      v.doSearchByKey("00004", true);
      assertEquals(0, t.getSelectionIndex());

      Ui.<Button> field(dlg, "searchKeyRadio").setSelection(false);
      Ui.<Button> field(dlg, "searchAllRadio").setSelection(true);
      Ui.<Text> field(dlg, "searchText").setText("SMITH");
      Ui.press(Ui.button(s, "Find"));
      // srchOff counts bytes in the order shown: SMITH sits in row 0 at 5 + 6 = 11.
      assertEquals(11, (int) Ui.<Integer> field(dlg, "srchOff"));
      Ui.<Button> field(dlg, "stringRadio").setSelection(false);
      Ui.<Button> field(dlg, "hexRadio").setSelection(true);
      Ui.<Text> field(dlg, "searchText").setText("4A4F4E4553");
      Ui.press(Ui.button(s, "Find"));
      // Hex text is searched as raw bytes. The match lies in row 2 at record offset 13, so srchOff
      // is 2 * 20 + 13 = 53 and row 2 is selected.
      assertEquals(2 * 20 + 13, (int) Ui.<Integer> field(dlg, "srchOff"));
      assertEquals(2, t.getSelectionIndex());

      // the next match after the last one, and a range that leaves the text out
      assertEquals(0, v.doSearchAll("0000".getBytes(), true, true, -1, null));
      // Searching on from the match at 0, the next 0000 is the following record's key at 20.
      assertEquals(20, v.doSearchAll("0000".getBytes(), true, false, 0, null));
      // A range of {5, 5} leaves out SMITH at record offset 11 and gives -1, while {5, 11} admits
      // it.
      assertEquals(-1, v.doSearchAll("SMITH".getBytes(), true, true, -1, new int[] { 5, 5 }));
      assertEquals(11, v.doSearchAll("SMITH".getBytes(), true, true, -1, new int[] { 5, 11 }));
   }

   @Test
   void recordNumbersAndEbcdicTextWithoutAKey() throws Throwable {
      Ui.run(RecordEditorTest.class, "ebcdic$");
   }

   public static void ebcdic$() throws Exception {
      File dir = Files.createTempDirectory("recedit").toFile();
      // The text is encoded in the charset the catalog names and split by LRECL into three 6-byte
      // records with no key.
      String path = dataset(dir, "NOTES", "ORIENTATION=NONINDEXED;RECFM=F;LRECL=6;CHARSET=IBM-1047", "FIRST SECONDTHIRD ".getBytes(Charset.forName("IBM1047")));
      RecordEditorView v = view();
      v.openDataset("NOTES", path);
      // Column 2 shows the record decoded with the data set's charset.
      assertEquals("SECOND", table(v).getItem(1).getText(2));
      SearchRecordDialog dlg = new SearchRecordDialog(v);
      Shell s = Ui.field(dlg, "shlCobolRecordeditorSearch");
      assertEquals("Goto Record# >=", Ui.<Button> field(dlg, "searchKeyRadio").getText());
      // Without a key the radio reads Goto Record#, and record number 3 is row 2.
      Ui.<Text> field(dlg, "searchKeyText").setText("3");
      Ui.press(Ui.button(s, "Find"));
      assertEquals(2, table(v).getSelectionIndex());
      Ui.<Button> field(dlg, "searchKeyRadio").setSelection(false);
      Ui.<Button> field(dlg, "searchAllRadio").setSelection(true);
      Ui.<Text> field(dlg, "searchText").setText("COND");
      Ui.press(Ui.button(s, "Find"));
      // COND starts at byte 8: record 1 begins at byte 6, and its text is SE and then COND, so row
      // 1 is selected.
      assertEquals(8, (int) Ui.<Integer> field(dlg, "srchOff"));
      assertEquals(1, table(v).getSelectionIndex());
   }

   @Test
   void transformConvertsTheDataSetIntoATable() throws Throwable {
      Ui.run(RecordEditorTest.class, "transform$");
   }

   public static void transform$() throws Exception {
      File dir = Files.createTempDirectory("recedit").toFile();
      // A fourth record repeats key 00001.
      String path = dataset(dir, "CUSTMAST", "ORIENTATION=INDEXED;RECFM=F;LRECL=20;RECMAX=20;KEYOFF=0;KEYLEN=5", (CUST + "00001DUPLICATE      ").getBytes());
      RecordEditorView v = view();
      v.openDataset("CUSTMAST", path);
      // The URL comes from pg.url with a localhost default, and the same URL and account read the
      // table back below.
      String url = System.getProperty("pg.url", "jdbc:postgresql://localhost:5432/welbenex");
      // The dialog gets the view's own dcbClass and runtimeLoader fields, so it works with the
      // classes the view loaded.
      TransformDialog dlg = new TransformDialog(new Shell(Display.getDefault()), 0, Ui.field(v, "dcbClass"), Ui.<URLClassLoader> field(v, "runtimeLoader"));
      Ui.when(s -> s.getText().equals("Transform Data"), s -> {
         try {
            // The target is VDB: plus a path in the data set folder, and the catalog check below
            // finds it under the upper-cased name CUSTTBL.
            Ui.<Text> field(dlg, "datalocText").setText("VDB:" + new File(dir, "custtbl").getPath());
            // Registered before connBttn is pressed. It fills the connection dialog's four text
            // fields in order, driver class, URL and then two account fields, and presses OK.
            Ui.when(Ui.titled("VDB/VSQL Connection"), c -> {
               List<Text> texts = Ui.controls(c, Text.class);
               texts.get(0).setText("org.postgresql.Driver");
               texts.get(1).setText(url);
               texts.get(2).setText("welbenex");
               texts.get(3).setText("welbenex");
               Ui.press(Ui.button(c, "OK"));
            });
            Ui.mouseDown(Ui.field(dlg, "connBttn"));
            Ui.press(Ui.field(dlg, "startBttn"));
            Button exit = Ui.field(dlg, "exitBttn");
            // Waits up to 30 s for Exit to become enabled, which is the sign that the transfer has
            // ended.
            Ui.spin(() -> exit.isEnabled());
            // 4 records are read and 1 is counted as a duplicate, and the table keeps the first
            // record for key 00001.
            assertEquals("4", Ui.<Label> field(dlg, "readLabel").getText());
            assertEquals("1", Ui.<Label> field(dlg, "lblDupslabel").getText());
            Ui.mouseDown(exit);
         } catch (Exception e) {
            // The action is a Consumer and cannot throw checked exceptions, so they are wrapped.
            throw new RuntimeException(e);
         }
      });
      dlg.openDialog(v, "CUSTMAST", path, new Point[1]);
      Properties catalog = new Properties();
      catalog.load(Files.newBufferedReader(new File(dir, ".dcb.properties").toPath()));
      assertTrue(catalog.getProperty("CUSTTBL").contains("PROTOCOL=VDB:"), catalog.toString());
      try (Connection c = DriverManager.getConnection(url, "welbenex", "welbenex");
         ResultSet rs = c.createStatement().executeQuery("SELECT REC_KEY, REC_DATA FROM CUSTTBL ORDER BY REC_KEY")) {
         List<String> rows = new ArrayList<>();
         while (rs.next()) rows.add(rs.getString(1) + "|" + rs.getString(2));
         assertEquals(List.of("00001|00001ALPHA SMITH    ", "00002|00002BRAVO BROWN    ", "00003|00003CHARLIE JONES  "), rows);
      }
   }

   @Test
   void theCommandOpensNothingWhenTheLicenceIsRefused() throws Throwable {
      Ui.run(RecordEditorTest.class, "licence$");
   }

   public static void licence$() throws Exception {
      List<String> seen = new ArrayList<>();
      // Each nested action is registered before the OK press that opens its dialog. It is
      // therefore already polling when that shell appears, and the reappearing login is cancelled.
      Ui.when(Ui.titled("Heirloom License Not Found"), login -> {
         seen.add(login.getText());
         Ui.controls(login, Text.class).get(0).setText("user@example.com");
         Ui.controls(login, Text.class).get(1).setText("secret");
         Ui.when(Ui.titled("Invalid Credentials"), refused -> {
            seen.add(refused.getText());
            Ui.when(Ui.titled("Heirloom License Not Found"), again -> Ui.press(Ui.button(again, "Cancel")));
            Ui.press(Ui.button(refused, "OK"));
         });
         Ui.press(Ui.button(login, "OK"));
      });
      new CobolRecordEditorHandler().execute(Ui.event());
      assertEquals(List.of("Heirloom License Not Found", "Invalid Credentials"), seen);
      // seen shows each dialog answered once, in order, and the last licence check result is 0.
      assertEquals(0, HCILicensing.LastLicenseCheck());
   }
}
