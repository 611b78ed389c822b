package com.welbenex.term.jcurses;

/**
 * Terminal capabilities; acs_chars holds the pairs (line-drawing code, terminal character), here
 * those of the default terminal, vt100.
 */
class caps
{
   /**
    * Each pair maps a line-drawing code to the same character.
    */
   String acs_chars = "``aaffggjjkkllmmnnooppqqrrssttuuvvwwxxyyzz{{||}}~~";
}
