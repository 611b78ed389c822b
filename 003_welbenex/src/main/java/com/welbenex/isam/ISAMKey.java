package com.welbenex.isam;

/** 
 * ISAMKey describes an index in an ISAM file.
 * <p>
 * The &quot;k_&quot; in the field names stands for &quot;key&quot;.
 * The constants for keys are defined in the {@link com.welbenex.isam.ISAMConstants ISAMConstants} interface.
 */

public class ISAMKey implements ISAMConstants {
    /** index description flags */
    public int k_flags;
    /**
     * number of components in index. Not greater than the number of key parts given to the constructor.
     */
    public int k_nparts;
    /**
     * The start positions of the key parts
     */
    public int[] kp_start;
    /**
     * The lengths of the key parts
     */
    public int[] kp_leng;
    /**
     * The key types
     * @see com.welbenex.isam.ISAMConstants ISAMConstants
     */
    public int[] kp_type;
    /**
     * The length of the key
     */
    public int k_len;
    /**
     * The data block index number for the root node in the index tree.
     */
    public long k_rootnode;
    /**
     * This fixes the array sizes and the packed layout, and it can be larger than k_nparts.
     */
    private int KEY_NPARTS;
	/**
	 * Constructor, sets number of parts to 20.
	 */
    public ISAMKey() {
    	// The default allows 20 key parts, which packs to 20*6+10 = 130 bytes.
    	this(20);
    }
	/**
	 * Constructor
	 * @param keyparts The number of key parts
	 */
    public ISAMKey(int keyparts) {
    	KEY_NPARTS = keyparts;
    	kp_start = new int[KEY_NPARTS];
    	kp_leng = new int[KEY_NPARTS];
    	kp_type = new int[KEY_NPARTS];
    }
	/**
	 * Packs all the discrete fields into a byte array, ready for passing to the
	 * ISAM routines.
	 * @return the ISAMKey as a byte array
	 */
	public byte[] getData() {
    	// The packed layout is: flags at 0 and nparts at 2, then each part as start, length and
    	// type shorts every 6 bytes from offset 4, then k_len and a 4-byte root node.
    	try {
    		int x = KEY_NPARTS;
	    	// The size comes from 2+2 header bytes, 6 bytes per part, 2 bytes for k_len and 4 for
	    	// the root node; for example 3 parts give 28 bytes.
	    	byte[] b = new byte[(x * 6) + 10];
	    	ISAM.setNativeShort(b, 0, k_flags);
	    	ISAM.setNativeShort(b, 2, k_nparts);
	    	// All KEY_NPARTS slots are written, not just k_nparts, so unused parts are sent as
	    	// their stored values, which are zero unless set.
	    	for (int i = 0; i < x; i++) {
			      ISAM.setNativeShort(b, 4 + i * 6 , kp_start[i]);
	    		  ISAM.setNativeShort(b, 6 + i * 6, kp_leng[i]);
	    		  ISAM.setNativeShort(b, 8 + i * 6, kp_type[i]);
	    	}
	    	ISAM.setNativeShort(b, 4 + (x * 6), k_len);
	    	// The root node is cut down to 32 bits here, so values above Integer.MAX_VALUE do not
	    	// survive a round trip.
	    	ISAM.setNativeInt(b, 6 + (x * 6), (int)k_rootnode);
    		return b;
    	} catch (Throwable e) {
    		// Any failure gives null, so callers must check the result for null.
    		return null;
    	}
    }
	/**
	 * Extracts all the discrete fields from the proffered byte array.
	 * @param b the byte array that is returned by {@link #getData()}
	 * @see #getData()
	 */
    public void setData(byte[] b) {
    	// The array must come from a key with the same KEY_NPARTS, or the offsets will not line
    	// up.
    	try {
	    	int x = KEY_NPARTS;
	    	k_flags = ISAM.getNativeShort(b, 0);
	    	k_nparts = ISAM.getNativeShort(b, 2);
	    	for (int i = 0; i < x; i++) {
	    		kp_start[i] = ISAM.getNativeShort(b, 4  + (i * 6));
	    		kp_leng[i] = ISAM.getNativeShort(b, 6 + (i * 6));
	    		kp_type[i] = ISAM.getNativeShort(b, 8 + (i * 6));
	    	}
	    	k_len = ISAM.getNativeShort(b, 4 + (x * 6));
	    	k_rootnode = ISAM.getNativeInt(b, 6 + (x * 6));
    	} catch (Throwable e) {
    	}    	
    }
    /**
     * The index description flags
	 * @see com.welbenex.isam.ISAMConstants ISAMConstants
	 */
    public int getFlags() {
    	return k_flags;
    }
    /**
     * The index description flags
	 * @param f the flags
	 * @see com.welbenex.isam.ISAMConstants ISAMConstants
	 */
    public void setFlags(int f) {
    	k_flags = f;
    }
    /**
     * The number of components in index.
     */
    public int getParts() {
    	return k_nparts;
    }
    /**
     * The number of components in index.
	 * @param p The number of parts is the index
     */
    public void setParts(int p) {
    	k_nparts = p;
    }
    /**
     * The position in bytes of the start of the key for the given index part
     * @param p The key part number
     * @return the starting displacement
     */
    public int getStart(int p) {
    	// p must be below the part count given to the constructor, or an
    	// ArrayIndexOutOfBoundsException is thrown.
    	return kp_start[p];
    }
    /**
     * The position in bytes of the start of the key for the given index part
     * @param p The key part number
	 * @param s the start displacement
     */
    public void setStart(int p, int s) {
    	kp_start[p] = s;
    }
    /**
     * The length of the key part
     * @param p The key part number
     */
    public int getLength(int p) {
    	return kp_leng[p];
    }
    /**
     * The length of the key part
     * @param p The key part number
	 * @param s the length
     */
    public void setLength(int p, int s) {
    	kp_leng[p] = s;
    }
    /**
     * returns the key type
     * @param p The key part number
     * @return the key type
     * @see com.welbenex.isam.ISAMConstants ISAMConstants
     */
    public int getType(int p) {
    	return kp_type[p];
    }
    /**
     * sets the key type
     * @param p The key part number
	 * @param s the key type
     * @see com.welbenex.isam.ISAMConstants ISAMConstants
     */
    public void setType(int p, int s) {
    	kp_type[p] = s;
    }
    /**
     * The length of the key
     */
    public int getLen() {
    	return k_len;
    }
    /**
     * The length of the key
     * @param l the length
     */
    public void setLen(int l) {
    	k_len = l;
    }
    /**
     * The data block index number for the root node in the index tree.
     */
    public long getRootNode() {
    	return k_rootnode;
    }
    /**
     * The data block index number for the root node in the index tree.
     * @param l the rootnode
     */
	public void setRootNode(long l) {
		k_rootnode = l;
	}
    @Override
	public String toString() {
    	String s = "ISAMKey [k_flags=" + k_flags + ", k_nparts=" + k_nparts + ", k_len=" + k_len + " ";
    	// Only the first k_nparts parts are shown; a k_nparts larger than the array size throws
    	// here.
    	for (int i=0; i< k_nparts; i++) {
    		if (i > 0) s+= ",";
    		s += "{" + i + ":kp_start=" + kp_start[i] + ", kp_leng=" + kp_leng[i] + ", kp_type=" + kp_type[i] + "}";
    	}
    	return s + "]";
    }

}
