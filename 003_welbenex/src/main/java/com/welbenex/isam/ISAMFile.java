package com.welbenex.isam;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * The class for an ISAM file
 */
public class ISAMFile extends File implements Serializable, ISAMConstants {
    private static final long serialVersionUID = 1L;
    /** file descriptor field for ISAM */
	private int isfd = -1;
    private File keyFile = null;
    private File lockFile = null;
    /**
     * Used only by build(ISAMKey, int); a constructor that takes a length overrides this default
     * of 80.
     */
    private int recordLength = 80;
	/**
	 * Constructor for a parent File and a child file name
	 * @param parent The parent file object
	 * @param child The name of the file
	 */
	public ISAMFile( File parent, String child) {
        super(parent,  child);
    }
	/**
	 * constructor for a child file name
	 * @param pathname The name of the file
	 */
    public ISAMFile( String pathname) {
        super(pathname);
    }
	/**
	 * Constructor for a parent file name and a child file name
	 * @param parent The name of the parent file
	 * @param child The name of the file
	 */
    public ISAMFile( String parent, String child) {
        super(parent, child);
    }
    /**
     * Sets the default record length
     * @param parent The parent file object
     * @param child The name of the file object
     * @param recordLength The default record length
     */
    public ISAMFile( File parent, String child, int recordLength) {
        super(parent,  child);
        this.recordLength = recordLength;
    }
    /**
     * Sets the default record length
     * @param pathname The name of the file
     * @param recordLength The default record length
     */
    public ISAMFile( String pathname, int recordLength) {
        super(pathname);
        this.recordLength = recordLength;
    }
    /**
     * Sets the default record length
     * @param parent The parent file name
     * @param child The name of the file
     * @param recordLength The default record length
     */
    public ISAMFile( String parent, String child, int recordLength) {
        super(parent, child);
        this.recordLength = recordLength;
    }
    /**
     * Tests whether a file exists
     * @return true if the data, key or lock file exists.
     */
    @Override
	public boolean exists() {
        // An ISAM file counts as existing if any one of its three companion files is present, so a
        // stray key or lock file alone makes this true.
        if (super.exists()) return true;
        if (getKeyFile().exists()) return true;
        if (getLockFile().exists()) return true;
        return false;
    }
	/**
	 * renames a file
	 * @param dest The new name of the file
	 * @return true if successful, false otherwise
	 */
    @Override
	public boolean renameTo(File dest) {
    	// A plain File that is not an ISAMFile fails the cast, and the catch turns that into false
    	// instead of an exception.
    	try {
    		return renameTo((ISAMFile)dest);
    	} catch (Throwable e) {
    		return false;
    	}
    }
	/**
	 * renames a file
	 * @param dest The new name of the file
	 * @return true if successful, false otherwise
	 */
    public boolean renameTo(ISAMFile dest) {
		// The security checks run outside the try, so a SecurityException reaches the caller
		// rather than becoming false.
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
		    security.checkWrite(this.getPath());
		    security.checkWrite(dest.getPath());
		}
    	try {
    		// The native rename takes both paths and is expected to handle the whole set of
    		// companion files; a return of 0 means success.
    		return (ISAM.isrename(this.getPath(), dest.getPath()) == 0);
    	} catch (Throwable e) {
    		return false;
    	}
    }
	/**
	 * deletes an ISAM file
	 * @return true if successful, false otherwise
	 */
    @Override
	public boolean delete() {
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
		    security.checkDelete(this.getPath());
		}
    	try {
    		// Removal goes through the native erase rather than File.delete, so the key and lock
    		// files are handled by the library as well.
    		return (ISAM.iserase(this.getPath()) == 0);
    	} catch (Throwable e) {
    		return false;
    	}
    }
	/**
	 * Compares this file to another file
	 * @return true if files are the same, false otherwise
	 */
    @Override
	public boolean equals(Object obj) {
    	// Two ISAMFiles are equal only when their path strings match exactly; hashCode is
    	// inherited from File and is not overridden here.
    	if (obj == null) return false;
    	if (obj instanceof ISAMFile) {
    		return this.getPath().equals(((ISAMFile)obj).getPath());
    	}
    	return false;
    }
    
    
	/**
	 * ISAM files are never created by this method
	 * @return false
	 */
    @Override
	public boolean createNewFile() throws IOException {
		// Creation happens only through build, so this override always reports that no file was
		// created.
		return false;
	}

	/**
     * Gets the key file
     * @return A <code>java.io.File</code> instance pointing to the key file
     */
    public File getKeyFile() { // there is no method to open the key file
    	// The result is cached on first call and is not recomputed later.
    	if (keyFile != null) return keyFile;
    	String path = this.getPath();
    	// Suffixes are matched without regard to case, but the new suffix is always lower case;
    	// for example "CUST.DAT" gives "CUST.idx".
    	String upath = path.toUpperCase();
    	if (upath.endsWith(".IDX")) {
    		keyFile = new File(path);
    	} else if (upath.endsWith(".DAT")) {
    		// Cutting 4 characters removes the dot and the three-letter suffix, so "a/cust.dat"
    		// becomes "a/cust.idx".
    		keyFile = new File(path.substring(0, path.length() - 4) + ".idx");
    	} else if (upath.endsWith(".LCK")) {
    		keyFile = new File(path.substring(0, path.length() - 4) + ".idx");
    	} else {
    		// Any other name, including one with no suffix, gets ".idx" appended; for example
    		// "cust" gives "cust.idx".
    		keyFile = new File(path + ".idx");
    	}
    	return keyFile;
    }
    /**
     * Gets the lock file
     * @return A <code>java.io.File</code> instance pointing to the lock file
     */
    public File getLockFile() { // there is no method to open the lock file
    	// The result is cached the same way as the key file and follows the same suffix rules.
    	if (lockFile != null) return lockFile;
    	String path = this.getPath();
    	String upath = path.toUpperCase();
    	if (upath.endsWith(".LCK")) {
    		lockFile = new File(path);
    	} else if (upath.endsWith(".DAT")) {
    		lockFile = new File(path.substring(0, path.length() - 4) + ".lck");
    	} else if (upath.endsWith(".IDX")) {
    		lockFile = new File(path.substring(0, path.length() - 4) + ".lck");
    	} else {
    		// For example "cust" gives "cust.lck", while "cust.idx" gives "cust.lck".
    		lockFile = new File(path + ".lck");
    	}
    	return lockFile;
    }
    
    /**
     * Gets the data file
     * @return A <code>java.io.File</code> instance pointing to the data file
     */
    public File getDataFile() { // there is no method to open the data file
    	// The data file is this object itself, even when the path names the .idx or .lck file.
    	return this;
    }
    /**
     * Every operation except build and open requires a handle from a successful build or open.
     */
    private void checkOpen() throws IOException {
    	if (isfd < 0) throw new IOException("File not open");
    }
    /**
     * This guard stops a second build or open from overwriting, and so losing, a live handle.
     */
    private void checkClosed() throws IOException {
    	if (isfd >= 0) throw new IOException("File already open");
    }
    /**
     * Check for an ISAM error.
     * @throws IOException if the isam error is set.
     */
    private void checkError() throws IOException {
    	int errnum;
    	// The error number is read from a static field in ISAM, so it is shared by every open
    	// ISAMFile.
    	errnum = ISAM.iserrno;
    	String msg = ISAM.getErrorMessage(errnum);
    	if (msg == null) msg = "ISAM Error ";
    	msg += " (#" + errnum + ")";
    	throw new IOException(msg);
    }
    /**
     * Return the ISAM error number.
     * @return The ISAM error number.
     */
    public int getErrorNumber() {
    	return ISAM.iserrno;
    }
    /**
     * Add an index to a newly built ISAM file.
     * @param key The <code>ISAMKey</code> object describing the index
     * @throws IOException if an I/O error occurs.
     */
    public void addIndex(ISAMKey key) throws IOException {
    	checkOpen();
    	int rc = ISAM.isaddindex(isfd, key);
    	if (rc < 0) checkError();
    }
    /**
     * Build an ISAM file using default recordSize
     * @param k The key.
     * @param mode the kind of ISAM file - the ISAM_TYPE_* constants define the allowed kinds.
     * @throws IOException if an I/O error occurs.
     */
    public void build(ISAMKey k, int mode) throws IOException {
    	checkClosed();
    	// On failure isfd keeps the negative result, so the object is still treated as closed.
    	isfd = ISAM.isbuild(this.getPath(), recordLength, k, mode);
    	if (isfd < 0) checkError();
    }
    /**
     * Build an ISAM file
     * @param recordSize The record size in bytes.
     * @param k The key.
     * @param mode the kind of ISAM file - the ISAM_TYPE_* constants define the allowed kinds.
     * @throws IOException if an I/O error occurs
     */
    public void build(int recordSize, ISAMKey k, int mode) throws IOException {
    	checkClosed();
    	isfd = ISAM.isbuild(this.getPath(), recordSize, k, mode);
    	if (isfd < 0) checkError();
    }
    /**
     * Close an ISAM file
     * @throws IOException if an I/O error occurs
     */
    public void close() throws IOException {
    	checkOpen();
    	int rc = ISAM.isclose(isfd);
    	// If the native close fails, isfd keeps its value and the file still counts as open.
    	if (rc < 0) checkError();
    	isfd = -1;
    }
    /**
     * Delete the current record of an ISAM file
     * @throws IOException if an I/O error occurs
     */
    public void delcurr() throws IOException {
    	checkOpen();
    	int rc = ISAM.isdelcurr(isfd);
    	if (rc < 0) checkError();
    }
    /**
     * Delete records from an ISAM file by key
     * @param rec The record to be deleted
     * @throws IOException if an I/O error occurs
     */
    public void delete(ISAMRecord rec) throws IOException {
    	checkOpen();
    	int rc = ISAM.isdelete(isfd, rec);
    	if (rc < 0) checkError();
    }
    /**
     * Delete an index from an ISAM file
     * @param key The index (key) to be deleted
     * @throws IOException if an I/O error occurs
     */
    public void delindex(ISAMKey key) throws IOException {
    	checkOpen();
    	int rc = ISAM.isdelindex(isfd, key);
    	if (rc < 0) checkError();
    }
    /**
     * Delete records from an ISAM file by record number
     * @param recnum The record number to be deleted
     * @throws IOException if an I/O error occurs
     */
    public void delrec(long recnum ) throws IOException {
    	checkOpen();
    	int rc = ISAM.isdelrec(isfd, recnum);
    	if (rc < 0) checkError();
    }
    /**
     * Gets index information
     * @param dictinfo The returned dictionary info
     * @param keyno The index number
     * @throws IOException if an I/O error occurs
     */
    public void indexinfo(ISAMDictInfo dictinfo, int keyno) throws IOException {
    	checkOpen();
    	int rc = ISAM.isindexinfo(isfd, dictinfo, keyno);
    	if (rc < 0) checkError();
    }
    /**
     * Lock an ISAM file
     * @throws IOException if an I/O error occurs
     */
    public void lock() throws IOException {
    	checkOpen();
    	int rc = ISAM.islock(isfd);
    	if (rc < 0) checkError();
    }
    /**
     * Open an ISAM file using the file's name
     * @param mode The kind of ISAM file - the ISAM_MODE_* constants define the allowed modes.
     * @throws IOException if an I/O error occurs.
     */
    public void open(int mode) throws IOException {
    	checkClosed();
    	isfd = ISAM.isopen(this.getPath(), mode);
    	if (isfd < 0) checkError();
    }
    /**
     * Read a Record from an ISAM file; mode specifies which one to read.
     * @param recbuf The buffer to receive the record
     * @param mode The &quot;direction&quot; of the read. The ISAM_READ_* constants define the
     * allowed values.
     * @throws IOException if an I/O error occurs.
     */
	public void read(ISAMRecord recbuf, int mode) throws IOException {
    	checkOpen();
    	int rc = ISAM.isread(isfd, recbuf, mode);
    	if (rc < 0) checkError();
    }
    /**
     * Release the previous read
     * @throws IOException if an I/O error occurs
     */
    public void release() throws IOException {
    	checkOpen();
    	int rc = ISAM.isrelease(isfd);
    	if (rc < 0) checkError();
    }
    /**
     * Rewrite the current record of an ISAM file.
     * @param rec the Record to be written..
     * @throws IOException if an I/O error occurs
     */
    public void rewriteCurrent(ISAMRecord rec) throws IOException {
    	checkOpen();
    	int rc = ISAM.isrewcurr(isfd, rec);
    	if (rc < 0) checkError();
    }
    /**
     * Position an ISAM file within the data.
     * @param key The key.
     * @param key_len the length of the key to be used - zero means use the full key length.
     * @param rec The record buffer.
     * @param mode the operation to be performed - the ISAM_START_* constants define the allowed operations.
     * @throws IOException if an I/O error occurs.
     */
    public void start(ISAMKey key, int key_len, ISAMRecord rec, int mode) throws IOException {
    	checkOpen();
    	int rc = ISAM.isstart(isfd, key, key_len, rec, mode);
    	if (rc < 0) checkError();
    }
    /**
     * Unlocks an ISAM file
     * @throws IOException if an I/O error occurs
     */
    public void unlock() throws IOException {
    	checkOpen();
    	int rc = ISAM.isunlock(isfd);
    	if (rc < 0) checkError();
    }
    /**
     * Write a record to the current position in an ISAM file.
     * @param recbuffer The data Record to be written
     * @throws IOException if an I/O error occurs.
     */
    public void writeCurrent(ISAMRecord recbuffer) throws IOException {
    	checkOpen();
    	int rc = ISAM.iswrcurr(isfd, recbuffer);
    	if (rc < 0) checkError();
    }
    /**
     * Write a record.
     * @param recbuffer The <code>Record</code> to be written.
     * @throws IOException if an I/O error occurs.
     */
    public void write(ISAMRecord recbuffer) throws IOException {
    	checkOpen();
    	int rc = ISAM.iswrite(isfd, recbuffer);
    	if (rc < 0) checkError();
    }

}
