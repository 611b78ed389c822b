package com.welbenex.etp.transaction.bridge;

/** Bridge send command content.
 * 
 *  
 *
 */
public class BridgeSendControlCommand implements BridgeSendCommand {
    /* Constants. */
    
    /** Cursor position not set. */
    public static final int CURSOR_NOT_SET = -1;
    
    /** Cursor position is symbolic. */
    public static final int CURSOR_SYMBOLIC = -2;

    /** ACCUM. */
    protected boolean accum;
    
    /** Partition to activate. */
    protected String actpartn;
    
    /** CONTROL value. */
    protected int ctrl;
    
    /** The cursor position value. */
    protected int cursor = CURSOR_NOT_SET;
    
    /** The erase value. */
    protected int erase;
    
    /** Whether formfeed. */
    protected boolean formfeed;

    /** Logical device code. */
    protected String ldc;

    /** The mode value. */
    protected int mode;
    
    /** The msr value. */
    protected byte[] msr;
    
    /** Out partition. */
    protected String outpartn;
    
    /** REQID value. */
    protected String reqid;
    
    /** Returns the SEND CONTROL command type.
     * 
     * @return the command type
     */
    @Override
    public int getType() {
        // The SEND CONTROL command type code is 1, and subclasses override it as 2, 3 and 4.
        return 1;
    }

    /** Initializes the object.
     * 
     * @param cursor cursor
     * @param formfeed formfeed
     * @param erase erase
     * @param ctrl ctrl
     */
    public void initControl(int cursor, boolean formfeed, int erase, int ctrl) {
        // The unlisted options are reset to null, false or 0, so earlier settings for msr, ldc,
        // the partitions, accum, mode and reqid are wiped.
        initControl(cursor, formfeed, erase, ctrl, null, null, null, null, false, 0, null);
    }

    /** Initializes the object.
     * 
     * @param cursor cursor
     * @param formfeed formfeed
     * @param erase erase
     * @param ctrl ctrl
     * @param msr msr
     * @param ldc ldc
     * @param outpartn outpartn
     * @param actpartn actpartn
     */
    public void initControl(int cursor, boolean formfeed, int erase, int ctrl, byte[] msr, String ldc, String outpartn, String actpartn) {
        // Resets accum to false, mode to 0 and reqid to null.
        initControl(cursor, formfeed, erase, ctrl, msr, ldc, outpartn, actpartn, false, 0, null);
    }

    /** Initializes the object.
     * 
     * @param cursor cursor
     * @param formfeed formfeed
     * @param erase erase
     * @param ctrl ctrl
     * @param msr msr
     * @param ldc ldc
     * @param outpartn outpartn
     * @param actpartn actpartn
     * @param accum accum
     * @param mode mode
     * @param reqid reqid
     */
    public void initControl(int cursor, boolean formfeed, int erase, int ctrl, byte[] msr, String ldc, String outpartn, String actpartn, boolean accum, int mode, String reqid) {
        // Every field is overwritten, so this call fully replaces any earlier state rather than
        // merging with it.
        this.cursor = cursor;
        this.formfeed = formfeed;
        this.erase = erase;
        this.ctrl = ctrl;
        this.msr = msr;
        this.ldc = ldc;
        this.outpartn = outpartn;
        this.actpartn = actpartn;
        this.accum = accum;
        this.mode = mode;
        this.reqid = reqid;
    }
    
    /** Gets whether accumulate.
     * 
     * @return true if accumulate
     */
    public boolean isAccumulate() {
        return accum;
    }

    /** Sets whether accumulate.
     * @param accum accumulate
     */
    public void setAccumulate(boolean accum) {
        this.accum = accum;
    }

    /** Gets the partition to activate.
     * 
     * @return the partition to activate
     */
    public String getPartitionToActivate() {
        return actpartn;
    }

    /** Sets the partition to activate.
     * 
     * @param actpartn the partition to activate
     */
    public void setPartitionToActivate(String actpartn) {
        this.actpartn = actpartn;
    }

    /** Gets the control code.
     * 
     * @return the control code
     */
    public int getControlCode() {
        return ctrl;
    }

    /** Sets the control code.
     * 
     * @param ctrl the control code
     */
    public void setControlCode(int ctrl) {
        this.ctrl = ctrl;
    }

    /** Gets the cursor value.
     * 
     * @return the cursor
     */
    public int getCursor() {
        // Returns CURSOR_NOT_SET (-1) when nothing has been set, and CURSOR_SYMBOLIC (-2) is a
        // second sentinel, so only values of 0 or more are real positions.
        return cursor;
    }

    /** Sets the cursor value.
     * 
     * @param cursor the cursor to set
     */
    public void setCursor(int cursor) {
        // No range check is made, so callers have to keep to the two negative sentinels or to
        // positions of 0 or more.
        this.cursor = cursor;
    }

    /** Gets the erase value.
     * 
     * @return the erase value
     */
    public int getErase() {
        return erase;
    }

    /** Sets the erase value.
     * 
     * @param erase the erase value to set
     */
    public void setErase(int erase) {
        this.erase = erase;
    }

    /** Gets whether formfeed.
     * 
     * @return true if formfeed
     */
    public boolean isFormfeed() {
        return formfeed;
    }

    /** Sets whether formfeed.
     * 
     * @param formfeed true if formfeed
     */
    public void setFormfeed(boolean formfeed) {
        this.formfeed = formfeed;
    }

    /** Gets the logical device code.
     * 
     * @return the logical device code
     */
    public String getLogicalDeviceCode() {
        return ldc;
    }

    /** Sets the logical device code.
     * 
     * @param ldc the logical device code
     */
    public void setLogicalDeviceCode(String ldc) {
        this.ldc = ldc;
    }

    /** Gets the mode.
     * 
     * @return the mode
     */
    public int getMode() {
        // BridgeSendPageCommand overrides this with its own field, so for page commands this
        // inherited field is not what gets read.
        return mode;
    }

    /** Sets the mode.
     * @param mode the mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Gets the msr value.
     * 
     * @return the msr value
     */
    public byte[] getMSR() {
        // Returns the stored array itself, not a copy.
        return msr;
    }

    /** Sets the msr value.
     * 
     * @param msr the msr value to set
     */
    public void setMSR(byte[] msr) {
        this.msr = msr;
    }

    /** Gets the out partition.
     * 
     * @return the out partition
     */
    public String getOutPartition() {
        return outpartn;
    }

    /** Sets the out partition.
     * 
     * @param outpartn the out partition
     */
    public void setOutPartition(String outpartn) {
        this.outpartn = outpartn;
    }

    /** Gets the reqid value.
     * 
     * @return the reqid value
     */
    public String getReqId() {
        return reqid;
    }

    /** Sets the reqid value.
     * 
     * @param reqid the reqid value to set
     */
    public void setReqId(String reqid) {
        this.reqid = reqid;
    }
}
