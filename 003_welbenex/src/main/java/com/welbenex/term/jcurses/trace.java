/*
 * Builds human-readable trace text for curses values: strings become quoted literals with escapes,
 * cell values are spelled as {char | attributes}, and attribute masks become names joined by '|'.
 * The buffer-based formatters write into a numbered slot from _nc_trace_buf. That method keeps a
 * growable, static, unsynchronised Vector of buffers shared by all callers, so two results held at
 * once must use different bufnum values. _tracechtype2 passes bufnum + 20 to _traceattr2 so that
 * its attribute text lands in a different slot. hexDump is separate and prints raw bytes to
 * standard output.
 */
package com.welbenex.term.jcurses;

import java.util.Vector;

class trace
{

   public static final boolean debugMode = false;

   /**
    * Only _traceattr2 touches this flag here: it clears it while formatting and restores the
    * previous value before returning.
    */
   static boolean _nc_tracing = false;

   public static boolean IGNORE_COLOR_OFF = false;
   
   private static int BUFSIZ = 1024;
   /**
    * Slots indexed by bufnum, created lazily by _nc_trace_buf and dropped when it is called with a
    * negative bufnum.
    */
   private static Vector<struct_list> list = null;
   /**
    * Number of slots in list that _nc_trace_buf has initialised; slot bufnum is ready only when
    * bufnum < have.
    */
   private static int have = 0;;

   // Attribute masks, in the same order as names_name
   private static int[] names_val =
   {
      65536, 131072, 262144, 524288,
      1048576, 2097152, 16777216, 4194304,
      8388608, 65535, 0, 2113929216
   };

   private static String names_name[] =
   {
      "A_STANDOUT", "A_UNDERLINE", "A_REVERSE", "A_BLINK", "A_DIM",
           "A_BOLD", "A_ALTCHARSET", "A_INVIS", "A_PROTECT", "A_CHARTEXT",
           "A_NORMAL", "A_COLOR"
   };

   private static String colors_name[] =
   {
      "COLOR_BLACK", "COLOR_RED", "COLOR_GREEN", "COLOR_YELLOW", "COLOR_BLUE",
      "COLOR_MAGENTA", "COLOR_CYAN", "COLOR_WHITE" };
   
   /**
    * Returns buf as a double-quoted literal with escapes. For example, the characters a and
    * newline become the six characters "a\n", quotes included.
    */
   private static String _nc_visbuf2(int bufnum, String buf)
   {
      char  c = '\0';
      boolean     cleanup = false;
      int i = 0;
      if (buf == null)
      {
    	  return "(null)";
      }

      // The size buf.length()*4+5 covers the widest escape per character (four, as in \377), plus
      // two quotes and a terminating zero.
      string beginning = _nc_trace_buf(bufnum, buf.length() * 4 + 5);
      // p is the write cursor: each write goes to its offset 0 and is followed by inc, while
      // beginning is what gets returned.
      string p = beginning.assignTo();

      p.setCharAt(0, '"');
      p.inc();

      if(beginning.length() > 0)
         beginning.setCharAt(0, '"');
      else
         beginning.append("\"");

      // The first character is read before the loop and each later one at its end. cleanup turns
      // true once idx reaches the end, so an empty buf yields just two quotes and the terminator.
      int idx = 0;
      if (buf.length() - idx > 0)
      {
    	  c = buf.charAt(idx);
    	  idx++;
      }
      else
      {
    	  cleanup = true;
      }
      while (!cleanup)
      {
         // The quote is tested first so it is escaped rather than copied by the printable branch;
         // printable 7-bit characters and space are copied as they are.
         if (c == '"')
         {
            p.setCharAt(0, '\\');
            p.inc();
            p.setCharAt(0, '"');
            p.inc();
         }
         else if (curses.is7bits(c) && (curses.isgraph(c) || c == ' '))
         {
            p.setCharAt(0, c);
            p.inc();
         }
         else if (c == '\n')
         {
            p.setCharAt(0, '\\');
            p.inc();
            p.setCharAt(0, 'n');
            p.inc();
         }
         else if (c == '\r')
         {
            p.setCharAt(0, '\\');
            p.inc();
            p.setCharAt(0, 'r');
            p.inc();
         }
         else if (c == '\b')
         {
            p.setCharAt(0, '\\');
            p.inc();
            p.setCharAt(0, 'b');
            p.inc();
         }
         else if (c == 27)
         {
            p.setCharAt(0, '\\');
            p.inc();
            p.setCharAt(0, 'e');
            p.inc();
         }
         else if (curses.is7bits(c) && curses.iscntrl(c))
         {
            p.setCharAt(0, '\\');
            p.inc();
            p.setCharAt(0, '^');
            p.inc();
            // Other 7-bit controls use caret form: c + '@' maps 1 to 'A', giving \^A.
            p.setCharAt(0, (char) (c + '@'));
            p.inc();
         }
         else
         {
            // Everything else is printed as a backslash and the octal of its low eight bits, e.g.
            // char 200 gives \310; higher bits are dropped by the mask.
            String value = Integer.toOctalString((int) c & 0xFF);
            p.replace(0, "\\" + value);
            p.inc(1 + value.length());
         }
         if (buf.length() - idx > 0)
         {
       	  c = buf.charAt(idx);
       	  idx++;
         }
         else
         {
       	  cleanup = true;
         }
      }
      p.setCharAt(0, '"');
      p.inc();
      // A zero char closes the text, as the size estimate allowed for.
      p.setCharAt(0, (char) 0);
      p.inc();
      
      return beginning.toString();
   }

