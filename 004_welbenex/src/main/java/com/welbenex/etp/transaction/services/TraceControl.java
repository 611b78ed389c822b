/*
 * Validates and dispatches trace control, user trace entry and monitor point commands. Each public
 * command reads its options from the tag list and value array. It checks ranges and lengths,
 * throwing a TransactionException with a code and qualifier on bad input. It then calls a
 * protected overload that does the actual work. The overloads send switch changes and entries to
 * the transaction environment, except monitoring, which throws unless a subclass overrides it.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Trace, user trace entry and monitor point commands.
 */
public class TraceControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TraceControl {

    /**
     * Shares one implementation with enter, so TRACENUM and TRACEID are accepted by either
     * command.
     */
    @Override
    public void enterTracenum(TransactionEnvironment env, TransactionTags tags, Object[] values) {
        enterInternal(env, tags, values);
    }

    @Override
    public void monitor(TransactionEnvironment env, TransactionTags tags, Object[] values) {
        int pos;

        // Without POINT the command does nothing at all, so DATA1, DATA2 and ENTRYNAME are not
        // validated in that case.
        pos = tags.indexOf("POINT");
        if (pos >= 0) {
            int point = ParameterParser.toInt(values[pos]);
            if (point < 0 || point > 255)
                throw new TransactionException(
                        "Invalid POINT, must be between 0 and 255 inclusive.",
                        16,
                        1);

            byte[] data1 = null;
            byte[] data2 = null;

            pos = tags.indexOf("DATA1");
            if (pos >= 0) {
                data1 = ParameterParser.toByteArray(values[pos]);
                // A null conversion result is let through unchanged; only a non-null array of a
                // length other than 4 is rejected.
                if (data1 != null && data1.length != 4)
                    throw new TransactionException("Invalid DATA1, must be four (4) bytes long.",
                            16,
                            3);
            }

            pos = tags.indexOf("DATA2");
            if (pos >= 0) {
                data2 = ParameterParser.toByteArray(values[pos]);
                if (data2 != null && data2.length != 4)
                    throw new TransactionException("Invalid DATA2, must be four (4) bytes long.",
                            16,
                            4);
            }

            // ENTRYNAME defaults to "USER" when the option is absent.
            String entryName = "USER";
            pos = tags.indexOf("ENTRYNAME");
            if (pos >= 0)
                entryName = ParameterParser.toString(values[pos]);

            monitor(env, point, entryName, data1, data2);
        }
    }

    /**
     * The point is already in 0..255 and each data array is null or 4 bytes long. This base
     * version rejects every call with code 132; a subclass can override it to support monitoring.
     */
    protected void monitor(TransactionEnvironment env, int point, String entryName, byte[] data1, byte[] data2) {
        throw new TransactionException("MONITOR is not supported",
                132);
    }

    @Override
    public void trace(TransactionEnvironment env, TransactionTags tags, Object[] values) {
        // Switching is on unless OFF is present. ALL forces all four trace kinds, so "ALL OFF"
        // turns off trace kinds 3, 2, 1 and 0.
        boolean onOff = !tags.contains("OFF");
        boolean system = tags.contains("SYSTEM");
        boolean ei = tags.contains("EI");
        boolean user = tags.contains("USER");
        boolean single = tags.contains("SINGLE");

        if (tags.contains("ALL")) {
            system = true;
            ei = true;
            user = true;
            single = true;
        }

        trace(env, onOff, system, ei, user, single);
    }

    /**
     * Each selected kind maps to a fixed trace number: system 3, EI 2, user 1, single 0. Kinds not
     * selected keep their current state.
     */
    protected void trace(TransactionEnvironment env, boolean onOff, boolean system, boolean ei, boolean user, boolean single) {
        if (system)
            env.setTrace(3, onOff);
        if (ei)
            env.setTrace(2, onOff);
        if (user)
            env.setTrace(1, onOff);
        if (single)
            env.setTrace(0, onOff);
    }

    @Override
    public void enter(TransactionEnvironment env, TransactionTags tags, Object[] values) {
        enterInternal(env, tags, values);
    }

    public void enterInternal(TransactionEnvironment env, TransactionTags tags, Object[] values) {
        int pos, traceNum = 0, fromLen = 0;
        String from = null;

        // TRACENUM is preferred and TRACEID is read only if it is absent. With neither, the trace
        // number is 0, which passes the range check.
        pos = tags.indexOf("TRACENUM");
        if (pos < 0)
            pos = tags.indexOf("TRACEID");
        if (pos >= 0)
            traceNum = ParameterParser.toInt(values[pos]);
        if (traceNum < 0 || traceNum > 199)
            throw new TransactionException("Invalid TRACENUM, must be between 0 and 199 inclusive.",
                    16,
                    1);


        pos = tags.indexOf("FROM");
        if (pos >= 0 && values[pos] != null)
            from = ParameterParser.toString(values[pos]);

        // When FROMLENGTH is not given the length is 8. A FROM of "HELLOWORLD" is then cut to
        // "HELLOWOR".
        fromLen = 8;
        pos = tags.indexOf("FROMLENGTH");
        if (pos >= 0 && values[pos] != null) {
            fromLen = ParameterParser.toInt(values[pos]);
            if (fromLen < 0 || fromLen > 4000)
                throw new TransactionException("Invalid FROM length, must be between 0 and 4000 inclusive.",
                        22,
                        4);
        }

        // Long values are truncated by characters. Short ones are padded with zero bytes using the
        // platform encoding, for example "AB" with length 4 gives "AB" plus two NULs. If the
        // encoded bytes exceed fromLen, only the first fromLen bytes are kept.
        if (from != null && fromLen != from.length()) {
            if (fromLen < from.length()) {
                from = from.substring(0, fromLen);
            } else { // pad
                byte[] bytes = new byte[fromLen];
                byte[] temp = from.getBytes();
                System.arraycopy(temp, 0, bytes, 0, Math.min(temp.length, fromLen));
                from = new String(bytes);
            }
        }

        String resource = null;
        pos = tags.indexOf("RESOURCE");
        if (pos >= 0)
            resource = ParameterParser.toString(values[pos]);

        // User trace must be enabled to use EIP components except for the special case EXCEPTION trace.
        boolean exception = tags.contains("EXCEPTION");
        // The trace number, FROM length and user trace checks all run before the master switch is
        // consulted. Bad input therefore fails even when no entry would be written.
        if (!exception && !env.isTraceUser())
            throw new TransactionException("User trace requested, but user trace not enabled and no EXCEPTION clause.",
                    16,
                    3);

        // With the master switch off, a valid request returns silently and writes nothing.
        if (env.isTraceMaster()) // emit trace event
            enter(env, traceNum, from, resource, exception);
    }

    /**
     * from has already been cut or padded to the requested length, and resource may be null.
     */
    protected void enter(TransactionEnvironment env, int traceNum, String from, String resource, boolean exception) {
        env.trace(traceNum, from, resource, exception);
    }

    @Override
    public void dump(TransactionEnvironment env, TransactionTags tags, Object[] values) {
        super.dump(env, tags, values);
        // The line is added after whatever the superclass writes.
        env.dump(getClass().getName(), "Platform is Trace Capable: true");
    }
}
