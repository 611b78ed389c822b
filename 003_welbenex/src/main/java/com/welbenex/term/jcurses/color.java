package com.welbenex.term.jcurses;

/**
 * The colour-pair table: COLOR_PAIRS pairs of (foreground, background); pair 0 is white on black.
 */
class color
{
   static final int COLOR_PAIRS = 64;
   private final short[][] pairs = new short[COLOR_PAIRS][2];

   color()
   {
      // Foreground 7; the background stays 0 from the array's default.
      pairs[0][0] = 7;
   }

   int init_pair(short pair, short f, short b)
   {
      // Pair 0 cannot be changed; pairs 1..63 can.
      if (pair < 1 || pair >= COLOR_PAIRS)
         return -1;
      pairs[pair][0] = f;
      pairs[pair][1] = b;
      return 0;
   }

   /** Stores the colours of pair into f and b; returns 0, or -1 for a pair outside the table. */
   int pair_content(short pair, integer f, integer b)
   {
      // Unlike init_pair, pair 0 can be read.
      if (pair < 0 || pair >= COLOR_PAIRS)
         return -1;
      f.value = pairs[pair][0];
      b.value = pairs[pair][1];
      return 0;
   }
}
