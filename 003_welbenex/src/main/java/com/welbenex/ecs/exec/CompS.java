package com.welbenex.ecs.exec;

/**
 * This subclass of BignumType implements COBOL COMP-S fields.
 * All of the work is done by the BignumType class, so this mainly has to deal with
 * moving COMP-S data to and from the underlying memory byte array, handling sizes,
 * etc.
 */
public class CompS extends BignumType implements Cloneable, comparableByteArray {

	/**
	 * True only when display.s starts with 'I' in either case. An unset or empty parameter gives
	 * false.
	 */
	private final static boolean displayInternal;
	static {
		// get the format for the display.s global parameter
		String displaytype = RuntimeEnvironment.getGlobalParameter("display.s");
		if (displaytype != null && displaytype.length() > 0) {
			displaytype = displaytype.toUpperCase();
			if (displaytype.charAt(0) == 'I') {
				displayInternal = true;
			} else {
				displayInternal = false;
			}
		} else {
			displayInternal = false;
		}
	}

	/**
	 * The range of a 2-byte signed value, the same as Java short.
	 */
	private final static Bignum LOWEST = new Bignum(-32768);
	private final static Bignum HIGHEST = new Bignum(32767);

	@Override
	public final String getClassName() {
		return "com.welbenex.ecs.exec.CompS";
	}

	@Override
	public final String getUsage() {
		return "CompS";
	}
	
	/**
	 * Overrides the getStorageClass() method in CobolDataStorage.
	 * @return The storage class of this variable
	 */
	@Override
	public int getStorageClass()
	{
		return 4;
	}
	
	@Override
	public final Numeric odoNumeric() {
	  
	  // The ODO item is assumed to have a parent. Example: item size 10 and occurs 3 give 30. A
	  // parent of size 12 grows by 18, and a grandparent with maxIndex 2 then grows by 36.
	  Variable odo = findOdo();
	  if (odo != null) {
		int newSize = odo.itemSize * odo.occurs();
		odo = odo.parent;
		int difference = newSize - odo.itemSize; 
		odo.itemSize = newSize;
        // cascade this change up through the hierarchy
		odo = odo.parent;
		while (odo != null) {
		  difference = difference * odo.maxIndex;
		  odo.itemSize += difference;
		  odo = odo.parent;
        }
	  }
      return this; 
	}

	/**
	 * Constructs an uninitialized COMP-S object.	Some of the member
	 * values used by Composite objects are initialized by the BignumType
	 * class constructor.
	 */
	public CompS() {
		// Two bytes, read and written as a short.
		itemSize = 2;
	}
	
	@Override
	public int getUsageNumber() {
		return 34;
	}
	
	/**
	 * 	Moves this CompS object into memory.
	 */
	@Override
	public final void flushToMemoryNow() {
		try {
			Bignum storeValue = value;
			// The cast keeps the low 16 bits, so 40000 would be stored as -25536. Truncation is
			// done separately.
			long temp = storeValue.longValue();			
			pointerMemory.setShort(pointerAddress, (short)temp);
		} catch (Exception e) {
			CobolException.runtimeError("Error in COMP-S storage of "
					+ getQualifiedCobolName(), e);
		}
	}
	
	/**
	 * 	Fills this CompS object from memory.
	 */
	@Override
	public final void fillFromMemoryNow() {
		try {
		  value = new Bignum(pointerMemory.getShort(pointerAddress));
		  // Clears the cached string so that it is rebuilt from the new value.
		  numericString = null;
		} catch (Exception e) {
			CobolException.runtimeError("Error in COMP-S retrieval of "
					+ getQualifiedCobolName(), e);
		}
	}
	
	/**
	 * 	Returns a string containing the numeric representation of this COMP object.
	 *	This string can be used as an argument for the Bignum constructor
	 */
	@Override
	public final String toNumericString() {
	    // The string is cached only when alwaysFlush is off.
	    if (!dirty)
	        updateFromMemory(false);	    
		if (numericString != null) return numericString;
	    if (alwaysFlush) return value.toString();
	    return numericString = value.toString();
	}
	
	/**
	 *	Returns false, since COMP fields are never alphabetic.
	 *	@return	false
	 */
	@Override
	public final boolean isAlphabetic() {
		return false;
	}

	/**
	 *	Returns false, since COMP fields are never alphabetic.
	 *	@return	false
	 */
	@Override
	public final boolean isAlphabeticUpper() {
		return false;
	}