   static String _nc_visbuf(String buf)
   {
      return _nc_visbuf2(0, buf);
   }

   /**
    * Returns a fresh buffer for slot bufnum; a negative bufnum releases the whole pool and returns
    * null. When bufnum is past the ready slots, the pool grows to (bufnum + 1) * 2 entries. For
    * example, bufnum 3 on an empty pool creates slots 0 to 7 and sets have to 8.
    */
   static string _nc_trace_buf(int bufnum, int size)
   {
      if (bufnum < 0)
      {
         if (have != 0)
         {
            list = null;
            have = 0;
         }
         return null;
      }

      if (bufnum + 1 > have)
      {
         int basenum  = (bufnum + 1) * 2;

         if(list == null)
         {
            list = new Vector<struct_list>();
            for(int i=0; i<basenum; i++)
            {
               list.addElement(new struct_list());
            }
         }
         else
         {
            for (int i=list.size(); i<basenum; i++)
            {
               list.addElement(new struct_list());
            }
         }

         while (basenum > have)
         {
            list.elementAt(have++).text = null;
         }
      }

      // A slot with no text takes size as given. Otherwise its size only grows, so a request of 10
      // after one of 1024 still gets 1024.
      if(list.elementAt(bufnum).text == null)
      {
         list.elementAt(bufnum).size = size;
      }
      else if ( size > list.elementAt(bufnum).size)
      {
    	  list.elementAt(bufnum).size = size;
      }

      // Each call replaces the slot's buffer, so a string returned earlier for the same bufnum is
      // no longer that slot's current one.
      list.elementAt(bufnum).text = new string(list.elementAt(bufnum).size);
      return list.elementAt(bufnum).text;
   }
   
   /*
    * Dumps out input in a byte dump
    * format as a debugging aid.
    */
   static void hexDump(byte[] buf, int start, int len)
   {
      System.out.println("\nTrace Hex Dump:");
      // Bytes are printed as unpadded hex. "| " precedes each even index and a line break follows
      // each index with i % 16 == 15, so grouping depends on the absolute index, not on start.
      // Indices up to start + len - 1 must lie within the array.
      for(int i=start; i<start + len; i++)
      {
         if ((i % 2) == 0)
         {
            System.out.print("| ");
         }
         if ((i % 16) != 15)
         {
            System.out.print(Integer.toHexString(buf[i] & 0xFF) + " ");
         }
         else
         {
            System.out.println(Integer.toHexString(buf[i] & 0xFF) + "");
         }
      }
      System.out.println("");
   }

   static void hexDump(String msg, byte[] buf, int start, int len)
   {
      System.out.println("\n" + msg);
      hexDump(buf, start, len);
   }
 
