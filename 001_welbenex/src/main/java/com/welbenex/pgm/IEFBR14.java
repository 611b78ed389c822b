package com.welbenex.pgm;

/**
 * The IEFBR14 PGM program does nothing, and can be used to fake things out when
 * you really don't need to do anything.
 *
 * You can also use it to put a job to sleep, to eat CPU, to write to sysout, to
 * force a RC, etc.
 *
 * The args param can be any number of tokens to the utility
 * pgm IEFBR14 Args...
 * For args you can put any of the following tokens:
 * RC=n           return code to exit with
 * SLEEP=n        number of seconds to sleep
 * LOOP=n         number of busy loop iterations
 * SYSOUT=text    write text to stdout, '+' becomes a space
 * SYSERR=text    write text to stderr
 */
public class IEFBR14 {
    public static void main(String[] argv) {
      int utilRC = 0;
      for (int i = 0; i < argv.length; i++) {
        // Each argument may hold several space-separated tokens. Unknown tokens and bad numbers
        // are ignored, and the last RC= wins.
        String[] tokens = argv[i].split(" ");
        for (String toks : tokens) {
          String[] splits = toks.split("=", 2);
          if (splits.length >= 2 && splits[0].equalsIgnoreCase("RC")) {
            try {
            utilRC = Integer.parseInt(splits[1]);
            } catch (Exception e) {}
          } else if (splits.length >= 2 && splits[0].equalsIgnoreCase("SLEEP")) {
            try {
              int secs = Integer.parseInt(splits[1]);
              // The millisecond value is an int, so above 2147483 seconds it overflows. If the
              // result is negative, sleep throws and the exception is ignored.
              Thread.sleep(secs * 1000);
            } catch (Exception e) {}
          } else if (splits.length >= 2 && splits[0].equalsIgnoreCase("LOOP")) {
            try {
              // This is busy work only. The product reduces to 100/loops, so LOOP=4 leaves d at
              // 25.
              double d = 100.0;
              long loops = Integer.parseInt(splits[1]);
              for (long j = 1; j < loops; j++) {
                d *= j * 1.0;
                d /= (j + 1) * 1.0;
              }
              if (utilRC != 0) {
                d *= utilRC;
              }
            } catch (Exception e) {}
          } else if (splits.length >= 2 && splits[0].equalsIgnoreCase("SYSOUT")) {
            // Tokens are split on spaces, so '+' is the only way to put a space into SYSOUT text.
            // SYSERR text is printed as given.
            System.out.println(splits[1].replace('+', ' '));
          } else if (splits.length >= 2 && splits[0].equalsIgnoreCase("SYSERR")) {
            System.err.println(splits[1]);
          }
        }
      }
      // Both streams are flushed so their text is written before System.exit ends the process.
      System.out.flush();
      System.err.flush();
      System.exit(utilRC);
    }
}
