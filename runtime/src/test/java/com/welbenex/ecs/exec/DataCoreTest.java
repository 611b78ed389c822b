/*
 * Exercises the runtime's data items as generated code uses them. Each item is declared over a
 * Memory at an offset and length, with name, digits, scale, occurs count, parent, initial value
 * and flags in that order. Values are then moved in and read back as numbers, text or raw bytes.
 * Items can hold a value before writing it to memory, and several tests check when it is written
 * back: on reading a parent, on flushToMemory or finished, and that a later raw write wins.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

/** The data items as generated code declares and uses them. */
class DataCoreTest {

	static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	/** As the sort's field comparator reads a field: the whole array, no picture, no flags. */
	static BigDecimal read(BignumType t, byte[] b) {
		t.declare(new Memory(b), 0, b.length, null, null, null, null, null, null, 0);
		return t.toBigDecimal();
	}

	/** Stores v in a fresh item of the format and returns its bytes. */
	static byte[] store(BignumType t, int size, int digits, int scale, String v) {
		Memory m = new Memory(size);
		t.declare(m, 0, size, "N", digits, scale, null, null, null, Variable.SIGNED);
		t.move(v);
		return t.getBytes();
	}

	@Test
	void zonedFormatsEncodeTheSignInTheirOwnWay() {
		// The sign rides on the last digit. For -10, DisplayP writes p and DisplayH writes } in
		// place of 0, and DisplayH writes C for a positive 3.
		assertArrayEquals("01p".getBytes(), store(new DisplayP(), 3, 3, 0, "-10"));
		assertArrayEquals("01}".getBytes(), store(new DisplayH(), 3, 3, 0, "-10"));
		assertArrayEquals("01C".getBytes(), store(new DisplayH(), 3, 3, 0, "13"));
		// In the host form, the last byte's high nibble is D for minus and C for plus, and its low
		// nibble is the digit.
		assertArrayEquals(bytes(0xf0, 0xf1, 0xd0), store(new DisplayMVS(), 3, 3, 0, "-10"));
		assertArrayEquals(bytes(0xf0, 0xf1, 0xc3), store(new DisplayMVS(), 3, 3, 0, "13"));

		assertEquals(new BigDecimal(-10), read(new DisplayP(), "01p".getBytes()));
		assertEquals(new BigDecimal(-12), read(new DisplayH(), "01K".getBytes()));
		assertEquals(new BigDecimal(19), read(new DisplayH(), "01I".getBytes()));
		assertEquals(new BigDecimal(-12), read(new DisplayH(), bytes(0xf0, 0xf1, 0xd2))); // host bytes
		assertEquals(new BigDecimal(123), read(new DisplayP(), "123".getBytes()));
	}

	@Test
	void packedDecimalHoldsTwoDigitsPerByteAndASignNibble() {
		// -12.5 with 5 digits and scale 2 is the digits 01250, packed two per byte and followed by
		// the sign nibble D.
		assertArrayEquals(bytes(0x01, 0x25, 0x0d), store(new PackedDecimalI(), 3, 5, 2, "-12.5"));
		PackedDecimalP p = new PackedDecimalP();
		// read declares no scale, so these bytes come back as the whole number -1250; on the next
		// line, the sign nibble F reads as plus.
		assertEquals(new BigDecimal("-1250"), read(p, bytes(0x01, 0x25, 0x0d)));
		assertEquals(new BigDecimal("1250"), read(new PackedDecimalI(), bytes(0x01, 0x25, 0x0f)));
		// A single byte holds one digit and the sign, here 7 and B, which is read as minus.
		assertEquals(new BigDecimal("-7"), read(new PackedDecimalI(), bytes(0x7b)));

		// 42 in 3 digits over 2 bytes is 042 followed by the sign nibble.
		Variable u = new PackedDecimal().declare(new Memory(2), 0, 2, "U", 3, 0, null, null, 42, 0);
		assertArrayEquals(bytes(0x04, 0x2f), u.getBytes()); // unsigned: F
		Variable c6 = new PackedDecimal6().declare(new Memory(2), 0, 2, "C6", 4, 0, null, null, 1234, 0);
		assertArrayEquals(bytes(0x12, 0x34), c6.getBytes());
	}

