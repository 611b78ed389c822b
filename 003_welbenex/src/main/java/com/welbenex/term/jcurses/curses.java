package com.welbenex.term.jcurses;

/**
 * Character tests and the layout of a character word: the character in the low 16 bits, the video
 * attributes above it, the colour pair in the A_COLOR bits.
 */
class curses
{
   static final int A_CHARTEXT = 0xFFFF;
   /**
    * Everything above the low 16 bits, colour bits included.
    */
   static final int A_ATTRIBUTES = ~A_CHARTEXT;
   /**
    * Six bits from bit 25 give pairs 0..63, matching COLOR_PAIRS.
    */
   static final int A_COLOR = 0x7E000000;
   static final int PAIR_SHIFT = 25;

   static boolean is7bits(int c)
   {
      return c >= 0 && c < 0x80;
   }

   static boolean isgraph(int c)
   {
      return c > ' ' && c < 0x7F;
   }

   static boolean iscntrl(int c)
   {
      return (c >= 0 && c < ' ') || c == 0x7F;
   }

   static boolean isprint(int c)
   {
      return c >= ' ' && c < 0x7F;
   }

   static char TextOf(int ch)
   {
      return (char) (ch & A_CHARTEXT);
   }

   static int AttrOf(int ch)
   {
      return ch & A_ATTRIBUTES;
   }

   static int PAIR_NUMBER(int attr)
   {
      // For example, attr 0x06000000 gives pair 3.
      return (attr & A_COLOR) >>> PAIR_SHIFT;
   }
}
