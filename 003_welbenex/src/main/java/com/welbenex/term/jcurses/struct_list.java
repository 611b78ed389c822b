package com.welbenex.term.jcurses;

/** One scratch buffer of the trace slot table and its size. */
class struct_list
{
   string text;
   int size;
}
