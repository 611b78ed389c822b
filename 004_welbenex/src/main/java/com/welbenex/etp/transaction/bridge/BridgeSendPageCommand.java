package com.welbenex.etp.transaction.bridge;

/** Bridge send page command content.
 * 
 *
 */
public class BridgeSendPageCommand extends BridgeSendControlCommand {
    /** AUTOPAGE value. */
    private int autopage;
    
    /** FMHPARM value. */
    private String fmhparm;
    
    /** LAST value. */
    private boolean last;
    
    /** Mode value. */
    private int mode;
    
    /** OPERPURGE value. */
    private boolean operpurge;
    
    /** RELEASE value. */
    private boolean release;
    
    /** RETAIN value. */
    private boolean retain;
    
    /** Trailer value. */
    private byte[] trailer;
    
    /** TRANSID value. */
    private String transid;
    
    /** Constructor. */
    public BridgeSendPageCommand() {
        // The cursor still starts at CURSOR_NOT_SET from the superclass.
        super();
    }
    
    /** Returns the SEND PAGE command type. */
    @Override
    public int getType() {
        // The SEND PAGE command type code is 4.
        return 4;
    }

    /** Initializes the object.
     * 
     * @param release release
     * @param retain retain
     * @param transid transid
     * @param trailer trailer
     * @param autopage autopage
     * @param operpurge operpurge
     * @param fmhparm fmhparm
     * @param mode mode
     * @param last last
     */
    public void init(boolean release, boolean retain, String transid, byte[] trailer, int autopage, boolean operpurge, String fmhparm, int mode, boolean last) {
        // Only the page fields are set here, and the inherited control fields stay as initControl
        // left them.
        this.release = release;
        this.retain = retain;
        this.transid = transid;
        this.trailer = trailer;
        this.autopage = autopage;
        this.operpurge = operpurge;
        this.fmhparm = fmhparm;
        // This writes the mode field declared in this class, which hides the one in the
        // superclass, so code that reads the superclass field directly will not see this value.
        this.mode = mode;
        this.last = last;
    }
    
    /** Gets the autopage value.
     * 
     * @return the autopage value
     */
    public int getAutopage() {
        return autopage;
    }

    /** Sets the autopage value.
     * 
     * @param autopage the autopage value to set
     */
    public void setAutopage(int autopage) {
        this.autopage = autopage;
    }

    /** Gets the fmhparm value.
     * 
     * @return the fmhparm value
     */
    public String getFmhParm() {
        return fmhparm;
    }

    /** Sets the fmhparm value.
     * 
     * @param fmhparm the fmhparm value to set
     */
    public void setFmhParm(String fmhparm) {
        this.fmhparm = fmhparm;
    }

    /** Gets whether last.
     * 
     * @return true if last
     */
    public boolean isLast() {
        return last;
    }

    /** Sets whether last.
     * 
     * @param last true if last
     */
    public void setLast(boolean last) {
        this.last = last;
    }

    /** Gets the mode.
     * 
     * @return the mode
     */
    @Override
    public int getMode() {
        // This overrides the superclass so that getMode and setMode both use the mode field of
        // this class.
        return mode;
    }

    /** Sets the mode.
     * @param mode the mode
     */
    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Gets whether operpurge.
     * 
     * @return true if operpurge
     */
    public boolean isOperPurge() {
        return operpurge;
    }

    /** Sets whether operpurge.
     * @param operpurge operpurge
     */
    public void setOperPurge(boolean operpurge) {
        this.operpurge = operpurge;
    }

    /** Gets whether release.
     * 
     * @return true if release
     */
    public boolean isRelease() {
        return release;
    }

    /** Sets whether release.
     * @param release release
     */
    public void setRelease(boolean release) {
        this.release = release;
    }

    /** Gets whether retain.
     * 
     * @return true if retain
     */
    public boolean isRetain() {
        return retain;
    }

    /** Sets whether retain.
     * @param retain retain
     */
    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    /** Gets the trailer value.
     * 
     * @return the trailer
     */
    public byte[] getTrailer() {
        // Returns the stored array itself, not a copy.
        return trailer;
    }

    /** Sets the trailer value.
     * @param trailer the trailer value
     */
    public void setTrailer(byte[] trailer) {
        // The trailer array is kept by reference and not copied.
        this.trailer = trailer;
    }

    /** Gets the transid value.
     * 
     * @return the transid
     */
    public String getTransId() {
        return transid;
    }

    /** Sets the transid value.
     * @param transid the transid
     */
    public void setTransId(String transid) {
        this.transid = transid;
    }
}
