/*
 * Appends journal records to a binary file, each as a 38-byte big-endian header followed by the
 * reference bytes and then the message bytes. getFilename expands the file name each time the
 * stream is opened, which happens lazily on the next write and again on a RESTART service request,
 * so calendar macros can roll output into a new file. Records are made durable by flushing and
 * syncing the stream, which commit, end and any write asked to wait all do. Every call shares the
 * one stream field, and end or abend close it so that the next write reopens it.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BinaryFile extends JournalProtocol
{
  public final static byte USER = 0;
  public final static byte SYSTEM = 1;

  private FileOutputStream out;
  private String filename;

  /* 
   * Used to specify the target file name.  Special characters may be used
   * to expand the name so  that daily files can be generated, instead of a
   * single perpetual file.  The following macro expansions are allowed:
   * 
   * {pvalue}            System property replacement
   * {/}                 File separator (e.g. '/' on UNIX)
   * {\}                 File separator (e.g. '\' on WINDOWS)
   * {{}                 Inhibits macro expansion with literal '{'
   * {}}                 Inhibits macro expansion with literal '}'
   * {CAL:MONTH}         Month of the year (0..11)
   * {CAL:WEEK_OF_YEAR}  Week of the year
   * {CAL:WEEK_OF_MONTH} Week of the month
   * {CAL:DATE}          Date of the month (1..31)
   * {CAL:DAY_OF_MONTH}  Date of the month (1..31)
   * {CAL:DAY_OF_YEAR}   Date of the year (1..366)
   * {CAL:DAY_OF_WEEK}   Day of the week (1..7)
   * {CAL:HOUR_OF_DAY}   Hour of the day (0..23)
   * {CAL:MINUTE}        Minute (0..59)
   *
   * The other java.util.Calendar field names (ERA, YEAR, AM_PM, HOUR, SECOND,
   * ...) are accepted as CAL: specifications too.  Values are not zero filled.
   */
   
  // java.io.File.separator
  // POSIX:      /
  // WINDOWS:    \
  
  public final static String getFilename (String filename)
  {
    // A null template yields null rather than an empty name.
    if (filename == null)
    {
      return null;
    }
    StringBuffer filenameb = new StringBuffer();
    // j0 marks the last consumed '}' (-1 at the start) and j1 the next '{'; text between them is
    // copied literally.
    int j0 = -1;
    int j1 = -1;
    while (true)
    {
      j1 = filename.indexOf('{', j0+1);
      // When no '{' remains, the rest of the template after the last macro is appended and the
      // loop ends.
      if (j1 < 0)
      {
        filenameb.append(filename.substring(j0+1));
      }
      if (j1 < 0)
      {
        break;
      }
      if (j1 > 0)
      {
        filenameb.append(filename.substring(j0+1, j1));
      }
      // Search from j1+2 so that "{}}" yields the symbol "}"
      int j2 = filename.indexOf('}', j1+2);
      // The symbol is the text between the braces, so "{CAL:DATE}" gives "CAL:DATE"; j0 then moves
      // to the closing brace so that scanning resumes after it.
      String symbol = filename.substring(j1+1, j2);
      j0 = j2;
      if ("{".equals(symbol))
      {
        filenameb.append('{');
      }
      else if ("}".equals(symbol))
      {
        filenameb.append('}');
      }
      else if ("/".equals(symbol) || "\\".equals(symbol))
      {
        // Both separator spellings map to the platform separator, so "logs{/}a.bin" becomes
        // "logs/a.bin" on UNIX and "logs\a.bin" on Windows.
        filenameb.append(File.separator);
      }
      else if (symbol.startsWith("CAL:"))
      {
        int cal = -1;
        String ssymbol = symbol.substring(4);
        if ("ERA".equals(ssymbol))
        {
          cal = Calendar.ERA;
        }
        else if ("YEAR".equals(ssymbol))
        {
          cal = Calendar.YEAR;
        }
        else if ("MONTH".equals(ssymbol))
        {
          cal = Calendar.MONTH;
        }
        else if ("WEEK_OF_YEAR".equals(ssymbol))
        {
          cal = Calendar.WEEK_OF_YEAR;
        }
        else if ("WEEK_OF_MONTH".equals(ssymbol))
        {
          cal = Calendar.WEEK_OF_MONTH;
        }
        else if ("DATE".equals(ssymbol))
        {
          cal = Calendar.DATE;
        }
        else if ("DAY_OF_MONTH".equals(ssymbol))
        {
          // DAY_OF_MONTH reads the same calendar field as DATE.
          cal = Calendar.DATE;
        }
        else if ("DAY_OF_YEAR".equals(ssymbol))
        {
          cal = Calendar.DAY_OF_YEAR;
        }
        else if ("DAY_OF_WEEK".equals(ssymbol))
        {
          cal = Calendar.DAY_OF_WEEK;
        }
        else if ("DAY_OF_WEEK_IN_MONTH".equals(ssymbol))
        {
          cal = Calendar.DAY_OF_WEEK_IN_MONTH;
        }
        else if ("AM_PM".equals(ssymbol))
        {
          cal = Calendar.AM_PM;
        }
        else if ("HOUR".equals(ssymbol))
        {
          cal = Calendar.HOUR;
        }
        else if ("HOUR_OF_DAY".equals(ssymbol))
        {
          cal = Calendar.HOUR_OF_DAY;
        }
        else if ("MINUTE".equals(ssymbol))
        {
          cal = Calendar.MINUTE;
        }
        else if ("SECOND".equals(ssymbol))
        {
          cal = Calendar.SECOND;
        }
        else if ("MILLISECOND".equals(ssymbol))
        {
          cal = Calendar.MILLISECOND;
        }
        else if ("ZONE_OFFSET".equals(ssymbol))
        {
          cal = Calendar.ZONE_OFFSET;
        }
        else if ("DST_OFFSET".equals(ssymbol))
        {
          cal = Calendar.DST_OFFSET;
        }
        // An unrecognized CAL: name leaves cal at -1 and expands to nothing. The value comes from
        // a new calendar set to the current moment in the default zone and is not padded, so on
        // the 5th of a month "j{CAL:DATE}.bin" becomes "j5.bin".
        if (cal >= 0)
        {
          filenameb.append(new GregorianCalendar().get(cal));
        }
      }
      else
      {
        // Any other symbol is read as a system property name; an unset property expands to
        // nothing.
        String property = System.getProperty(symbol);
        if (property != null)
        {
          filenameb.append(property);
        }
      }
    }
    return filenameb.toString();
  }

  private void open ()
  {
    // The stream is opened only while none is held, in append mode so that earlier records are
    // kept; an open failure becomes a TransactionException with code 70.
    if (out == null)
    {
      String filename = getFilename(this.filename);
      try
      {
        out = new FileOutputStream(filename, true);
      }
      catch (FileNotFoundException e)
      {
        throw new TransactionException(e, 70);
      }
    }
  }

  private void waitJournal ()
  {
    // There is nothing to flush before the first write or after end or abend. flush passes the
    // written bytes on, and getFD().sync() forces them to the device; either failure raises code
    // 17.
    if (out == null)
    {
      return;
    }
    try { out.flush();              } catch (IOException e) { throw new TransactionException(e, 17); }
    try { out.getFD().sync();       } catch (SyncFailedException e) { throw new TransactionException(e, 17); } catch (IOException e) { throw new TransactionException(e, 17); }
  }

  public void waitJournal (TransactionEnvironment env, int id)
  {
    // The inherited check runs first and throws while no record number has been issued; only then
    // is the file synced.
    super.waitJournal(env, id);
    waitJournal();
  }

  public int writeJournal (TransactionEnvironment env, String typeid, byte[] message, byte[] reference, boolean wait, boolean force)
  {
    open();
    // Normalizes typeid to the two characters stored in header bytes 28 and 29: null or anything
    // longer than two becomes two NUL characters, and a single character gets one NUL pad, so "E"
    // becomes "E\0".
    if (typeid == null)
    {
      typeid = "\0\0";
    }
    else if (typeid.length() == 1)
    {
      typeid = typeid + "\0";
    }
    else if (typeid.length() > 2)
    {
      typeid = "\0\0";
    }
    int i;
    int tasknbr;
    long now;
    byte[] reqid = new byte[38];
    byte[] transactionid = null;
    byte[] terminalid = null;
    try
    {
      // Each task attribute is looked up separately, so one failing lookup only zeroes that
      // attribute; the outer catch clears all three if even getting the facility fails.
      BridgeFacility bridgeFacility = env.getPrincipalFacility();
      try
      {
        tasknbr = bridgeFacility.getCurrentTaskInformation().getTaskNumber();
      }
      catch (Exception e)
      {
        tasknbr = 0;
      }
      try
      {
        transactionid = bridgeFacility.getCurrentTaskInformation().getTransactionId().getBytes();
      }
      catch (Exception e)
      {
        transactionid = null;
      }
      try
      {
        terminalid = bridgeFacility.getCurrentTaskInformation().getTerminalId().getBytes();
      }
      catch (Exception e)
      {
        terminalid = null;
      }
    }
    catch (Throwable e)
    {
      tasknbr = 0;
      transactionid = null;
      terminalid = null;
    }
    now = System.currentTimeMillis();
    
    int packetlength = 0;
    int referencelength = 0;
    if (reference != null)
    {
      referencelength = reference.length;
    }
    int messagelength = 0;
    if (message != null)
    {
      messagelength = message.length;
    }
    // The length includes the header; for a 10-byte reference and a 100-byte message it is 148,
    // stored as 00 00 00 94.
    packetlength = 38 + referencelength + messagelength;

    // Transaction Packet header
    // 00 - 03      4 bytes     Packet length including header and prefix and packet
    // 04 - 07      4 bytes     reserved
    // 08 - 11      4 bytes     taskn
    // 12 - 15      4 bytes     transaction id
    // 16 - 19      4 bytes     terminal id
    // 20 - 27      8 bytes     now
    // 28 - 29      2 bytes     typeid
    // 30 - 33      4 bytes     prefix length
    // 34 - 37      4 bytes     message length
    
    reqid[0] = (byte)((packetlength >> 24) & 0x00ff);
    reqid[1] = (byte)((packetlength >> 16) & 0x00ff);
    reqid[2] = (byte)((packetlength >>  8) & 0x00ff);
    reqid[3] = (byte)((packetlength      ) & 0x00ff);
    reqid[4] = 0;
    reqid[5] = 0;
    reqid[6] = 0;
    reqid[7] = 0;
    try { reqid[8]  = (byte)((tasknbr >> 24) & 0x00ff); reqid[9]  = (byte)((tasknbr >> 16) & 0x00ff); reqid[10] = (byte)((tasknbr >> 8) & 0x00ff); reqid[11] = (byte)((tasknbr) & 0x00ff); } catch (Exception e) {}
    // Only the first four bytes of each id are stored; a null or shorter id stops at the failing
    // index, and the remaining bytes stay zero.
    try { reqid[12] = transactionid[0]; reqid[13] = transactionid[1]; reqid[14] = transactionid[2]; reqid[15] = transactionid[3]; } catch (Exception e) {}
    try { reqid[16] = terminalid[0]; reqid[17] = terminalid[1]; reqid[18] = terminalid[2]; reqid[19] = terminalid[3]; } catch (Exception e) {}
    // The timestamp is milliseconds since the epoch, most significant byte first.
    reqid[20] = (byte)((now >> 56) & 0x000000ff);
    reqid[21] = (byte)((now >> 48) & 0x000000ff);
    reqid[22] = (byte)((now >> 40) & 0x000000ff);
    reqid[23] = (byte)((now >> 32) & 0x000000ff);
    reqid[24] = (byte)((now >> 24) & 0x000000ff);
    reqid[25] = (byte)((now >> 16) & 0x000000ff);
    reqid[26] = (byte)((now >> 8) & 0x000000ff);
    reqid[27] = (byte)((now) & 0x000000ff);
    reqid[28] = typeid.getBytes()[0];
    reqid[29] = typeid.getBytes()[1];
    reqid[30] = (byte)((referencelength >> 24) & 0x0000ff);
    reqid[31] = (byte)((referencelength >> 16) & 0x0000ff);
    reqid[32] = (byte)((referencelength >>  8) & 0x0000ff);
    reqid[33] = (byte)((referencelength) & 0x0000ff);
    reqid[34] = (byte)((messagelength >> 24) & 0x0000ff);
    reqid[35] = (byte)((messagelength >> 16) & 0x0000ff);
    reqid[36] = (byte)((messagelength >>  8) & 0x0000ff);
    reqid[37] = (byte)((messagelength) & 0x0000ff);
    
    try
    {
      // The reference is written before the message, in the same order as their lengths in bytes
      // 30-33 and 34-37, so a reader can split the body using those lengths.
      out.write(reqid);
      if (reference != null)
      {
        out.write(reference);
      }
      if (message != null)
      {
        out.write(message);
      }
    }
    catch (IOException e)
    {
      throw new TransactionException(e, 17);
    }
    // The record number is taken only after the bytes are written, so a failed write uses up no
    // number; wait then flushes and syncs before returning.
    i = ++this.reqid;
    if (wait)
    {
      waitJournal(env, i);
    }
    return i;
  }

  public void setReference (String ref)
  {
    filename = ref;
  }

  public void initialize (TransactionEnvironment env)
  {
  }

  public void service (TransactionEnvironment env, TransactionTags tags, Object[] args)
  {
    // RESTART closes the stream and reopens it, expanding the name again so a date-based file can
    // roll over.
    if (tags.contains("RESTART"))
    {
      restart();
    }
  }

  public void prepare () throws TransactionException
  {
  }

  public void abort () throws TransactionException
  {
  }

  public void commit () throws TransactionException
  {
    // Commit only flushes and syncs; it writes no bytes of its own.
    waitJournal();
  }

  public void rollback () throws TransactionException
  {
  }

  public void end ()
  {
    commit();
    // Closing is skipped if the file was never opened.
    if (out != null) try { out.close(); } catch (IOException e) {}
    out = null;
  }

  private void restart ()
  {
    if (out != null) try { out.close(); } catch (IOException e) {}
    out = null;
    open();
  }

  public void abend ()
  {
    // Since rollback does nothing here, abend closes the stream without the sync that end performs
    // through commit.
    rollback();
    if (out != null) try { out.close(); } catch (IOException e) {}
    out = null;
  }

  public void dump (TransactionEnvironment env, TransactionTags tags, Object[] parameters)
  {
    // Shows the stream object and the unexpanded template, not the expanded file name.
    String serviceName = getClass().getName();
    env.dump(serviceName, "Service Active");
    env.dump(serviceName, "File    : " + out);
    if (filename != null)
    {
      env.dump(serviceName, "Filename: '"+filename+"'");
    }
    else
    {
      env.dump(serviceName, "Filename: null");
    }
    env.dump(serviceName, "ReqId   : " + reqid);
  }
}
