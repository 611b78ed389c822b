package com.welbenex.etp.transaction.bridge;

/** ATTACH header control block data - contains information about the initial
 *  request in case further interaction is needed.
 *
 */
public class BridgeAttachHeaderControlBlock {
    /** The local process. */
    private String process;

    /** The local resource. */
    private String resource;

    /** The remote process. */
    private String rprocess;

    /** The remote resource. */
    private String rresource;

    /** The recoverable queue. */
    private String queue;

    /** The iutype. */
    private byte[] iutype;

    /** The data stream type. */
    private byte[] datastr;

    /** The record format. */
    private byte[] recfm;

    /** Constructs the object with the default values. */
    public BridgeAttachHeaderControlBlock() {
        // Every field starts as null, so callers must set each one before reading it back.
        super();
    }

    /** Constructs the object with the specified values.
     * 
     * @param process - the local process
     * @param resource - the local resource
     * @param rprocess - the remote process
     * @param rresource - the remote resource
     * @param queue - the recoverable queue
     * @param iutype - the iutype
     * @param datastr - the data stream type
     * @param recfm - the record format
     */
    public BridgeAttachHeaderControlBlock(String process, String resource, String rprocess,
            String rresource, String queue, byte[] iutype, byte[] datastr, byte[] recfm) {
        super();
        this.process = process;
        this.resource = resource;
        this.rprocess = rprocess;
        this.rresource = rresource;
        this.queue = queue;
        // The three arrays are stored by reference, not copied, so changes the caller makes later
        // show through the getters.
        this.iutype = iutype;
        this.datastr = datastr;
        this.recfm = recfm;
    }

    /** Gets the local process.
     * 
     * @return the local process
     */
    public String getProcess() {
        return process;
    }

    /** Sets the local process.
     * 
     * @param process the local process
     */
    public void setProcess(String process) {
        this.process = process;
    }

    /** Gets the local resource.
     * 
     * @return the local resource
     */
    public String getResource() {
        return resource;
    }

    /** Sets the local resource.
     * 
     * @param resource the local resource
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    /** Gets the remote process.
     * 
     * @return the remote process
     */
    public String getRProcess() {
        return rprocess;
    }

    /** Sets the remote process.
     * 
     * @param rprocess the remote process
     */
    public void setRProcess(String rprocess) {
        this.rprocess = rprocess;
    }

    /** Gets the remote resource.
     * 
     * @return the remote resource
     */
    public String getRResource() {
        return rresource;
    }

    /** Sets the remote resource.
     * 
     * @param rresource the remote resource
     */
    public void setRResource(String rresource) {
        this.rresource = rresource;
    }

    /** Gets the recoverable queue.
     * 
     * @return the recoverable queue
     */
    public String getQueue() {
        return queue;
    }

    /** Sets the recoverable queue.
     * 
     * @param queue the recoverable queue
     */
    public void setQueue(String queue) {
        this.queue = queue;
    }

    /** Gets the iutype.
     * 
     * @return the iutype
     */
    public byte[] getIUType() {
        // Returns the stored array itself, so writing into it changes this block's contents.
        return iutype;
    }

    /** Sets the iutype.
     * 
     * @param iutype the iutype
     */
    public void setIUType(byte[] iutype) {
        // Replaces the reference, and null is accepted because no check is made.
        this.iutype = iutype;
    }

    /** Gets the data stream type.
     * 
     * @return the data stream type
     */
    public byte[] getDataStr() {
        return datastr;
    }

    /** Sets the data stream type.
     * 
     * @param datastr the data stream type
     */
    public void setDataStr(byte[] datastr) {
        this.datastr = datastr;
    }

    /** Gets the record format.
     * 
     * @return the record format
     */
    public byte[] getRecFM() {
        // The record format array is shared with the caller in the same way as iutype and datastr.
        return recfm;
    }

    /** Sets the record format.
     * 
     * @param recfm the record format
     */
    public void setRecFM(byte[] recfm) {
        this.recfm = recfm;
    }

}
