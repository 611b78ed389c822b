package com.welbenex.pgm;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Access method services. Only REPRO is here: it is what IEBGENER and ICEGENER run.
 */
public class IDCAMS {

  /**
   * Copies the input DDs, one after the other, to the output DD. Returns 0, or 12 when a DD cannot
   * be opened or the copy fails.
   */
  public static int repro(UtilsParser.AMSOperation op) {
    // A null default lets an unallocated output DD be detected instead of falling back to stdout.
    PrintStream out = Utils.setupDD(op.outFile, (PrintStream) null);
    if (out == null) {
      Utils.log(false, "HCI252E", op.outFile);
      return 12;
    }
    byte[] buf = new byte[65536];
    for (String dd : op.inFiles) {
      InputStream in = Utils.setupDD(dd, (InputStream) null);
      if (in == null) {
        Utils.log(false, "HCI252E", dd);
        return 12;
      }
      try (InputStream is = in) {
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
      } catch (IOException e) {
        Utils.log(false, "HCI205E", e.getMessage());
        return 12;
      }
    }
    out.flush();
    // PrintStream never throws on a write failure, so checkError is how it is seen.
    return out.checkError() ? 12 : 0;
  }
}
