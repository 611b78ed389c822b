/*
 * Supplies environment settings and small helpers for the terminal code. When the class loads,
 * setup_env fills env from the first jcurses.properties file it can open. getenv answers a name
 * from a system property first, then that table, then a native lookup whose non-null hits are
 * cached in the table, and finally fixed defaults for TERMINFO, TERM, COLUMNS, LINES and TTY. A
 * native lookup that throws disables further native calls for as long as the class is loaded. The
 * other helpers parse integers, replace one character in a string and run an external command.
 */
package com.welbenex.term.jcurses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class util
{
   /**
    * Used to turn on and off debugging status.
    */
   public static final boolean debugMode = false;


   private static final String propertyFile = "jcurses.properties";
   /**
    * Set once a native lookup throws; it is never cleared.
    */
   private static boolean nativeGetenvDisabled = false;
   /**
    * Must be created before the static block below runs, since setup_env writes into it; static
    * field initialisers and static blocks run in text order.
    */
   private static Hashtable<String, String> env = new Hashtable<String, String>();

   static
   {
      setup_env();
   }


   /**
    * Request the value of the named system property.
    *
    * @param propertyName The name of the property that you are
    *    interested in.
    * @return The String value of the named property.
    * @see java.lang.System#getProperty(String propertyName)
    */
   public static String getSystemProperty(String propertyName)
   {
      return System.getProperty(propertyName);
   }

   /**
    * Request the value of the named environment variable.
    *
    * @param name The name of the environment variable for
    *    which the value is desired.
    * @return The String value of the environment variable.
    */
   public static String getenv(String name)
   {
      return getenv(name, true);
   }
   
   /**
    * With native_lookup false the native call is skipped and the defaults apply directly.
    */
   public static String getenv(String name, boolean native_lookup)
   {
      // First look for a system property
      String result = getSystemProperty( name );

      if (result != null)
      {
         return result;
      }
      else
      {
         String value = env.get(name);
         if(value != null)
         {
            return value;
         }
         else
         {
           if (native_lookup && !nativeGetenvDisabled)
           {
              try
              {
                 // Once the native call returns without throwing, its result is returned even when
                 // null. The defaults below apply only when native lookup is skipped or has just
                 // failed.
                 value = jniportio.getenv(name);

                 if(value != null)
                 {
                    env.put(name, value);
                 }
                 return value;
              }
              catch(Throwable ex)
              {
                 // Any Throwable, including an error from a missing native library, disables
                 // native lookup and falls through to the defaults.
                 nativeGetenvDisabled = true;
              }
           }
           if ("TERMINFO".equals(name))
           {
              // The first of three usual terminfo directories that exists is returned; if none
              // exists the method ends with null.
              String fname = File.separator+"usr"+File.separator+"lib"+File.separator+"terminfo";
              
              File file = new File(fname);
              if (file.exists()) {
                return fname;
              }
              fname = File.separator+"usr"+File.separator+"share"+File.separator+"terminfo";
              file = new File(fname);
              if (file.exists()) {
                return fname;
              }
              fname = File.separator+"usr"+File.separator+"share"+File.separator+"lib"+File.separator+"terminfo";
              file = new File(fname);
              if (file.exists()) {
                return fname;
              }
           } 
           else if ("TERM".equals(name)) 
           {
              return "vt100";
           }
           else if ("COLUMNS".equals(name)) 
           {
              return "80";
           }
           else if ("LINES".equals(name)) 
           {
              return "24";
           }
           else if ("TTY".equals(name)) 
           {
              return "/dev/tty";
           }
           else 
           {
              return null;
           }
        }
      }
      
      return null;
   }

   /**
    * Convert character sequence to integer.
    *
    * @param str Input character sequence.
    * @return Integer value of the input sequence, or 0 if it cannot be parsed.
    */
   public static int atoi(String str)
   {
      // Integer.valueOf neither trims nor accepts trailing text, so "42" gives 42 while " 42",
      // "42x" and null all give 0.
      int result = 0;
      try
      {
         Integer i = Integer.valueOf( str );
         result = i.intValue();
      }
      catch(Exception ex)
      {
         result = 0;
      }
      return result;
   }

   /**
    * Get some very basic information from the jcurses property file.  This
    * properties file is designed to be a substitute for the environment
    * variables that are normally used.
    */
   static void setup_env()
   {
      // First check for properties by searching in well defined places.
      String CURDIR = getSystemProperty("user.dir");
      String HMDIR = getSystemProperty("user.home");
      String JAVAENVDIR = getSystemProperty("java.home") + File.separator + "lib";
      
      // The file is looked for in the working directory, then the home directory, then
      // java.home/lib; only the first one that opens is read.
      String propFile = CURDIR + File.separator + propertyFile;
      String hmFile = HMDIR + File.separator + propertyFile;
      String libFile = JAVAENVDIR + File.separator + propertyFile;
      String propFileUsed = propFile;
      BufferedReader reader = null;
      String text = null;
      boolean breakout = false;

      try
      {
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(propFile)));
      }
      catch(Exception ex1)
      {
         try
         {
            propFileUsed = hmFile;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(propFileUsed)));
         }
         catch (Exception ex2)
         {
            try
            {
               propFileUsed = libFile;
               reader = new BufferedReader(new InputStreamReader( new FileInputStream( propFileUsed)));
            }
            catch (Exception ex3)
            {
               // With no file found, a TERM lookup probes the native call. If that disables native
               // lookup, this exception escapes class initialisation; otherwise loading carries on
               // with an empty table. If TERM is a system property, no probe happens and loading
               // continues.
               util.getenv("TERM");

               if(nativeGetenvDisabled)
                  throw new RuntimeException("Unable to access: '" + libFile + "'  (" + ex3 + ")");
               else
                  breakout = true;
            }
         }
      }

      if (breakout == false)
      {
         try
         {
            // A file with no lines gives text null and skips the loop.
            text = reader.readLine();
         }
         catch(Exception e)
         {
            //
            // Normal Java termination character
            //
            if (e instanceof java.io.EOFException)
            {
               breakout = true;
               try
               {
                  reader.close();
               }
               catch(Exception ex3)
               {
               }
            }
               else
                  throw new RuntimeException("Error reading: '" + propFileUsed + "'");
         }
      }

      if (text == null)
      {
         breakout = true;
      }
      
      //
      // Read each line as a name=value pair; lines
      // starting with '#' are comments.
      //
      while (!breakout)
      {
         // Only leading spaces are stripped, not tabs. Name and value split at the first '=' with
         // nothing trimmed, so "a = b" stores name "a " and value " b". Lines without '=' are
         // ignored, and a later line with the same name replaces an earlier one.
         if (text.length() > 0)
         {
            int num = 0;
            while(num < text.length() && text.charAt(num) == ' ')
            {
               num++;
            }

            text = text.substring(num);

            if(text.length() > 0 && text.charAt(0) != '#')
            {
               int pos = text.indexOf("=");
               if(pos >= 0)
               {
                  try
                  {
                     env.put(text.substring(0, pos), text.substring(pos+1));
                  }
                  catch(Exception e)
                  {
                  }
               }
            }
         }

      try
      {
         text = reader.readLine();
      }
      catch(Exception e)
      {
         //
         // Normal Java termination character
         //
         if (e instanceof java.io.EOFException)
         {
            breakout = true;
            try
            {
               reader.close();
            }
            catch(Exception ex3)
            {
            }
            continue;
         }
         else
            throw new RuntimeException("Error reading: '" + propFileUsed + "'");
      }
      
      // readLine gives null at end of file, which ends the loop; the reader is closed below.
      if (text == null)
         breakout = true;
      }

      // reader is null when no file opened; in the EOF path it may already be closed, and closing
      // a BufferedReader again has no effect.
      if (reader != null)
      {
         try
         {
            reader.close();
         }
         catch(Exception ex4)
         {
         }
      }
   }

   /**
    * Puts c at index. For "abc" and 'X', index 1 gives "aXc", index 2 gives "abX" by cutting and
    * appending, and index 3 gives "abcX". Any larger index returns text unchanged, and a negative
    * index throws from substring.
    */
   public static final String replaceChar(String text, char c, int index)
   {
      if(index < text.length()-1)
         return text.substring(0, index) + c + text.substring(index+1);
      
      else if (index <= text.length())
         return text.substring(0, index) + c;
      else
         return text;
   }

   public static int execute(String command)
   {
     return execute(command, true);
   }
   
   /**
    * Runtime.exec splits the command on whitespace and runs it without a shell. The process is
    * handed to an outputCapture daemon thread, so that thread cannot keep the JVM alive.
    */
   public static int execute(String command, boolean capture)
   {
      int result = 0;
      
      try
      {
          Process proc = Runtime.getRuntime().exec(command);

          outputCapture output = new outputCapture(capture);
          output.setDaemon(true);
          output.setProcess(proc);
          output.start();
          
          // The pause after waitFor lets the capture thread run for two more seconds after the
          // process ends, before stopThread is called; interruptions during any wait are ignored.
          try { Thread.sleep(1000);} catch(Exception ex) { }
          try { proc.waitFor(); } catch(Exception ex) { }
          try { Thread.sleep(2000); } catch(Exception ex) { }
          try { output.stopThread(); } catch(Exception ex) { } 
          // If waitFor was interrupted and the process is still running, exitValue throws, and
          // that is rethrown below as a RuntimeException.
          result = proc.exitValue();
      }
      catch(Exception ex)
      {
         throw new RuntimeException("Exception occured: e=" + ex);
      }
      
      return result;
   }
}
