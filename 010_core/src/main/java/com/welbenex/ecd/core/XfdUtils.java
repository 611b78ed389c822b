package com.welbenex.ecd.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * SQL from an XFD record description: {@code <dataset name=".." [table=".."]><group name=".."><column name=".."
 * offset=".." length=".." piclen=".." [place=".."] sqltype=".." [usage=".."] [redefines=".."]/>..</group></dataset>}.
 * Every column (redefining ones too) becomes a table column named after the COBOL name with '-' turned into '_'.
 */
public class XfdUtils {

   public enum Database { POSTGRES, MYSQL, MSSQL_SERVER, ORACLE, DB2 }

   // one leaf column of the record: SQL name, sqltype, byte length, digits, decimal places
   static class Col {
      String name, type;
      int length, piclen, place;
   }

   private static Element parse(String xfdPath) throws IOException {
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         // Any XFD that has a DOCTYPE is rejected with a parse error.
         f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         return f.newDocumentBuilder().parse(new File(xfdPath)).getDocumentElement();
      } catch (ParserConfigurationException | SAXException e) {
         // Parser errors reach callers as IOException, prefixed with the path.
         throw new IOException(xfdPath + ": " + e.getMessage(), e);
      }
   }

   private static String sqlName(String cobolName) {
      // " cust-name " becomes "CUST_NAME".
      return cobolName.trim().replace('-', '_').toUpperCase();
   }

   private static int num(Element e, String att) {
      String v = e.getAttribute(att).trim();
      // A missing or blank attribute counts as 0. Text that isn't a number throws
      // NumberFormatException.
      return v.isEmpty() ? 0 : Integer.parseInt(v);
   }

   private static void columns(Element e, Map<String, Col> cols) {
      // Groups are flattened depth-first, so columns keep document order.
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (!(n instanceof Element)) continue;
         Element c = (Element) n;
         if (c.getTagName().equals("group")) columns(c, cols);
         else if (c.getTagName().equals("column")) {
            Col col = new Col();
            String name = sqlName(c.getAttribute("name"));
            col.name = name;
            // Repeated names get a suffix starting at 2: the second CUST_NAME becomes CUST_NAME_2
            // and the third CUST_NAME_3.
            for (int i = 2; cols.containsKey(col.name); i++) col.name = name + "_" + i;
            col.type = c.getAttribute("sqltype").trim().toUpperCase();
            col.length = num(c, "length");
            col.piclen = num(c, "piclen");
            col.place = num(c, "place");
            cols.put(col.name, col);
         }
      }
   }

   private static Map<String, Col> columns(Element root) {
      // Insertion order is record order for the DDL, the view and the column list.
      Map<String, Col> cols = new LinkedHashMap<String, Col>();
      columns(root, cols);
      return cols;
   }

   /** The SQL names of the record's columns, in record order. */
   public static List<String> generateColumnList(String xfdPath) throws IOException {
      return new ArrayList<String>(columns(parse(xfdPath)).keySet());
   }

   // the table: the table attribute, else the first group's name, else the data set's name
   private static String tableName(Element root) {
      // The data set's table attribute wins. Only the first group is consulted, and its own table
      // attribute comes before its name.
      if (!root.getAttribute("table").trim().isEmpty()) return sqlName(root.getAttribute("table"));
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element && ((Element) n).getTagName().equals("group")) {
            Element g = (Element) n;
            return sqlName(g.getAttribute("table").trim().isEmpty() ? g.getAttribute("name") : g.getAttribute("table"));
         }
      }
      return sqlName(root.getAttribute("name"));
   }

   static String sqlType(Database db, Col c, boolean varchar) {
      // A zero or missing length or piclen is clamped to 1, so no type reads CHAR(0) or NUMBER(0).
      int len = Math.max(c.length, 1), digits = Math.max(c.piclen, 1);
      switch (c.type) {
         // A column with no sqltype is treated as character.
         case "":
         case "CHAR":
         case "VARCHAR":
            boolean v = varchar || c.type.equals("VARCHAR");
            return (v ? (db == Database.ORACLE ? "VARCHAR2(" : "VARCHAR(") : "CHAR(") + len + ")";
         case "NUMERIC":
         case "DECIMAL":
            // Precision is never below scale. piclen 7 with place 2 gives NUMERIC(7,2); piclen 3
            // with place 5 gives NUMERIC(5,5).
            return (db == Database.ORACLE ? "NUMBER(" : "NUMERIC(") + Math.max(digits, c.place) + "," + c.place + ")";
         case "SMALLINT":
         case "INTEGER":
         case "BIGINT":
            // On Oracle these types become NUMBER of the picture's digits, so piclen 4 gives
            // NUMBER(4).
            return db == Database.ORACLE ? "NUMBER(" + digits + ")" : c.type;
         case "TIMESTAMP":
            return db == Database.MSSQL_SERVER ? "DATETIME2" : c.type;
         case "BINARY":
            switch (db) {
               case POSTGRES: return "BYTEA";
               case ORACLE: return "RAW(" + len + ")";
               case DB2: return "CHAR(" + len + ") FOR BIT DATA";
               default: return "BINARY(" + len + ")";
            }
         default:
            // Any other sqltype is written as given, upper-cased.
            return c.type;
      }
   }

   /**
   * Writes CREATE TABLE for the record (named table, else after the XFD) with pk as its primary key, and one
   * CREATE INDEX per alternate key column.
   */
   public static void generateDDL(String xfdPath, String ddlPath, Database db, boolean varchar, List<String> pk,
      List<String> altKeys, String table) throws IOException {
      Element root = parse(xfdPath);
      Map<String, Col> cols = columns(root);
      String name = table != null ? sqlName(table) : tableName(root);
      StringBuilder sb = new StringBuilder("CREATE TABLE " + name + " (\n");
      for (Col c : cols.values()) {
         sb.append("  ").append(c.name).append(' ').append(sqlType(db, c, varchar));
         // Key columns are matched by final SQL name, including any _2 suffix.
         if (pk != null && pk.contains(c.name)) sb.append(" NOT NULL");
         sb.append(",\n");
      }
      // With no key, the trailing ",\n" after the last column is cut so no comma is left dangling.
      if (pk != null && !pk.isEmpty()) sb.append("  PRIMARY KEY (").append(String.join(", ", pk)).append(")\n");
      else sb.setLength(sb.length() - 2);
      // The key line already ends in a newline. The cut column list needs one before the closing
      // parenthesis.
      sb.append(pk != null && !pk.isEmpty() ? ");\n" : "\n);\n");
      // Indexes are numbered from 1 (T_ALT1, T_ALT2). Each entry goes between the parentheses as
      // given, so one entry may list several columns.
      for (int i = 0; altKeys != null && i < altKeys.size(); i++)
         sb.append("CREATE INDEX ").append(name).append("_ALT").append(i + 1).append(" ON ").append(name).append(" (")
            .append(altKeys.get(i)).append(");\n");
      write(ddlPath, sb);
   }

   /**
   * Writes CREATE VIEW (materialized where the DBMS has them) named after the XFD's data set with "_V" added, over
   * the XFD's columns of table (else the table the DDL names after the XFD); varchar casts the character columns to VARCHAR
   * (MySQL: its CAST's CHAR(n), which gives a variable-length string).
   */
   public static void generateView(String xfdPath, String sqlPath, Database db, boolean varchar, boolean materialized,
      String table) throws IOException {
      Element root = parse(xfdPath);
      // The view takes the data set's name, not the table's, so data set "cust" gives CUST_V.
      String name = sqlName(root.getAttribute("name"));
      // Other databases get a plain view even when a materialized one is asked for.
      boolean mat = materialized && (db == Database.POSTGRES || db == Database.ORACLE);
      StringBuilder sb = new StringBuilder("CREATE " + (mat ? "MATERIALIZED " : "") + "VIEW " + name + "_V AS SELECT\n");
      for (Col c : columns(root).values()) {
         // Only fixed CHAR columns, or columns with no sqltype, are cast. VARCHAR columns already
         // are variable-length.
         if (varchar && (c.type.isEmpty() || c.type.equals("CHAR")))
            sb.append("  CAST(").append(c.name).append(" AS ")
               .append(db == Database.MYSQL ? "CHAR(" + Math.max(c.length, 1) + ")" : sqlType(db, c, true)).append(") AS ").append(c.name);
         else sb.append("  ").append(c.name);
         sb.append(",\n");
      }
      // Drops the ",\n" after the last column.
      sb.setLength(sb.length() - 2);
      sb.append("\nFROM ").append(table != null ? sqlName(table) : tableName(root)).append(";\n");
      write(sqlPath, sb);
   }

   private static void write(String path, CharSequence sql) throws IOException {
      // An existing file is overwritten; the text is written as UTF-8.
      Files.write(new File(path).toPath(), sql.toString().getBytes(StandardCharsets.UTF_8));
   }
}
