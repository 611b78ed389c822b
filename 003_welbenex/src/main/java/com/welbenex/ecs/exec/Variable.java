package com.welbenex.ecs.exec;

import com.welbenex.debug.DataWatchPoint;
import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A COBOL data item: itemSize bytes at pointerAddress in pointerMemory (one occurrence when the
 * item has OCCURS maxIndex), placed in a tree of parent, first child and next sibling. This class
 * is the alphanumeric and group item, whose value is its bytes (read as ISO-8859-1, so every byte
 * value passes unchanged); {@link Numeric} and its storage formats keep a cached value that is
 * written back when dirty.
 */
public class Variable implements IDatatype, Cloneable {
	/**
	 * Pads text moved into an item.
	 */
	public static final byte SPACE_BYTE = 0x20;
	/** Stamp counter for one flush pass over subscripted tables. */
	public static long ModifyOnce;
	/** Flag bit of declare: the item has a sign. */
	public static final int SIGNED = 0x4000000;

	/**
	 * valid: the cache holds memory's value; dirty: the cache is newer than memory; alwaysFlush:
	 * each change is written at once.
	 */
	public boolean valid, dirty, alwaysFlush;
	/**
	 * maxIndex 1 means no OCCURS.
	 */
	public int itemSize, maxIndex = 1;
	public Variable parent;
	public Memory pointerMemory;
	public int pointerAddress;
	protected Variable child, sibling;
	protected String name;
	protected int flags;
	private Object guiObject;

	public Variable() {
	}

