/*
 * Runs a shell command or program with a command line taken from the arguments, or, when there are
 * none, from the STDPARM DD. An optional STDENV DD supplies KEY=value lines that become the
 * child's environment. The command is handed to Utils.system with the STDIN, STDOUT and STDERR DD
 * names, and its return code becomes the process exit code.
 */
package com.welbenex.pgm;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class BPXBATCH  {
	public static String name = "BPXBATCH";

  /**
   * Returns 16 when there are neither arguments nor STDPARM; otherwise it returns whatever
   * Utils.system returns for the built command.
   */
  private static int shell(String[] args) {

  	String envDD = "STDENV";
  	String parmDD = "STDPARM";
  	String stdinDD = "STDIN";
  	String stdoutDD = "STDOUT";
  	String stderrDD = "STDERR";

  	InputStream envIS = null;
  	InputStream parmIS = null;

    envIS = Utils.setupDD("STDENV", (InputStream)null);
    parmIS = Utils.setupDD("STDPARM", (InputStream)null);

    // Arguments take priority over STDPARM, so STDPARM is only required when no argument is given;
    // HCI207E is logged naming it.
    if ((args == null || args.length == 0) && parmIS == null) {
      Utils.log(false, "HCI207E", "STDPARM");
      return(16);
    }

    /**
     * args as dataset
     * pgm LOAD  SH collector.sh
     *
     * args as command line
     * BPXBATCH PGM CL30I SH collector.sh
     *
     * STDPARM content
     * PGM CL30I SH collector.sh
     */

    String[] cmd = null;
    if (args != null && args.length > 0) {
      // A single argument may hold the whole command line, so it is split on spaces to find the
      // leading keyword.
      if (args.length == 1) {
        // maybe the command line params are all tightly bound together
        String[] precmd = args[0].split(" ");
        // For example "PGM CL30I SH collector.sh" becomes {"CL30I", "SH", "collector.sh"}.
        if ("PGM".equalsIgnoreCase(precmd[0])) {
          cmd = new String[precmd.length - 1];
          for (int i = 1; i < precmd.length; i++) {
            cmd[i-1] = precmd[i];
          }
        } else if ("SH".equalsIgnoreCase(precmd[0])) {
          cmd = new String[3];
          cmd[0] = "sh";
          cmd[1] = "-c";
          // substring(3) drops the "SH " prefix, so "SH ls -l" runs as sh -c "ls -l".
          cmd[2] = args[0].substring(3);
        } else {
          cmd = args;
        }
      } else if ("PGM".equalsIgnoreCase(args[0])) {
        cmd = new String[args.length - 1];
        for (int i = 1; i < args.length; i++) {
          cmd[i-1] = args[i];
        }
      } else if ("SH".equalsIgnoreCase(args[0])) {
          cmd = new String[3];
          cmd[0] = "sh";
          cmd[1] = "-c";
          cmd[2] = "";
          // The words after SH are joined with single spaces into the one script string that -c
          // takes.
          for (int i = 1; i < args.length; i++) {
            cmd[2] += args[i];
            if (i < args.length - 1) cmd[2] += " ";
          }
      } else {
      	cmd = args;
      }
    } else if (parmIS != null) {
    	String buf = "";
    	try {
				int ch;
				// Reading stops at end of stream or at a zero byte, and line breaks become spaces,
				// so a multi-line STDPARM reads as one line.
				while ((ch=parmIS.read()) > 0) {
					if (ch == '\n') ch = ' ';
		      if (ch == '\r') ch = ' ';
		      buf+=(char)ch;
				}
				parmIS.close();
			} catch (IOException e) {
			}
			// Only all-upper or all-lower prefixes are recognised, so "Sh ..." falls through and
			// is split like a program line.
			if (buf.startsWith("SH ") || buf.startsWith("sh ")) {
				cmd = new String[3];
        cmd[0] = "sh";
        cmd[1] = "-c";
        cmd[2] = buf.substring(3);
      } else 	if (buf.startsWith("PGM ") || buf.startsWith("pgm ")) {
				buf = buf.substring(4);
				cmd = buf.split(" ");
			} else {
				cmd = buf.split(" ");
			}
    }

    /**
     * Let's pull in the environment
     */
    Map<String,String> environ = null;
    if (envIS != null) {
    	environ = new HashMap<String,String>();
    	String buf = "";
    	try {
				int ch;
				// At end of stream the loop runs once more if text is buffered, with -1 turned
				// into a newline, so a last line without a newline is still stored.
				while ((ch=envIS.read()) > 0 || (ch < 0 && buf.length() > 0)) {
					if (ch < 0) ch = '\n';
					if (ch == '\r') {
						// strip
					} else if (ch == '\n') {
						// Lines without '=' are dropped. Only the value is trimmed, and a matching
						// pair of outer quotes is removed, so NAME="a b" stores NAME as a b.
						String[] envarr = buf.split("=", 2);
						if (envarr.length == 2) {
							envarr[1] = envarr[1].trim();
							if (envarr[1].length() > 0 && (envarr[1].charAt(0) == '\''|| envarr[1].charAt(0) == '\"')) {
								if (envarr[1].charAt(0) == envarr[1].charAt(envarr[1].length() - 1)) {
									envarr[1] = envarr[1].substring(1, envarr[1].length() - 1);
								}
							}
							environ.put(envarr[0], envarr[1]);
						}
						buf = "";
					} else {
			      buf+=(char)ch;
			    }
				}
				envIS.close();
			} catch (IOException e) {
			}
    }

    // environ stays null when there is no STDENV DD.
    int rc = Utils.system(cmd, "STDIN", "STDOUT", "STDERR", null, environ);
    return(rc);
  }

	public static void main(String argv[]) {
		Utils.parseArgs(argv);

		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", (PrintStream)null);
    Utils.welcome(name);

    int utilRC = shell(argv);

		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}

}
