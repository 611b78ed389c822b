/*
 * Runs SQL statements read from SYSIN control cards over one JDBC connection built from settings.
 * Each statement ends at a semicolon, and result sets are logged as rows of padded columns. The
 * return code is 8 after an SQL error or a missing connection, and at least 4 when no statement
 * was ended.
 */
package com.welbenex.pgm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DSNTIAD {

  public static int utilRC = 0;

  /**
   * The connection is only opened when this is still null, so one that is already set is reused.
   */
  public static Connection conn = null;

  public static boolean verbose = true;

  /** A setting from DSNTIAD.properties or the system properties, else dflt. */
  private static String setting(String key, String dflt) {
    String value = Utils.getPropertyString(key);
    return value != null ? value : dflt;
  }

  /** Widest padding given to one column. */
  private static final int MAX_COLUMN_WIDTH = 255;

  /** The format for column i, padded to its display size within 1..MAX_COLUMN_WIDTH. */
  private static String columnFormat(ResultSetMetaData md, int i) throws SQLException {
    int size = md.getColumnDisplaySize(i);
    if (size <= 0) return "%s";
    return "%-" + Math.min(size, MAX_COLUMN_WIDTH) + "s";
  }

  public static void main(String[] argv) {

    utilRC = 0;

    Utils.parseArgs(argv);

    Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
    Utils.SYSIN = Utils.setupDD("SYSIN", System.in);

    Utils.welcome("DSNTIAD");

    // The connection comes from the settings dsntiad.url, dsntiad.user and dsntiad.password.
    Utils.loadUtilProperties("DSNTIAD");
    if (conn == null) {
      try {
        conn = DriverManager.getConnection(setting("dsntiad.url", "jdbc:postgresql://localhost:5432/welbenex"),
            setting("dsntiad.user", "welbenex"), setting("dsntiad.password", "welbenex"));
      } catch (SQLException e) {
        // After a failed connect conn stays null, and each statement then logs HCI280E.
        Utils.log(false, "HCI281E", e.getSQLState() + ":" + e.getMessage());
      }
    }

    Utils.readControlCards(false);

    String currentStmt = "";

    int cnt = 0;

    for (String s : Utils.ControlCards) {

      Utils.log(false, "HCI204I", s);

      // Removes an SQL comment from the first "--" to the end of the card before semicolons are
      // searched.
      s = s.replaceFirst("--.*", "");

      // A card may end several statements. Text after the last ';' carries over to the next card,
      // so "SELECT 1; SELECT" runs "SELECT 1" and keeps " SELECT".
      while (true) {
        int idx = s.indexOf(';');

        if (idx < 0) {
          currentStmt += " " + s;
          break;
        }

        if (idx > 0) currentStmt += " " + s.substring(0, idx);

        s = s.substring(idx + 1);

        // cnt counts every ended statement, including skipped CONNECT statements and ones that
        // fail.
        cnt++;

        currentStmt = currentStmt.trim();
        String start = currentStmt.split(" ")[0];

        if (start.equalsIgnoreCase("CONNECT")) {
          currentStmt = "";
          continue;
        }

        try {
          PreparedStatement ps;
          if (conn == null || conn.isClosed()) {
            Utils.log(false, "HCI280E");
            utilRC = 8;
            // This break ends only the scan of the current card; later cards are still read.
            break;
          } else {
            ps = conn.prepareStatement(currentStmt, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);

            // execute() is true when the first result is a result set; the do-while stops at the
            // first later result that is not one.
            if (ps.execute()) {
              do {
                ResultSet rs = ps.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                int maxcols = md.getColumnCount();

                String header = "";

                String format;

                for (int i = 1; i <= maxcols; i++) {
                  // Each column is padded to its display size, so a size of 10 gives "%-10s".
                  // Sizes above MAX_COLUMN_WIDTH are cut to it, and a size of 0 or less gets no padding.
                  format = columnFormat(md, i);
                  header += String.format(format, md.getColumnName(i).toUpperCase());
                }
                Utils.log(false, "HCI284I", header);

                while (rs.next()) {
                  String row = "";
                  for (int i = 1; i <= maxcols; i++) {
                    format = columnFormat(md, i);
                    // A NULL column prints as "null", since getString returns null and %s formats
                    // it that way.
                    row += String.format(format, rs.getString(i));
                  }
                  Utils.log(false, "HCI284I", row);
                }
              } while (ps.getMoreResults());
            }
            ps.close();
            currentStmt = "";
          }
        } catch (SQLException e) {
          Utils.log(false, "HCI281E", e.getSQLState() + ":" + e.getMessage());
          utilRC = 8;
          currentStmt = "";
          break;
        }
      }
    }

    // The warning only raises the code to 4 if it is lower, so an earlier 8 is kept. Cards with no
    // ';' also leave cnt at 0.
    if (Utils.ControlCards.size() == 0 || cnt == 0) {
      Utils.log(false, "HCI282W");
      if (4 > utilRC) utilRC = 4;
    } else {
      Utils.log(false, "HCI283I", cnt);
    }

    Utils.goodBye("DSNTIAD", utilRC);

    System.exit(utilRC);
  }
}
