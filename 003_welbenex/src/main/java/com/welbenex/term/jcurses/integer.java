package com.welbenex.term.jcurses;

/** An int passed by reference. */
class integer
{
   /**
    * The called routine stores its result here, as pair_content does for f and b.
    */
   int value;
}
