/*
 * Writes an XFD record layout to a temp file and checks the column list XfdUtils derives from it
 * and the error on a malformed file. On live PostgreSQL and MariaDB servers it also checks the
 * generated table DDL and a view over a trimmed layout. Both database tests connect to a running
 * server and fail without one.
 */
package com.welbenex.ecd.core.xfdtest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.core.XfdUtils.Database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// XfdUtils on an XFD with a nested group and a redefines: the column list, and the DDL and the view executed on
// PostgreSQL (-Dpg.url) and MariaDB (-Dmariadb.url), user/password welbenex
class XfdUtilsTest {

   /**
    * CUST-REC has a nested ADDR group and ADDR-US redefining it at the same offset 33, so CITY and
    * ZIP overlap. BALANCE has 7 digits, 2 of them decimal places.
    */
   static final String XFD = "<?xml version=\"1.0\"?>\n<dataset name=\"CUSTFILE\" charset=\"\">\n<group name=\"CUST-REC\">\n"
      + " <column name=\"CUST-ID\" offset=\"0\" length=\"6\" piclen=\"6\" sqltype=\"CHAR\"/>\n"
      + " <column name=\"CUST-NAME\" offset=\"6\" length=\"20\" piclen=\"20\" sqltype=\"CHAR\"/>\n"
      + " <column name=\"BALANCE\" offset=\"26\" length=\"7\" piclen=\"7\" place=\"2\" sqltype=\"NUMERIC\"/>\n"
      + " <group name=\"ADDR\"><column name=\"CITY\" offset=\"33\" length=\"10\" piclen=\"10\" sqltype=\"CHAR\"/></group>\n"
      + " <group name=\"ADDR-US\" redefines=\"ADDR\"><column name=\"ZIP\" offset=\"33\" length=\"5\" piclen=\"5\" sqltype=\"NUMERIC\"/></group>\n"
      + " <column name=\"OPENED\" offset=\"43\" length=\"8\" sqltype=\"DATE\"/>\n</group>\n</dataset>\n";

   @TempDir
   Path dir;

   /**
    * JUnit gives each test its own temp directory, so the XFD is written afresh for each call.
    */
   String xfd() throws IOException {
      Path p = dir.resolve("cust.xml");
      Files.writeString(p, XFD);
      return p.toString();
   }

   @Test
   void columnList() throws Exception {
      // Hyphens become underscores and groups are flattened. CITY and ZIP both appear, in document
      // order, though ZIP's group redefines CITY's.
      assertEquals(List.of("CUST_ID", "CUST_NAME", "BALANCE", "CITY", "ZIP", "OPENED"), XfdUtils.generateColumnList(xfd()));
   }

   @Test
   void malformedXfdIsAnIOException() throws Exception {
      Path p = dir.resolve("bad.xml");
      // The unclosed elements make the XML unparsable.
      Files.writeString(p, "<dataset name=\"X\"><group>");
      assertThrows(IOException.class, () -> XfdUtils.generateColumnList(p.toString()));
   }

   @Test
   void postgres() throws Exception {
      run(Database.POSTGRES, System.getProperty("pg.url", "jdbc:postgresql://localhost:5432/welbenex"));
   }

   @Test
   void mariadb() throws Exception {
      run(Database.MYSQL, System.getProperty("mariadb.url", "jdbc:mariadb://localhost:3306/welbenex"));
   }

   // the DDL (key CUST_ID, index on CUST_NAME, VARCHAR) and a view over the whole record, run on the database
   void run(Database db, String url) throws Exception {
      String ddl = dir.resolve("cust_ddl.sql").toString(), view = dir.resolve("cust_view.sql").toString();
      // CUST_ID is the primary key and CUST_NAME the first alternate index; the last argument
      // names the table.
      XfdUtils.generateDDL(xfd(), ddl, db, true, List.of("CUST_ID"), List.of("CUST_NAME"), "XFD_CUST_" + db);
      String text = Files.readString(Path.of(ddl));
      assertTrue(text.contains("CUST_ID VARCHAR(6) NOT NULL") && text.contains("PRIMARY KEY (CUST_ID)"), text);
      // BALANCE, with length 7 and place 2, gives NUMERIC(7,2). The index name is the table name
      // plus _ALT1.
      assertTrue(text.contains("BALANCE NUMERIC(7,2)") && text.contains("CREATE INDEX XFD_CUST_" + db + "_ALT1"), text);
      // the view's XFD as the DBMS page writes it: a layout of the chosen columns
      Path layout = dir.resolve("layout.xml");
      // Renaming the CITY element to x drops it from the layout, so the view has five columns. The
      // dataset name with _V appended names the view.
      Files.writeString(layout, XFD.replace("CUSTFILE", "XFD_US_" + db).replace("<column name=\"CITY\"", "<x name=\"CITY\""));
      XfdUtils.generateView(layout.toString(), view, db, true, db == Database.POSTGRES, "XFD_CUST_" + db);
      try (Connection c = DriverManager.getConnection(url, System.getProperty("db.user", "welbenex"), System.getProperty("db.password", "welbenex"));
         Statement st = c.createStatement()) {
         // The view is dropped before its table, and both are dropped before creation, so a run
         // starts clean after an earlier one. On PostgreSQL the DROP names a MATERIALIZED view,
         // matching the flag passed to generateView as true only there.
         st.execute("DROP " + (db == Database.POSTGRES ? "MATERIALIZED " : "") + "VIEW IF EXISTS XFD_US_" + db + "_V");
         st.execute("DROP TABLE IF EXISTS XFD_CUST_" + db);
         // The DDL file holds several statements ending in a semicolon and newline, and execute
         // takes them one at a time.
         for (String sql : Files.readString(Path.of(ddl)).split(";\n")) st.execute(sql);
         // Values follow the table's column order: CITY is NULL and ZIP is 90210, both at offset
         // 33 in the record. 12345.67 fits NUMERIC(7,2).
         assertEquals(1, st.executeUpdate("INSERT INTO XFD_CUST_" + db + " VALUES ('C00001', 'ACME', 12345.67, NULL, 90210, DATE '2024-01-31')"));
         // The view script is a single statement, run without its terminator.
         st.execute(Files.readString(Path.of(view)).replace(";\n", ""));
         try (ResultSet rs = st.executeQuery("SELECT * FROM XFD_US_" + db + "_V")) {
            assertTrue(rs.next());
            assertEquals(5, rs.getMetaData().getColumnCount());
            assertEquals("ACME", rs.getString("CUST_NAME"));
            assertEquals(90210, rs.getInt("ZIP"));
         }
      }
   }
}
