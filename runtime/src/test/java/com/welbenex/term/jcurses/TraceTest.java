package com.welbenex.term.jcurses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TraceTest {
	private static final int A_BOLD = 0x200000, A_UNDERLINE = 0x20000, A_ALTCHARSET = 0x1000000;

	@Test
	void characterWithAttributesAndColourPair() {
		color col = new color();
		col.init_pair((short) 1, (short) 1, (short) 0);
		assertEquals("{'A' = 0x41 | {A_BOLD}}", trace._tracechtype2(0, 'A' | A_BOLD, new caps(), col));
		assertEquals("{'x' = 0x78 | {A_UNDERLINE|A_BOLD|A_COLOR{1 = {COLOR_RED, COLOR_BLACK}}}}",
				trace._tracechtype2(0, 'x' | A_BOLD | A_UNDERLINE | (1 << 25), new caps(), col));
		assertEquals("{0x1}", trace._tracechtype2(1, 1, new caps(), col));
	}

	@Test
	void alternateCharacterSetNamesTheLineDrawingCode() {
		caps term = new caps();
		assertEquals("{ACS_HLINE}", trace._tracechtype2(0, 'q' | A_ALTCHARSET, term, new color()));
		term.acs_chars = "qZ";
		assertEquals("{ACS_HLINE}", trace._tracechtype2(0, 'Z' | A_ALTCHARSET, term, new color()));
		assertEquals("{'Q' = 0x51 | {A_ALTCHARSET}}", trace._tracechtype2(0, 'Q' | A_ALTCHARSET, term, new color()));
	}

	@Test
	void visibleBufferEscapes() {
		assertEquals("\"a\\\"b\\n\\e\\^A\\351 \"", trace._nc_visbuf("a\"b\n\u001b\u0001\u00e9 "));
		assertEquals("(null)", trace._nc_visbuf(null));
	}
}
