package com.welbenex.term.jcurses;

/**
 * A C char pointer: a position in a fixed buffer that other pointers may share. The text runs from
 * the position to the first zero char.
 */
class string
{
   private final char[] buf;
   private int pos;

   string(int size)
   {
      this(new char[size], 0);
   }

   private string(char[] buf, int pos)
   {
      this.buf = buf;
      this.pos = pos;
   }

   /** Another pointer to the same place in the same buffer. */
   string assignTo()
   {
      // Shares buf, so writes through one pointer are seen through the other.
      return new string(buf, pos);
   }

   void inc()
   {
      pos++;
   }

   void inc(int n)
   {
      pos += n;
   }

   char charAt(int i)
   {
      return buf[pos + i];
   }

   void setCharAt(int i, char c)
   {
      buf[pos + i] = c;
   }

   /** Writes s over the buffer from pos + i, without a terminator. */
   void replace(int i, String s)
   {
      // Writing past the buffer's end throws ArrayIndexOutOfBoundsException.
      s.getChars(0, s.length(), buf, pos + i);
   }

   /** strcat: writes s at the end of the text. */
   void append(String s)
   {
      // No zero is written after s. The text then runs on to the next zero in the buffer, or to
      // the buffer's end.
      replace(length(), s);
   }

   /** strlen */
   int length()
   {
      int n = 0;
      // Without a zero char, the text ends at the end of the buffer.
      while (pos + n < buf.length && buf[pos + n] != 0)
         n++;
      return n;
   }

   public String toString()
   {
      return new String(buf, pos, length());
   }
}
