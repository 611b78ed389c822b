/*
 * Drives the DDL and view SQL generation commands on an XFD file written into a fresh project,
 * filling in their wizards through SWT events. Each test hands a static body to Ui.run. The body
 * first registers a Ui.when action for the wizard shell and then calls the handler. The action
 * fills in and finishes the wizard while execute runs, and the body then reads the generated SQL
 * from the resources folder. Values seen inside the wizard reach the assertions through
 * one-element arrays.
 */
package com.welbenex.ecd.ui.sqlrecordtest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.ui.handlers.GenerateDDLHandler;
import com.welbenex.ecd.ui.handlers.GenerateVDBViewHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the SQL commands on an XFD file of a project, their wizards driven as a user does (under Xvfb)
class GenerateSqlTest {

   /**
    * A record of CUST-ID and BALANCE, a group ADDR holding CITY, and ADDR-US redefining ADDR at
    * the same offset 13 with ZIP. The dashed names come out of the generated SQL with underscores.
    */
   static final String XFD = "<?xml version=\"1.0\"?>\n<dataset name=\"CUSTFILE\">\n<group name=\"CUST-REC\">\n"
      + " <column name=\"CUST-ID\" offset=\"0\" length=\"6\" piclen=\"6\" sqltype=\"CHAR\"/>\n"
      + " <column name=\"BALANCE\" offset=\"6\" length=\"7\" piclen=\"7\" place=\"2\" sqltype=\"NUMERIC\"/>\n"
      + " <group name=\"ADDR\"><column name=\"CITY\" offset=\"13\" length=\"10\" piclen=\"10\" sqltype=\"CHAR\"/></group>\n"
      + " <group name=\"ADDR-US\" redefines=\"ADDR\"><column name=\"ZIP\" offset=\"13\" length=\"5\" piclen=\"5\" sqltype=\"NUMERIC\"/></group>\n"
      + "</group>\n</dataset>\n";

   @BeforeAll
   static void start() throws Exception {
      Ui.start();
   }

   /**
    * A wizard shell carries its WizardDialog as its data, which is also what the Ui.when
    * predicates test.
    */
   static WizardDialog wizard(org.eclipse.swt.widgets.Shell s) {
      return (WizardDialog) s.getData();
   }

   @Test
   void ddlWizardChoosesTheDbmsTableNameAndKey() throws Throwable {
      Ui.run(GenerateSqlTest.class, "ddl$");
   }

   public static void ddl$() throws Exception {
      IProject p = Ui.project("sqlddl", "xfd", "resources");
      IFile xfd = Ui.write(p, "xfd/cust.xml", XFD);
      String[] seen = new String[1];
      // Registered before execute, because the wizard opens inside that call and only the timer
      // can act on it.
      Ui.when(s -> s.getData() instanceof WizardDialog, s -> {
         Table dbms = Ui.controls(s, Table.class).get(0);
         for (TableItem item : dbms.getItems()) {
            // setChecked fires no event, so a Selection event with detail CHECK and the item lets
            // the wizard react as it would to a click.
            if (item.getText().equals("ORACLE")) {
               item.setChecked(true);
               Event e = new Event();
               e.detail = SWT.CHECK;
               e.item = item;
               dbms.notifyListeners(SWT.Selection, e);
            }
         }
         Button keys = Ui.button(s, "Select key columns");
         // setSelection alone notifies nothing, so the listeners are called by press afterwards.
         keys.setSelection(true);
         Ui.press(keys);
         // The table name goes into the first text field of the current page.
         Ui.controls(wizard(s).getCurrentPage().getControl(), Text.class).get(0).setText("CUSTOMERS");
         Ui.press(Ui.button(s, "Next >"));
         List columns = Ui.controls(wizard(s).getCurrentPage().getControl(), List.class).get(0);
         // seen keeps the list order: all four leaf columns, ZIP from the redefining group
         // included.
         seen[0] = String.join(",", columns.getItems());
         columns.setSelection(0);
         // Moves the selected first column to the keys with a MouseDown on the > button.
         Ui.mouseDown(Ui.button(wizard(s).getCurrentPage().getControl(), ">"));
         Ui.press(Ui.button(s, "Finish"));
      });
      new GenerateDDLHandler().execute(Ui.event(xfd));
      assertEquals("CUST_ID,BALANCE,CITY,ZIP", seen[0]);
      String ddl = Files.readString(Path.of(p.getFile("resources/cust_ddl.sql").getLocationURI()));
      // BALANCE, of length 7 with 2 places, becomes NUMBER(7,2), and CUST_ID, chosen as the key,
      // is NOT NULL and the primary key.
      assertTrue(ddl.startsWith("CREATE TABLE CUSTOMERS (\n  CUST_ID CHAR(6) NOT NULL,\n  BALANCE NUMBER(7,2),"), ddl);
      assertTrue(ddl.contains("PRIMARY KEY (CUST_ID)"), ddl);
   }

