/*
 * Writes a diagnostic dump through the transaction environment: a header, optional DUMPCODE and
 * DUMPID lines, a blank line, an optional FROM buffer, then either the call's tags and parameters
 * or, when COMPLETE is present, a dump call with null tags and parameters. dumpCommand takes the
 * same path as dumpTransaction.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;

public class DumpControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.DumpControl {

    public void dumpCommand(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
        dumpTransaction(env, tags, parameters);
    }

    public void dumpTransaction(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
        int idx = 0;
        env.dump("DUMP (Elastic Transaction Platform)");
        idx = tags.indexOf("DUMPCODE");
        if (idx >= 0) {
            String s = ParameterParser.toString(parameters[idx]);
            env.dump("DUMPCODE: " + s);
        }
        idx = tags.indexOf("DUMPID");
        if (idx >= 0) {
            String s = ParameterParser.toString(parameters[idx]);
            env.dump("DUMPID: " + s);
        }
        env.dump("");
        idx = tags.indexOf("FROM");
        if (idx >= 0) {
            byte[] buf = ParameterParser.toByteArray(parameters[idx]);
            int length = -1;
            // LENGTH takes precedence over FLENGTH when both are present.
            idx = tags.indexOf("LENGTH");
            if (idx < 0) {
                idx = tags.indexOf("FLENGTH");
            }
            if (idx >= 0) {
                length = ParameterParser.toInt(parameters[idx]);
                // The buffer is resized to the requested length: a shorter length truncates it and
                // a longer one pads with zero bytes, so 4 bytes with LENGTH 6 dumps 6 bytes ending
                // in two zeros; a negative length keeps the buffer as it is.
                if ((length >= 0) && (length != buf.length)) {
                    byte[] b = new byte[length];
                    if (length > buf.length) {
                        System.arraycopy(buf, 0, b, 0, buf.length);
                    } else {
                        System.arraycopy(buf, 0, b, 0, length);
                    }
                    buf = b;
                }
            }
            env.dump(buf);
        }
        if (tags.contains("COMPLETE")) {
            env.dump((TransactionTags) null, (Object[]) null);
        } else {
            env.dump(tags, parameters);
        }
    }

    public void performDump(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
    }

}
