package com.welbenex.term.jcurses;

/**
 * Operating system calls through the native library jniportio; where that library is absent,
 * getenv reads the process environment.
 */
class jniportio
{
   private static boolean loaded;

   static
   {
      try
      {
         // Any failure, a missing library included, is swallowed; loaded stays false and getenv
         // falls back to System.getenv.
         System.loadLibrary("jniportio");
         loaded = true;
      }
      catch (Throwable ex)
      {
      }
   }

   private static native String nativeGetenv(String name);

   static String getenv(String name)
   {
      return loaded ? nativeGetenv(name) : System.getenv(name);
   }
}
