/*
 * Holds a file's dictionary counts and converts them to and from a 10-byte buffer through the ISAM
 * native short and int helpers. getData packs the fields and setData unpacks them at the same
 * fixed offsets.
 */
package com.welbenex.isam;

/**                              
 * The ISAMDictInfo class contains the DICTINFO structure definition.                  
 */
public class ISAMDictInfo implements ISAMConstants {

	public short di_nkeys;      /* number of existing keys            */

	public short di_recsize;    /* size of a data record              */

	public short di_idxsize;    /* size of a index node               */

	public long di_nrecords;   /* number of records in file          */

	public ISAMDictInfo() {
		super();
	}
	
	public byte[] getData() {
		// Layout: three 2-byte shorts at offsets 0, 2 and 4, then a 4-byte record count at offset
		// 6.
		byte[] di_data = new byte[10];
		ISAM.setNativeShort(di_data, 0, this.di_nkeys);
		ISAM.setNativeShort(di_data, 2, this.di_recsize);
		ISAM.setNativeShort(di_data, 4, this.di_idxsize);
		// Only the low 32 bits of the record count are written.
		ISAM.setNativeInt(di_data, 6, (int)this.di_nrecords);
		return di_data;
	}
	
	public void setData(byte[] di_data) {
		this.di_nkeys = (short) ISAM.getNativeShort(di_data,0);
		this.di_recsize = (short) ISAM.getNativeShort(di_data,2);
		this.di_idxsize = (short) ISAM.getNativeShort(di_data,4);
		this.di_nrecords = (long) ISAM.getNativeInt(di_data,6);
	}

	public int getNKeys() {
		return this.di_nkeys;
	}
	public int getRecSize() {
		return this.di_recsize;
	}
	public int getIdxSize() {
		return this.di_idxsize;
	}
	public long getNRecords() {
		return this.di_nrecords;
	}
	/**
	 * The int setters narrow to short, so 40000 is stored as -25536.
	 */
	public void setNKeys(int nkeys) {
		this.di_nkeys = (short)nkeys;;
	}
	public void setRecSize(int recsize) {
		this.di_recsize = (short) recsize;
	}
	public void setIdxSize(int idxsize) {
		this.di_idxsize = (short) idxsize;
	}
	public void setNRecords(int nrecords) {
	    this.di_nrecords = nrecords;
	}
}
