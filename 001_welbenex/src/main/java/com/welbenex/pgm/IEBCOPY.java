/*
 * Copies members between partitioned data sets named by DDs, as directed by control cards parsed
 * into copy operations by UtilsParser. PARM arguments add a global mode, REPLACE and LIST=
 * settings. With no cards and a COPY or COPYGRP PARM, it builds an implicit SYSUT1 to SYSUT2
 * operation. Each operation gets its own return code, and the step ends with the highest one.
 */
package com.welbenex.pgm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IEBCOPY {

	/**
	 * Highest return code over all copy operations, or the parse result code.
	 */
	public static int utilRC = 0;

	/**
	 * Returns true when copying failed. It moves one byte per read and leaves both streams open
	 * for the caller to close.
	 */
	private static boolean copy(InputStream sysut1, OutputStream sysut2) {
		boolean failed = false;

		byte[] buf = new byte[1];
		try {
			while (sysut1.read(buf) > 0) {
				sysut2.write(buf);
			}
		} catch (IOException e) {
      failed = true;
		}

		return(failed);
	}

	/**
	 * Closes a stream if it is open. It returns true if closing failed.
	 */
	private static boolean close(Closeable stream) {
		// A null stream is accepted because the caller closes the input even when opening it
		// failed.
		if (stream == null) return false;
		try {
			stream.close();
		} catch (IOException e) {
			return true;
		}
		return false;
	}

	public static void main(String argv[]) {
		Utils.parseArgs(argv);

		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);

    Utils.welcome("IEBCOPY");

    Utils.readControlCards();

    UtilsParser p = UtilsParser.iebcopy(Utils.ControlCards);
    // The precedence is: no parser gives 32, syntax errors give 16, and no copy operations give 8,
    // unless there are no cards and the PARM asks for an implicit COPY or COPYGRP.
    if (p == null) {
      Utils.log(false, "HCI204I", "SEVERE SYNTAX ERROR ON COMMAND LINE");
      utilRC = 32;
    } else if (!p.errors.isEmpty()) {
      Utils.echoControlCards(p.errors);
      utilRC = 16;
    } else if (p.copyOperations.isEmpty() && !(Utils.ControlCards.isEmpty()
        && Utils.UtilArgs.stream().anyMatch(a -> a.equalsIgnoreCase("COPY") || a.equalsIgnoreCase("COPYGRP")))) {
			Utils.log(false, "HCI205E", "NO VALID COMMANDS FOUND");
			utilRC = 8;
    } else {
      utilRC = 0;

      // A later COPY or COPYGRP overrides an earlier one. LIST= only applies while verbose is
      // still unset, so a value from the parser wins and then the first LIST= argument.
      for (String arg : Utils.UtilArgs) {
        if (arg.equalsIgnoreCase("COPY")) {
          p.globalMode = UtilsParser.Modes.COPY;
        } else if (arg.equalsIgnoreCase("COPYGRP")) {
          p.globalMode = UtilsParser.Modes.COPYGRP;
        } else if (arg.equalsIgnoreCase("REPLACE")) {
          p.globalReplace = true;
        } else if (arg.equalsIgnoreCase("LIST=YES") && p.verbose == null) {
          p.verbose = true;
        } else if (arg.equalsIgnoreCase("LIST=NO") && p.verbose == null) {
          p.verbose = false;
        }
      }

      // Listing defaults to on when neither the cards nor the PARM set it.
      if (p.verbose == null) p.verbose = true;
      if (p.verbose) Utils.echoControlCards(null);

      if (Utils.ControlCards.size() == 0 && p.globalMode != null) { // Instead of a CopyOperation, maybe just the global mode and other stuff is given
        UtilsParser.CopyOperation co = p.new CopyOperation();
        co.indds.add("SYSUT1");
        co.outdd = "SYSUT2";
        co.label = "IMPLICIT";
        co.mode = p.globalMode;
        p.copyOperations.add(co);
      }

      utilRC = 0;
      for (UtilsParser.CopyOperation anOperation : p.copyOperations) {
        int utilStepRC = 0;
        int count = 0;

        // An empty member list means every member, and the list is reloaded for each input DD.
        boolean allmembers = anOperation.members.isEmpty();

        Utils.log(false, "HCI213I", anOperation.label);

        // Input defaults to SYSUT1 and output to SYSUT2 when the operation names none.
        if (anOperation.indds.isEmpty()) anOperation.indds.add("SYSUT1");
        if (anOperation.outdd == null) anOperation.outdd = "SYSUT2";

        for (String s1 : anOperation.indds) {
          if (!Utils.isPDS(s1)) {
            Utils.log(false, "HCI212E", s1);
            utilStepRC = 16;
          }
        }

        if (!Utils.isPDS(anOperation.outdd)) {
          Utils.log(false, "HCI212E", anOperation.outdd);
          utilStepRC = 16;
        }

        // An operation with any DD that is not a PDS is skipped, and its 16 is folded into the
        // step code.
        if (utilStepRC > 4) {
          if (utilStepRC > utilRC) utilRC = utilStepRC;
          continue;
        }

        for (String indd : anOperation.indds) {
          if (allmembers)
            anOperation.members = Utils.PDSmembers(indd);
          for (Utils.Member member : anOperation.members) {
            // A member already copied from an earlier input DD has no name left.
            if (member.Name == null) continue;
            // The operation's own list flag overrides the global verbose setting.
            if (anOperation.listMembers != null && anOperation.listMembers || anOperation.listMembers == null && p.verbose)
              Utils.log(false, "HCI219I", member.Name);
            // A member missing from this input DD keeps its name, so a later input DD can supply
            // it; any still left are reported with HCI218W.
            if (!Utils.isPDSmember(indd, member.Name)) continue;
            // Replacing is allowed by global REPLACE, by the member's own flag, or when the input
            // DD is listed in localReplace; otherwise an existing target gives HCI215E and at
            // least 8.
            if (!(p.globalReplace || member.Replace || anOperation.localReplace.contains(indd))
                && Utils.isPDSmember(anOperation.outdd, member.NewName)) {
              Utils.log(false, "HCI215E", member.NewName);
              if (utilStepRC < 8) utilStepRC = 8;
            } else {
              InputStream sysut1 = Utils.setupDDI(indd, member.Name);
              OutputStream sysut2 = Utils.setupDDO(anOperation.outdd, member.NewName);
              if (sysut1 == null) {
                Utils.log(false, "HCI217E", indd, member.Name);
                utilStepRC = 16;
              } else if (sysut2 == null) {
                Utils.log(false, "HCI217E", anOperation.outdd, member.NewName);
                utilStepRC = 16;
              } else if (copy(sysut1, sysut2)) {
                Utils.log(false, "HCI216E", indd, member.Name, anOperation.outdd, member.NewName);
                utilStepRC = 16;
              } else {
                if (anOperation.listMembers != null && anOperation.listMembers || anOperation.listMembers == null && p.verbose)
                  Utils.log(false, "HCI216I", indd, member.Name, anOperation.outdd, member.NewName);
                count++;
              }
              close(sysut1);
              // A failed close of the output gives 16, because written data may be incomplete; an
              // input close failure is ignored.
              if (close(sysut2)) utilStepRC = 16;
            }
            // The name is cleared after any attempt, including conflicts and failures, so it is
            // neither retried nor reported as not found.
            member.Name = null;
          }
        }

        for (Utils.Member member : anOperation.members)
          if (member.Name != null)
            Utils.log(false, "HCI218W", member.Name);

        // The plural suffix is empty only when count is 1.
        Utils.log(false, "HCI214I", anOperation.label, count, count == 1 ? "" : "S", utilStepRC);

        if (utilStepRC > utilRC) utilRC = utilStepRC;
      }
    }

		Utils.goodBye("IEBCOPY", utilRC);

		System.exit(utilRC);
	}

}