	/**
	 *	Returns false, since COMP fields are never alphabetic.
	 *	@return	false		
	 */
	@Override
	public final boolean isAlphabeticLower() {
		return false;
	}
	
	/**
	 *	Returns true, since COMP fields are always numeric.
	 *	@return	true
	 */
	@Override
	public boolean isNumeric(ZonedDescription zd) {
		return true;
	}
	
	/**
	 *	Converts this CompS data to a printable string for DISPLAY.  Depending on
	 *	the display.s runtime parameter this is either toString() or the
	 *	inherited display string.
	 *	@return	display representation of the content
	 */
	@Override
	public final String toDisplayString() {
		if (displayInternal) return toString();
		else return super.toDisplayString();
	}

	/**
	 * Returns the display string representation for this data.
	 * @return	display string for the data
	 */
	@Override
	public final String toInspectString() {
		return toDisplayString();
	}

	
	/**
	 * Sets the store size of this COMP-S field.
	 */
	@Override
	public final void calcStoreSize() {
		// Fixed at 5 for every COMP-S field.
		storeSize = 5;
	}

	/**
	 * Calculate the size of this variable when it is to be accepted.
	 * @return representative size of this data.
	 */
	@Override
	public final int getAcceptSize() {
		int result = 5;
		// One extra position when the field has a sign.
		if (signPosition != 0) result++;
		return result;
	}

	/**
	 * Clamps the value to the COMP-S range.
	 */
	@Override
	protected void truncate() {
		// Clamps instead of wrapping: 40000 becomes 32767 and -40000 becomes -32768.
		if (value.compareTo(HIGHEST) > 0) {
			value = new Bignum(HIGHEST);
		} else {
			if (value.compareTo(LOWEST) < 0) {
				value = new Bignum(LOWEST);
			}
		}
	}

	/**
	 * Reports a size error and restores the safe value when the value
	 * is out of the COMP-S range.
	 */
	@Override
	protected void truncateSE() {
		// An out-of-range value sets the size error and restores safeValue; an in-range value is
		// kept.
		if (value.compareTo(HIGHEST) > 0) {
			setSizeError();
			value.make(safeValue);
		} else {
			if (value.compareTo(LOWEST) < 0) {
				setSizeError();
				value.make(safeValue);
			}
		}
	}

	/**
	 * The COMP-S class doesn't really know anything about rounding,
	 * so this one just checks for size errors.
	 */
	@Override
	protected void roundSE() {
		// Same range check as truncateSE; no rounding is done.
		if (value.compareTo(HIGHEST) > 0) {
			setSizeError();
			value.make(safeValue);
		} else {
			if (value.compareTo(LOWEST) < 0) {
				setSizeError();
				value.make(safeValue);
			}
		}
	}
	
	
	/**
	 * Get the appropriate external type ID for converting this binary data to a sensible
	 * external form.
	 * @return internal object code for conversion to external data
	 */
	@Override
	public int getArgumentType() {
		// 12 for unsigned, 11 for signed.
		return (signPosition == 0) ? 12 : 11;
	}

	/**
	 * Convert this data into a byte array suitable for passing to a Java method.
	 * @return byte array representing this data
	 */
	@Override
	public byte[] getArgument() {
		if (!dirty) updateFromMemory(false);
		// The byte count is length(), which follows itemSize.
		return ConvertData.nativeLongToGivenBytes(value.longValue(), this.length());
	}

	/**
	 * Returns this data object as a Java primitive or string.  This object's
	 * data will be converted to a suitable Java primitive type.
	 * @return object representing this data
	 */
	@Override
	public Object getObjectParameter() {
		return Short.valueOf(toShort());
	}

	/**
	 * Update the data in this object to reflect the external conversion provided.
	 * @param data byte array containing data to convert to internal form
	 */
	@Override
	public void setArgument(byte[] data) {
		// Marked dirty without reading memory, since the whole value is replaced and then written
		// back.
		setDirtyNoFill();
		value.make(ConvertData.nativeBytesToLong(data));
		updateToMemory();
	}

	/**
	 * Returns an int identifying the type of the subclass of CobolDataStorage.
	 * @return an int identifying the type of the CobolDataStorage subclass
	 * @see CobolDataStorage#getType()
	 */
	@Override
	public int getType() {
		return getBasicType(304);
	}
}