	@Test
	void binaryIsBigEndianAndBinaryRevReversed() {
		// -2 in two bytes is the two's complement ff fe, high byte first, and BinaryRev writes it
		// low byte first.
		assertArrayEquals(bytes(0xff, 0xfe), store(new Binary(), 2, 4, 0, "-2"));
		assertArrayEquals(bytes(0xfe, 0xff), store(new BinaryRev(), 2, 4, 0, "-2"));
		assertEquals(new BigDecimal(65534), read(new Binary(), bytes(0xff, 0xfe))); // unsigned
		// 02 01 read low byte first is 0x0102, which is 258.
		assertEquals(new BigDecimal(258), read(new BinaryRev(), bytes(0x02, 0x01)));

		Binary ct = new Binary(); // as the transaction monitor's exit declares it
		ct.declare(new UnbufferedMemory(4), 0, 4, "CT", 9, null, null, null, null, 71303168);
		ct.fromInt(-70000);
		assertEquals(-70000, ct.toInt());
		// -70000 is 0xfffeee90 in four-byte two's complement, and with UnbufferedMemory it is
		// already in the memory array.
		assertArrayEquals(bytes(0xff, 0xfe, 0xee, 0x90), ct.getMemory().memory);
	}

	@Test
	void moveTruncatesToThePictureAndDropsTheSignOfUnsignedItems() {
		Memory m = new Memory(6);
		Display d = new Display();
		d.declare(m, 0, 6, "D", 6, 2, null, null, null, 0);
		// 6 digits with scale 2 leave 4 integer digits, so 123456.789 keeps 3456.78. The high
		// digits and the third decimal are dropped, and the sign too, since no SIGNED flag is set.
		d.move("-123456.789");
		assertEquals("3456.78", d.toString());
		assertEquals("3456.78", d.toDisplayString());
		assertEquals("345678", new String(d.getBytes()));

		Display s = new Display();
		s.declare(new Memory(4), 0, 4, "S", 4, 0, null, null, null, Variable.SIGNED);
		s.fromInt(-42);
		assertEquals("-0042", s.toDisplayString());
		assertEquals(-42, s.toInt());
		s.move("not a number");
		assertEquals(0, s.toInt());

		Variable x = new Variable().declare(new Memory(5), 0, 5, "X", null, null, null, null, "ABCDEFG", 0);
		assertEquals("ABCDE", x.toString());
		// Alphanumeric values are cut to the item's 5 bytes, or padded with spaces on the right.
		x.move("AB");
		assertEquals("AB   ", x.toString());
	}

	@Test
	void compSClampsToTheShortRange() {
		Memory m = new Memory(2);
		CompS c = new CompS();
		c.declare(m, 0, 2, "C", 4, null, null, null, null, Variable.SIGNED);
		c.fromInt(40000);
		assertEquals(32767, c.toInt());
		c.fromInt(-300);
		c.flushToMemory();
		assertEquals(-300, m.getShort(0));
		c.setArgument(ConvertData.nativeLongToGivenBytes(1234, 2));
		assertEquals(1234, c.toInt());
		assertEquals(2, c.getArgument().length);
	}

	@Test
	void cachedValuesAreWrittenBackBeforeRawReadsAndDroppedByRawWrites() {
		Memory m = new Memory(6);
		Variable group = new Variable().declare(m, 0, 6, "G", null, null, null, null, null, 0);
		Display n = new Display();
		n.declare(m, 0, 3, "N", 3, 0, null, group, null, 0);
		n.fromInt(7);
		assertEquals(0, m.memory[0]); // pending in the item
		assertEquals("007", group.toString().substring(0, 3)); // reading the group writes it back
		n.fromInt(8);
		m.copy(bytes('1', '2', '3'), 0, 0, 3); // a raw write is newer than the pending value
		assertEquals(123, n.toInt());

		Memory u = new UnbufferedMemory(3);
		Display d = new Display();
		d.declare(u, 0, 3, "D", 3, 0, null, null, null, 0);
		// UnbufferedMemory takes each write at once, and a direct change to a byte is seen by the
		// next read, so 009 reads as 9.
		d.fromInt(5);
		assertEquals("005", new String(u.memory));
		u.memory[2] = '9';
		assertEquals(9, d.toInt());

		SpaceClearedMemory sc = new SpaceClearedMemory(4);
		assertEquals("    ", new String(sc.memory));
		sc.pad(0, 2);
		assertEquals(new SpaceClearedMemory(2, 0x130).memory[1], (byte) 0x30);
	}