   @Test
   void ddlKeysKeepTheOrderShownAfterMovingOneUp() throws Throwable {
      Ui.run(GenerateSqlTest.class, "keyOrder$");
   }

   public static void keyOrder$() throws Exception {
      IProject p = Ui.project("sqlkeys", "xfd", "resources");
      IFile xfd = Ui.write(p, "xfd/cust.xml", XFD);
      Ui.when(s -> s.getData() instanceof WizardDialog, s -> {
         Button keys = Ui.button(s, "Select key columns");
         keys.setSelection(true);
         Ui.press(keys);
         Ui.press(Ui.button(s, "Next >"));
         Control page = wizard(s).getCurrentPage().getControl();
         // Moves CUST_ID and BALANCE (rows 0 and 1) to the key list. It then selects BALANCE at
         // index 1 there and moves it up with ^, so the key clause reads BALANCE first.
         Ui.controls(page, List.class).get(0).setSelection(new int[] { 0, 1 });
         Ui.mouseDown(Ui.button(page, ">"));
         Ui.controls(page, List.class).get(1).setSelection(1);
         Ui.mouseDown(Ui.button(page, "^"));
         Ui.press(Ui.button(s, "Finish"));
      });
      new GenerateDDLHandler().execute(Ui.event(xfd));
      String ddl = Files.readString(Path.of(p.getFile("resources/cust_ddl.sql").getLocationURI()));
      assertTrue(ddl.contains("PRIMARY KEY (BALANCE, CUST_ID)"), ddl);
   }

   @Test
   void ddlWizardFollowsTheVarcharBoxAsShown() throws Throwable {
      Ui.run(GenerateSqlTest.class, "varchar$");
   }

   // one handler for both runs, as the command keeps it: the box checked (a Selection event, as mouse and space give)
   // in the first run, left as shown (unchecked) in the second
   public static void varchar$() throws Exception {
      IProject p = Ui.project("sqlvarchar", "xfd", "resources");
      GenerateDDLHandler handler = new GenerateDDLHandler();
      // Each pass writes its own XFD, one.xml and two.xml, because a file is created only once per
      // path; the outputs are one_ddl.sql and two_ddl.sql.
      for (String name : new String[] { "one", "two" }) {
         Ui.when(s -> s.getData() instanceof WizardDialog, s -> {
            Button varchar = Ui.button(s, "Use VARCHAR for CHAR(PIC X)");
            if (name.equals("one")) {
               varchar.setSelection(true);
               Ui.press(varchar);
            }
            Ui.press(Ui.button(s, "Finish"));
         });
         handler.execute(Ui.event(Ui.write(p, "xfd/" + name + ".xml", XFD)));
      }
      // The first run gives VARCHAR(6). The second, with the box left alone, still gives CHAR(6),
      // so the first run's choice does not carry into the next wizard.
      assertTrue(Files.readString(Path.of(p.getFile("resources/one_ddl.sql").getLocationURI())).contains("CUST_ID VARCHAR(6)"));
      assertTrue(Files.readString(Path.of(p.getFile("resources/two_ddl.sql").getLocationURI())).contains("CUST_ID CHAR(6)"));
   }

   @Test
   void viewWizardPreviewsTheViewOfTheCheckedLayout() throws Throwable {
      Ui.run(GenerateSqlTest.class, "view$");
   }

   public static void view$() throws Exception {
      IProject p = Ui.project("sqlview", "xfd", "resources");
      IFile xfd = Ui.write(p, "xfd/cust.xml", XFD);
      String[] tree = new String[1];
      Ui.when(s -> s.getData() instanceof WizardDialog, s -> {
         Button finish = Ui.button(s, "Finish");
         // Finish stays disabled until the view SQL has been generated.
         assertFalse(finish.isEnabled());
         // The layout's children are CUST-ID, BALANCE, ADDR and ADDR-US, so items 2 and 3 are the
         // two groups, and their checked states are recorded.
         TreeItem layout = Ui.controls(s, Tree.class).get(0).getItem(0);
         tree[0] = layout.getText() + ":" + layout.getItem(2).getText() + "=" + layout.getItem(2).getChecked() + ","
            + layout.getItem(3).getText() + "=" + layout.getItem(3).getChecked();
         Ui.mouseDown(Ui.button(s, "Generate View SQL"));
         Ui.press(finish);
      });
      new GenerateVDBViewHandler().execute(Ui.event(xfd));
      assertEquals("CUST-REC:ADDR=true,ADDR-US redefines ADDR=false", tree[0]);
      String sql = Files.readString(Path.of(p.getFile("resources/cust_view.sql").getLocationURI()));
      // Only the columns of checked groups enter the view, CITY but not ZIP. The view is named
      // after the group with underscores and a _V suffix.
      assertEquals("CREATE VIEW CUST_REC_V AS SELECT\n  CUST_ID,\n  BALANCE,\n  CITY\nFROM CUST_REC;", sql.trim());
   }
}