   /**
    * Formats a cell value as {text | attributes}. When the alternate-set bit is on, the text part
    * is named by reverse lookup through the terminal's acs_chars, e.g. ACS_ULCORNER; otherwise
    * _tracechar describes it. Attributes follow only when AttrOf(ch) is nonzero.
    */
   static String _tracechtype2(int bufnum, int ch, caps term, color col)
   {
      String tmp = _nc_trace_buf(bufnum, BUFSIZ).toString();
      String revv = null;
      String fn = null;
      if(tmp.length() > 1)
         fn = "{" + tmp.substring(1);
      else
         fn = "{";
      
      // alternate character set bit
      if ((ch & 0x1000000) != 0)
      {
         String[] names =
         {
            "ACS_ULCORNER", "ACS_LLCORNER", "ACS_URCORNER", "ACS_LRCORNER", "ACS_LTEE",
            "ACS_RTEE", "ACS_BTEE", "ACS_TTEE", "ACS_HLINE", "ACS_VLINE", "ACS_PLUS",
            "ACS_S1", "ACS_S9", "ACS_DIAMOND", "ACS_CKBOARD", "ACS_DEGREE",
            "ACS_PLMINUS", "ACS_BULLET", "ACS_LARROW", "ACS_RARROW", "ACS_DARROW",
            "ACS_UARROW", "ACS_BOARD", "ACS_LANTERN", "ACS_BLOCK", "ACS_S3", "ACS_S7",
            "ACS_LEQUAL", "ACS_GEQUAL", "ACS_PI", "ACS_NEQUAL", "ACS_STERLING", null
         };

         // chars runs parallel to names, index for index; both end with a sentinel (0 and null),
         // and the 0 is what stops the search.
         int chars[] =
         {
            'l', 'm', 'k', 'j', 't', 'u', 'v', 'w', 'q', 'x', 'n', 'o', 's', '`', 'a',
            'f', 'g', '~', ',',  '+', '.', '-', 'h', 'i', '0', 'p', 'r', 'y', 'z',
            '{', '|', '}', 0
         };
         
         int i;
         // we have to attempt reverse lookup
         String look = term.acs_chars;
         // acs_chars is read as pairs of key char then terminal char. The loop has no break, so
         // when several pairs match ch, the last one wins and revv starts at its key.
         for (i=0; i < look.length()-1; i += 2) {
            if (curses.TextOf(look.charAt(i+1))==curses.TextOf(ch)) { 
               /* acs_chars hit */
               revv = look.substring(i);
            }
         }
         
         // If a pair matched but its key is not in chars, neither an ACS name nor the character
         // text is appended, since the plain-text branch below runs only when revv is null.
         if (revv != null)
         {
            ch = curses.TextOf(revv.charAt(0));
            for (i = 0; chars[i] != 0; i++)
            {
               if (chars[i] == ch)
               {
                  fn += (names[i]);
                  ch &= ~0x1000000;
                  break;
               }
            }
         }
      }

      if(revv == null)
         fn += (_tracechar(curses.TextOf(ch)));
      if (curses.AttrOf(ch) != 0)
      {
         fn += (" | ");
         fn += (_traceattr2(bufnum + 20, curses.AttrOf(ch), col));
      }

      fn += ("}");

      return fn;
   }

   static String _tracechtype(int bufnum, caps term, color col)
   {
      return "";
   }

   /**
    * Printable characters, and any with bit 0x80 set, come out as 'A' = 0x41; other characters
    * show only hex, e.g. escape as 0x1b.
    */
   static String _tracechar(char ch)
   {
      String buffer = new String();

      if (!curses.isprint(ch) && ((ch & 0X80) == 0))
      {
         buffer = "0x" + Integer.toHexString(ch);
      }
      else
      {
         buffer = "'" +  ch + "' = 0x" + Integer.toHexString(ch);
      }

      return buffer;
   }

   private static String COLOR_OF(int c)
   {
      // Indices 0 to 7 name the eight basic colors; anything else, such as -1, prints as default.
      return ((c >= 0) && (c <= 7)) ? colors_name[c] : "default";
   }

   /**
    * Builds {NAME|NAME...} with one name for each mask in names_val that shares a bit with atr, in
    * table order. The color-pair mask also adds the pair number and its colors. A_NORMAL, whose
    * mask is 0, never matches in the loop and is added afterwards only when AttrOf(atr) is 0.
    */
   private static String _traceattr2(int bufnum, int atr, color col)
   {
     
      string buf = _nc_trace_buf(bufnum, BUFSIZ);
      string bp = buf.assignTo();
      
      boolean old_tracing = _nc_tracing;
      _nc_tracing = false;
      
      bp.replace(0, "{");
      bp.inc();
      
      for(int i=0; i<names_name.length; i++)
      {
         if((atr & names_val[i]) != 0)
         {
            // A nonzero second character means something already follows the opening brace, so a
            // separator is needed.
            if(buf.charAt(1) != 0)
            {
               bp.append("|");
            }
            bp.append(names_name[i]);
            bp.inc(bp.length());

            // color pair mask
            if(names_val[i] == 2113929216)
            {
               integer f = new integer();
               integer b = new integer();
               short p = (short) curses.PAIR_NUMBER(atr);
               
               // A zero result from pair_content is taken as success and both color names are
               // shown; otherwise only the pair number is.
               if (col.pair_content(p, f, b) == 0)
               {
                  bp.replace(0, "{" + p + " = {" + COLOR_OF(f.value) + ", " + COLOR_OF(b.value) + "}}");
               }
               else
               {
                  bp.replace(0, "{" +p + "}");
               }
            }
         }
      }
      
      if (curses.AttrOf(atr) == 0)
      {
         if (buf.charAt(1) != 0)
         {
            bp.append("|");
         }
         bp.append("A_NORMAL");
      }

      _nc_tracing = old_tracing;

      buf.append("}");
      
      return buf.toString();
   }
   
   static String _traceattr(int atr, color col)
   {
      return "";
   }

   static String _tracemouse(int mouse)
   {
      return "";
   }


   static String _trace_key(int bufnum)
   {
      return "";
   }
}
