package com.welbenex.isam;

/**
 * The ISAMAudHead class contains the AUDREC structure definition.        
 */
public class ISAMAudHead implements ISAMConstants {

	/**
	 * The field sizes add up to 16, the same as VAUDHEADSIZE.
	 */
	public char[] au_type = new char[2];       /* Type of audit record               */

	public char[] au_time = new char[4];       /* Time in second from 1970           */

	public char[] au_procid = new char[2];     /* Process ID                         */

	public char[] au_userid = new char[2];     /* User ID                            */

	public char[] au_recnum = new char[4];     /* File physical record number        */

	public char[] au_reclen = new char[2];     /* User record lenght in the log file */
}
