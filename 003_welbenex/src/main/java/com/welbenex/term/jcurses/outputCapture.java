package com.welbenex.term.jcurses;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drains the standard output and error of a child process so it cannot block on a full pipe; with
 * capture on, the output is copied to this process's System.out and System.err.
 */
class outputCapture extends Thread
{
   private final boolean capture;
   private Process process;
   private volatile boolean stop = false;

   outputCapture(boolean capture)
   {
      this.capture = capture;
   }

   void setProcess(Process process)
   {
      this.process = process;
   }

   void stopThread()
   {
      stop = true;
      interrupt();
   }

   public void run()
   {
      byte[] buf = new byte[4096];
      // setProcess must be called before start.
      InputStream out = process.getInputStream();
      InputStream err = process.getErrorStream();
      try
      {
         while (true)
         {
            // stop is read before copying, so after stopThread one more pass drains what is left.
            // The thread ends only on a pass that copies nothing.
            boolean done = stop;
            int n = copy(out, System.out, buf) + copy(err, System.err, buf);
            if (done && n == 0)
               return;
            if (n == 0)
            {
               // Polls every 50 ms when idle; stopThread's interrupt cuts the sleep short.
               try { Thread.sleep(50); } catch (InterruptedException ex) { }
            }
         }
      }
      catch (Exception ex)
      {
      }
   }

   private int copy(InputStream in, OutputStream to, byte[] buf) throws java.io.IOException
   {
      // Reading only what is available never blocks, so both streams and the stop flag keep being
      // checked.
      int avail = Math.min(in.available(), buf.length);
      if (avail <= 0)
         return 0;
      int n = in.read(buf, 0, avail);
      // Without capture, the bytes are read and dropped.
      if (n > 0 && capture)
      {
         to.write(buf, 0, n);
         to.flush();
      }
      return Math.max(n, 0);
   }
}