	/** A literal: its text in a memory of its own. */
	public Variable(String literal) {
		// ISO-8859-1 turns each char 0 to 255 into one byte of the same value.
		this(literal.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** An item over the given bytes. */
	public Variable(byte[] data) {
		pointerMemory = new Memory(data);
		itemSize = data.length;
	}

	/**
	 * Places this item: memory, address, size of one occurrence, name, digits and decimal places
	 * (numeric items), OCCURS count, parent group, initial VALUE and flags ({@link #SIGNED}).
	 */
	public Variable declare(Memory m, int address, int size, String name, Object digits, Object scale,
			Object occurs, Object parent, Object value, int flags) {
		pointerMemory = m;
		pointerAddress = address;
		itemSize = size;
		this.name = name;
		this.flags = flags;
		if (occurs instanceof Number)
			maxIndex = ((Number) occurs).intValue();
		if (parent instanceof Variable) {
			this.parent = (Variable) parent;
			// Children are appended in declaration order, which keeps the tree in storage order.
			if (this.parent.child == null)
				this.parent.child = this;
			else {
				Variable last = this.parent.child;
				while (last.sibling != null)
					last = last.sibling;
				last.sibling = this;
			}
		}
		// Items of a write-through memory are not registered with it.
		alwaysFlush = m.alwaysFlush;
		if (!alwaysFlush)
			m.addNotify(this);
		// VALUE is moved only after memory, address and size are set, since the move writes there.
		completeInitialization(value);
		return this;
	}

	/** Moves the VALUE clause, when there is one. */
	public void completeInitialization(Object value) {
		if (value instanceof Number)
			fromBigDecimal(new BigDecimal(value.toString()));
		else if (value != null)
			move(value.toString());
	}

	boolean overlaps(int addr, int len) {
		// Half-open ranges: an item at 10 of length 5 and a range at 15 of length 3 only touch, so
		// they do not overlap.
		return pointerAddress < addr + len && addr < pointerAddress + length();
	}

	// ---- tree

	public Variable getChild() {
		return child;
	}

	/** The n-th child counted from 1; 0 and 1 both give the first child. */
	public Variable getChild(int n) {
		Variable c = child;
		for (int i = 1; i < n && c != null; i++)
			c = c.sibling;
		return c;
	}

	public Variable getSibling() {
		return sibling;
	}

	public Variable getParent() {
		return parent;
	}

	public int getChildrenCount() {
		int n = 0;
		for (Variable c = child; c != null; c = c.sibling)
			n++;
		return n;
	}

	/** The elementary items under this one, in storage order (this item when it has no children). */
	public List<Variable> getElementaryItems() {
		List<Variable> list = new ArrayList<>();
		addElementary(list);
		return list;
	}

	private void addElementary(List<Variable> list) {
		// A group itself is never listed, only its leaves, depth first.
		if (child == null)
			list.add(this);
		for (Variable c = child; c != null; c = c.sibling)
			c.addElementary(list);
	}

	/**
	 * For an OCCURS item, its occurrences by subscript: element i is occurrence i and element 0 the
	 * item itself. For a group, its children; otherwise null.
	 */
	@Override
	public Object[] getElements() {
		if (maxIndex > 1) {
			// One longer than maxIndex so the array index equals the subscript; each occurrence is
			// a new view registered with memory.
			Variable[] all = new Variable[maxIndex + 1];
			all[0] = this;
			for (int i = 1; i <= maxIndex; i++)
				all[i] = subscript(i);
			return all;
		}
		if (child == null)
			return null;
		Variable[] all = new Variable[getChildrenCount()];
		int i = 0;
		for (Variable c = child; c != null; c = c.sibling)
			all[i++] = c;
		return all;
	}

	public int occurs() {
		return maxIndex;
	}

	public int getMaxIndex() {
		return maxIndex;
	}

	/**
	 * The occurrence named by the subscripts, outermost first, of this item and of its OCCURS
	 * ancestors: a view of the same item at that occurrence's address.
	 */
	public Variable subscript(int... dims) {
		List<Variable> tables = new ArrayList<>();
		// Tables are listed outermost first.
		for (Variable v = this; v != null; v = v.parent)
			if (v.maxIndex > 1)
				tables.add(0, v);
		int addr = pointerAddress;
		for (int k = 0; k < dims.length && k < tables.size(); k++) {
			// Fewer subscripts than tables apply to the innermost ones: with tables A and B and
			// one subscript, it selects in B; surplus subscripts are ignored.
			Variable t = tables.get(tables.size() - Math.min(dims.length, tables.size()) + k);
			if (dims[k] < 1 || dims[k] > t.maxIndex)
				CobolException.runtimeError("Subscript " + dims[k] + " out of range 1.." + t.maxIndex + " for "
						+ getQualifiedCobolName(), null);
			// Example: outer occurrence size 40, inner 8, subscripts (2,3): the address moves by
			// 40 + 16 = 56.
			addr += (dims[k] - 1) * t.itemSize;
		}
		// This item's pending value is written before the clone, so the view reads current bytes.
		flushToMemory();
		Variable v = (Variable) clone();
		v.pointerAddress = addr;
		// The view reads from memory on first use.
		v.valid = false;
		v.dirty = false;
		return v;
	}

	/** Ends the use of an element view: its value is written back and memory no longer tracks it. */
	public void releaseSubscript() {
		flushToMemory();
		// Memory stops tracking this view, which clone registered.
		if (pointerMemory != null)
			pointerMemory.removeNotify(this);
	}

	/** The OCCURS DEPENDING ON table of this item: none is kept here. */
	public Variable findOdo() {
		return null;
	}

	// ---- names

	public String getName() {
		return name;
	}

	public String getHyphenName() {
		return name == null ? null : name.replace('_', '-');
	}

	public String getQualifiedName() {
		return parent == null || parent.name == null ? name : parent.getQualifiedName() + "." + name;
	}

	public String getQualifiedCobolName() {
		return parent == null || parent.name == null ? getHyphenName()
				: getHyphenName() + " OF " + parent.getQualifiedCobolName();
	}

	// ---- storage

	public Memory getMemory() {
		return pointerMemory;
	}

	public int getAddress() {
		return pointerAddress;
	}

	public void setAddress(int address) {
		pointerAddress = address;
		// The cache no longer fits the new address; a pending value is discarded, not written.
		valid = false;
		dirty = false;
	}

	/** SET ADDRESS OF this item TO the pointer. */
	public void setAddress(DataPointer p) {
		setMemoryOld(p.target);
		setAddress(p.targetAddress);
	}

	public void setMemoryOld(Memory m) {
		pointerMemory = m;
		if (m != null && !alwaysFlush)
			m.addNotify(this);
	}

	public int length() {
		return itemSize;
	}

	@Override
	public int getLength() {
		return length();
	}

	@Override
	public int getSize() {
		return length();
	}

	/** Writes a pending value back to memory. */
	public void flushToMemory() {
		// dirty is cleared even when there is no memory to write to.
		if (dirty && pointerMemory != null)
			flushToMemoryNow();
		dirty = false;
	}

	/** Reads the value from memory unless it is cached (or forced, and no value is pending). */
	public void updateFromMemory(boolean force) {
		// A pending value is never overwritten by a read.
		if (pointerMemory == null || dirty)
			return;
		if (force || !valid || alwaysFlush) {
			pointerMemory.flushRange(pointerAddress, length(), this);
			fillFromMemoryNow();
			// Under alwaysFlush valid stays false, so every read goes to memory.
			valid = !alwaysFlush;
		}
	}

	/** The cached value changed: it is written now when unbuffered, else when flushed. */
	public void updateToMemory() {
		dirty = true;
		valid = true;
		if (pointerMemory != null) {
			// Memory learns which bytes this item changed.
			pointerMemory.changed(pointerAddress, length(), this);
			if (alwaysFlush)
				flushToMemory();
		}
	}

	public void setDirtyNoFill() {
		dirty = true;
		valid = true;
	}

	public void flushToMemoryNow() {
	}

	public void fillFromMemoryNow() {
	}

	/** Points this item at new storage (CBL_ALLOC_MEM, CBL_FREE_MEM). */
	public void setPointerToBytes(byte[] data) {
		setMemoryOld(new Memory(data));
		setAddress(0);
	}

	@Override
	public Object clone() {
		try {
			Variable v = (Variable) super.clone();
			// The copy is registered with memory as well; releaseSubscript ends that.
			if (v.pointerMemory != null && !v.alwaysFlush)
				v.pointerMemory.addNotify(v);
			return v;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** The item's bytes, with every pending value over them written back first. */
	public byte[] getBytes() {
		flushToMemory();
		byte[] b = new byte[length()];
		pointerMemory.copy(pointerAddress, b, 0, b.length);
		return b;
	}

	/** Writes len bytes of b from off into the item, padding the rest with spaces. */
	public void writeBytesToMemory(byte[] b, int off, int len) {
		int size = length();
		// Example: size 5 and "AB" give "AB" and three spaces; longer input is cut at 5.
		int n = Math.min(len, size);
		pointerMemory.flushRange(pointerAddress, size, this);
		System.arraycopy(b, off, pointerMemory.memory, pointerAddress, n);
		for (int i = n; i < size; i++)
			pointerMemory.memory[pointerAddress + i] = SPACE_BYTE;
		pointerMemory.changed(pointerAddress, size, this);
		// Memory now holds the value, so the cache is stale and nothing is pending.
		valid = false;
		dirty = false;
	}

	public void move(byte[] b, int off, int len) {
		writeBytesToMemory(b, off, len);
	}

	@Override
	public byte[] toByteArray() {
		return getBytes();
	}

	@Override
	public void toByteArray(byte[] b, int off, int len) {
		byte[] mine = getBytes();
		// At most len bytes are copied; a shorter item leaves the rest of b as it was.
		System.arraycopy(mine, 0, b, off, Math.min(len, mine.length));
	}

	@Override
	public void fromByteArray(byte[] b) {
		writeBytesToMemory(b, 0, b.length);
	}

	@Override
	public void fromByteArray(byte[] b, int off, int len) {
		writeBytesToMemory(b, off, len);
	}

	// ---- values

	@Override
	public String toString() {
		return new String(getBytes(), StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toText() {
		return toString();
	}

	public String toDisplayString() {
		return toString();
	}

	public String toInspectString() {
		return toDisplayString();
	}

	/** MOVE of a text: left-justified, padded with spaces, cut to the item's length. */
	public void move(String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		writeBytesToMemory(b, 0, b.length);
	}

	public void move(int i) {
		fromInt(i);
	}

	public void move(boolean b) {
		fromBoolean(b);
	}

	public void move(Variable v) {
		fromDatatype(v);
	}

	/** The numeric value of the text; 0 when the text holds no number. */
	@Override
	public BigDecimal toBigDecimal() {
		String s = toString().trim();
		try {
			// Blank or non-numeric text gives 0; surrounding spaces are trimmed, so "12 " gives
			// 12.
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	@Override
	public int toInt() {
		// intValue drops the fraction and keeps only the low 32 bits of a larger value.
		return toBigDecimal().intValue();
	}

	@Override
	public short toShort() {
		return (short) toInt();
	}

	@Override
	public long toLong() {
		return toBigDecimal().longValue();
	}

	@Override
	public byte toByte() {
		return (byte) toInt();
	}

	@Override
	public char toChar() {
		String s = toString();
		// An empty item reads as a space.
		return s.isEmpty() ? ' ' : s.charAt(0);
	}

	@Override
	public float toFloat() {
		return toBigDecimal().floatValue();
	}

	@Override
	public double toDouble() {
		return toBigDecimal().doubleValue();
	}

	@Override
	public boolean toBoolean() {
		// Text that is not a number reads as 0, so false.
		return toBigDecimal().signum() != 0;
	}

	@Override
	public IDatatype toDatatype() {
		return this;
	}

	@Override
	public void fromText(String s) {
		move(s);
	}

	@Override
	public void fromBigDecimal(BigDecimal value) {
		// toPlainString avoids exponent form: 1E+3 is moved as "1000".
		move(value.toPlainString());
	}

	@Override
	public void fromInt(int value) {
		fromBigDecimal(BigDecimal.valueOf(value));
	}

	@Override
	public void fromShort(short value) {
		fromInt(value);
	}

	@Override
	public void fromLong(long value) {
		fromBigDecimal(BigDecimal.valueOf(value));
	}

	@Override
	public void fromByte(byte value) {
		fromInt(value);
	}

	@Override
	public void fromChar(char value) {
		move(String.valueOf(value));
	}

	@Override
	public void fromFloat(float value) {
		fromDouble(value);
	}

	@Override
	public void fromDouble(double value) {
		fromBigDecimal(BigDecimal.valueOf(value));
	}

	@Override
	public void fromBoolean(boolean value) {
		fromInt(value ? 1 : 0);
	}

	/** A group or alphanumeric receives the sender's bytes; a numeric item its value. */
	@Override
	public void fromDatatype(IDatatype value) {
		// Numeric is a Variable too, so it is kept out of the byte copy here.
		if (value instanceof Variable && !(value instanceof Numeric))
			fromByteArray(value.toByteArray());
		else if (value instanceof Numeric)
			move(((Numeric) value).toDisplayString());
		else
			fromText(value.toText());
	}

	@Override
	public void fromDataPointer(byte[] pointer) {
		setPointerToBytes(pointer);
	}

	/**
	 * COBOL STRING of one sender into this item, from the pointer's position (counted from 1):
	 * the sender (null: none) up to the delimiter (all of it when the delimiter is null); the pointer is
	 * advanced. Returns false on overflow.
	 */
	public boolean string(String src, Object delimiter, Index pointer) {
		if (src == null)
			src = "";
		if (delimiter != null) {
			// Only the text before the first occurrence of the delimiter is sent.
			int i = src.indexOf(delimiter.toString());
			if (i >= 0)
				src = src.substring(0, i);
		}
		int pos = pointer == null ? 1 : pointer.toInt();
		int size = length();
		// A pointer outside 1 to size writes nothing and reports overflow.
		if (pos < 1 || pos > size)
			return false;
		byte[] b = src.getBytes(StandardCharsets.ISO_8859_1);
		// Example: size 10, pointer 8, "ABCDE": "ABC" fills positions 8 to 10, the pointer becomes
		// 11, and the result is false.
		int n = Math.min(b.length, size - pos + 1);
		flushToMemory();
		pointerMemory.flushRange(pointerAddress, size, this);
		// No padding: bytes after the sent text keep their content.
		System.arraycopy(b, 0, pointerMemory.memory, pointerAddress + pos - 1, n);
		pointerMemory.changed(pointerAddress, size, this);
		valid = false;
		if (pointer != null)
			pointer.setTo(pos + n);
		return n == b.length;
	}

	/** The item's text as a date: yyyyMMdd, optionally followed by HHmmss. */
	public Date getDate() {
		String s = toString().trim();
		// Calendar months count from 0; fewer than 8 characters or non-digits throw.
		Calendar c = new GregorianCalendar(Integer.parseInt(s.substring(0, 4)),
				Integer.parseInt(s.substring(4, 6)) - 1, Integer.parseInt(s.substring(6, 8)));
		// With fewer than 14 characters the time is midnight in the default time zone.
		if (s.length() >= 14) {
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(8, 10)));
			c.set(Calendar.MINUTE, Integer.parseInt(s.substring(10, 12)));
			c.set(Calendar.SECOND, Integer.parseInt(s.substring(12, 14)));
		}
		return c.getTime();
	}

	public Object getGuiObject() {
		return guiObject;
	}

	public void setGuiObject(Object o) {
		guiObject = o;
	}

	// ---- description of the item, overridden by the storage formats

	public String getClassName() {
		return getClass().getName();
	}

	public String getUsage() {
		return "Display";
	}

	public int getStorageClass() {
		return 0;
	}

	public int getUsageNumber() {
		return 0;
	}

	@Override
	public int getType() {
		return getBasicType(0);
	}

	/** The type code with the sign flag of the item. */
	public int getBasicType(int type) {
		// The sign sets the lowest bit: type 4 of a signed item gives 5.
		return (flags & SIGNED) != 0 ? type | 1 : type;
	}

	@Override
	public int getDecimalPositions() {
		return 0;
	}

	public int getAcceptSize() {
		return length();
	}

	public boolean isAlphabetic() {
		// Spaces pass, so an empty or all-space item counts as alphabetic.
		for (char c : toString().toCharArray())
			if (c != ' ' && !Character.isLetter(c))
				return false;
		return true;
	}

	public boolean isAlphabeticUpper() {
		for (char c : toString().toCharArray())
			if (c != ' ' && !(c >= 'A' && c <= 'Z'))
				return false;
		return true;
	}

	public boolean isAlphabeticLower() {
		for (char c : toString().toCharArray())
			if (c != ' ' && !(c >= 'a' && c <= 'z'))
				return false;
		return true;
	}

	public boolean isNumeric(ZonedDescription zd) {
		String s = toString();
		// Only the digits 0 to 9 pass; a space, sign or decimal point makes it non-numeric.
		if (s.isEmpty())
			return false;
		for (char c : s.toCharArray())
			if (c < '0' || c > '9')
				return false;
		return true;
	}

	/** The argument type code for a Java method call: 0, bytes. */
	public int getArgumentType() {
		return 0;
	}

	public byte[] getArgument() {
		return getBytes();
	}

	public void setArgument(byte[] data) {
		fromByteArray(data);
	}

	/** The value handed to a Java method (INVOKE): the text. */
	public Object getObjectParameter() {
		return toString();
	}

	// ---- data watchpoints, set by the IDE's debugger

	public boolean isWatched() {
		return DataWatchPoint.isWatched(this);
	}

	/** Watches this item: type 0 breaks on a write, 1 on a change, 2 when it changes to value. */
	public void setWatchpointBreak(int type, String value) {
		DataWatchPoint.watch(this, type, value);
	}

	// ---- calls the IDE's debugger makes by name

	/** The occurrence named by subscripts such as "2" or "1,3". */
	public Variable idx(String subscripts) {
		// "1,3" gives subscripts {1, 3}; a part that is not a number throws NumberFormatException.
		String[] parts = subscripts.split(",");
		int[] dims = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			dims[i] = Integer.parseInt(parts[i].trim());
		return subscript(dims);
	}

	/** The value of the occurrence named by subscripts ("2", "1,3"), or of the part "start:length" of the value. */
	public String getIndexedValue(String subscripts) {
		int colon = subscripts.indexOf(':');
		if (colon < 0)
			return idx(subscripts).toValueString();
		String value = toValueString();
		// start counts from 1 and an empty length runs to the end: on "ABCDEF", "3:2" gives "CD"
		// and "3:" gives "CDEF".
		int start = Integer.parseInt(subscripts.substring(0, colon).trim()) - 1;
		String len = subscripts.substring(colon + 1).trim();
		return value.substring(start, len.isEmpty() ? value.length() : start + Integer.parseInt(len));
	}

	/** MOVE of a value the user typed. */
	public void moveNewValue(String value) {
		move(value);
	}

	public void moveIndexedValue(String subscripts, String value) {
		Variable v = idx(subscripts);
		v.move(value);
		// The value is written back and memory stops tracking the view.
		v.releaseSubscript();
	}

	public boolean isTypeNumeric() {
		return this instanceof Numeric;
	}

	public boolean isArray() {
		return maxIndex > 1;
	}

	public boolean isUsagePointer() {
		return this instanceof DataPointer;
	}

	public String getPointerString() {
		// The address in hexadecimal: 255 shows as [ff].
		return "[" + Integer.toHexString(pointerAddress) + "]";
	}

	public String toValueString() {
		return this instanceof Numeric ? ((Numeric) this).toNumericString() : toDisplayString();
	}
}
