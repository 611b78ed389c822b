package com.welbenex.pgm;

/**
 * Does nothing and ends with return code 0.
 */
public class DSNUTILB {

  /**
   * No DD setup or logging happens here; the step only sees 0.
   */
  public static void main(String[] argv) {
    int utilRC = 0;
    System.exit(utilRC);
  }

}