	@Test
	void itemsOverTheSameBytesReadEachOthersMoves() {
		Memory m = new Memory(7);
		Display price = new Display(); // PRICE PIC S9(5)V99 VALUE -0.50, PRICE-R REDEFINES PRICE
		price.declare(m, 0, 7, "PRICE", 7, 2, null, null, new BigDecimal("-0.50"), Variable.SIGNED);
		Display priceR = new Display();
		priceR.declare(m, 0, 7, "PRICE_R", 7, 2, null, null, null, Variable.SIGNED);
		assertEquals(new BigDecimal("-0.50"), priceR.toBigDecimal());
		price.move("99.95");
		assertEquals(new BigDecimal("99.95"), priceR.toBigDecimal());

		Display amt = new Display(); // LINE-AMT PIC 99V99 OCCURS 3
		amt.declare(new Memory(12), 0, 4, "LINE_AMT", 4, 2, 3, null, null, 0);
		amt.subscript(2).move("2.50");
		assertEquals(new BigDecimal("2.50"), ((Display) amt.subscript(2)).toBigDecimal());
	}

	@Test
	void treeTablesAndString() {
		Memory m = new SpaceClearedMemory(20);
		Variable g = new Variable().declare(m, 0, 20, "G", null, null, null, null, null, 0);
		Variable a = new Variable().declare(m, 0, 2, "A", null, null, null, g, "AA", 0);
		Variable t = new Variable().declare(m, 2, 6, "T", null, null, 3, g, null, 0);
		// A has VALUE AA, and T is a table of three 6-byte rows at offset 2; both are children of
		// G. Child 0 and child 1 both give A.
		assertEquals(2, g.getChildrenCount());
		assertSame(a, g.getChild(1));
		assertSame(a, g.getChild(0));
		assertSame(t, g.getChild(2));
		t.subscript(2).move("second");
		// Element 2 starts at offset 2 + 6 = 8, so the 20 bytes are AA, element 1's six spaces,
		// second, then element 3.
		assertEquals("AA      second      ", g.toString());
		Object[] rows = t.getElements();
		// getElements holds 4 entries for 3 elements, with rows[2] being element 2, so its indexes
		// match the subscripts.
		assertEquals(4, rows.length);
		assertEquals("second", rows[2].toString());
		assertThrows(CobolException.class, () -> t.subscript(4));

		// The pointer counts from 1. xy fills positions 3 and 4 and leaves the pointer at 5, then
		// 12-34 up to its delimiter fills 5 and 6, giving AAxy12 and pointer 7.
		Index p = new Index(20).setTo(3);
		assertTrue(g.string("xy", null, p));
		assertEquals(5, p.toInt());
		assertTrue(g.string("12-34", "-", p));
		assertEquals("AAxy12", g.toString().substring(0, 6));
		// From position 7 only 14 positions remain for 16 characters. The call returns false, and
		// the pointer ends one past the last byte, at 21.
		assertFalse(g.string("0123456789012345", null, p)); // overflow
		assertEquals(21, p.toInt());
	}

	@Test
	void subscriptedTablesKeepTheirElementsAndWriteThemBack() {
		Memory m = new Memory(12);
		Display base = new Display(); // 01 T. 05 ROW OCCURS 2. 10 N PIC 9(3) OCCURS 2.
		base.declare(m, 0, 3, "N", 3, 0, null, null, null, 0);
		// Rows step 6 bytes and elements step 3, so gett(1, 2) lands at offset 3 and gett(2, 1) at
		// offset 6, as the expected memory shows.
		NumericSubscript ns = new NumericSubscript(base, new int[] {2, 2}, new int[] {3, 6});
		ns.gett(2, 1).fromInt(21);
		ns.gett(1, 2).fromInt(12);
		assertEquals(21, ns.gett(2, 1).toInt());
		assertEquals(0, m.memory[6]); // still pending
		// finished writes the held values back. Bytes never written stay zero bytes, hence the
		// replace before comparing.
		ns.finished();
		assertEquals("000012021000", new String(m.memory).replace('\0', '0'));
		assertEquals(12, ns.get(1, 2).toInt());

		Variable x = new Variable().declare(m, 0, 2, "X", null, null, null, null, null, 0);
		// With two bytes per element, get(3) lands at offset 4.
		VariableSubscript vs = new VariableSubscript(x, new int[] {6}, new int[] {2});
		vs.get(3).move("ab");
		assertEquals("ab", new String(m.memory, 4, 2));
	}

	@Test
	void theSharedElementViewWritesItsValueBackBeforeItMoves() {
		Memory m = new Memory(6);
		Display base = new Display(); // N PIC 9(3) OCCURS 2
		base.declare(m, 0, 3, "N", 3, 0, null, null, null, 0);
		NumericSubscript ns = new NumericSubscript(base, new int[] {2}, new int[] {3});
		// Element 1's value must reach memory even though element 2 is set before finished, so the
		// bytes end as 005007.
		ns.get(1).fromInt(5);
		ns.get(2).fromInt(7);
		ns.finished();
		assertEquals("005007", new String(m.memory));
	}
}
