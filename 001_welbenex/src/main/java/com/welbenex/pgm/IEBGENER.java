/*
 * Copies SYSUT1 to SYSUT2 by passing a one-input REPRO operation to IDCAMS.repro. Control cards
 * and PARM arguments are only echoed with a warning, and the step ends with repro's return code.
 */
package com.welbenex.pgm;

public class IEBGENER {
  /**
   * Length of the platform line separator, for example 1 for "\n" or 2 for "\r\n".
   */
  public static final int NEWLINESIZE = System.getProperty("line.separator").length();
  /**
   * True only when the ebp.streamio system property is exactly "yes".
   */
  public static final boolean FORCESTREAMIO = "yes".equals(System.getProperty("ebp.streamio"));
  public static String name = "IEBGENER";

  private static int repro() {
    UtilsParser.AMSOperation op = new UtilsParser.AMSOperation();
    op.inFiles.add("SYSUT1");
    op.outFile = "SYSUT2";
    op.isRepro = true;

    return(IDCAMS.repro(op));
  }

  public static void main(String argv[]) {
    int utilRC = 0;

    Utils.parseArgs(argv);

    Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
    Utils.SYSIN = Utils.setupDD("SYSIN", System.in);

    Utils.welcome(name);

    Utils.readControlCards();

    if (!Utils.ControlCards.isEmpty()) {
      for (String s : Utils.ControlCards)
        Utils.log(false, "HCI204I", s.trim());
      utilRC = 4;
      Utils.log(false, "HCI210W");
    }

    if (!Utils.UtilArgs.isEmpty()) {
      utilRC = 4;
      Utils.log(false, "HCI206W", Utils.UtilArgs.getFirst());
    }

    if (!Utils.loadUtilProperties(name)) Utils.mergeUtilPropertiesWithSystem();

    Utils.log(false, "HCI208I");

    // Repro's return code replaces the 4 set by the warnings above.
    utilRC = repro();
    Utils.log(false, "HCI209I", utilRC);

    Utils.goodBye(name, utilRC);

    System.exit(utilRC);
  }
}
