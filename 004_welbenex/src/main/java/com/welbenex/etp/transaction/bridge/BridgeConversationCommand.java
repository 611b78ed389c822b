package com.welbenex.etp.transaction.bridge;

/** Bridge conversation command content.
 * 
 *
 */
public class BridgeConversationCommand implements BridgeCommand {
    /** The session name. */
    private String session;
    
    /** Whether ASIS. */
    private boolean asis;
    
    /** The attach id. */
    private String attachid;
    
    /** The conversation id. */
    private String convid;

    /** The control character. */
    private char ctlchar;
        
    /** Whether DEFRESP. */
    private boolean defresp;
    
    /** The destination. */
    private String dest;
    
    /** Erase value. */
    private int erase;

    /** Whether FMH. */
    private boolean fmh;
    
    /** Flength value. */
    private int flength;
    
    /** From buffer. */
    private byte[] from;
    
    /** The logical device code. */
    private String ldc;
    
    /** Whether leave keyboard locked. */
    private boolean leavekb;
    
    /** The length value. */
    private int length;
    
    /** The lineaddr value. */
    private int lineaddr;

    /** The maxlength value. */
    private int maxlength;
    
    /** The notruncate value. */
    private boolean notruncate;
    
    /** The pseudobin value. */
    private boolean pseudobin;

    /** The structured fields value. */
    private boolean strfield;
    
    /** Returns the conversation command type. */
    @Override
    public int getType() {
        // The command type code is 32 and is overridden to 16 by
        // BridgeReceiveTerminalControlCommand, so code that dispatches on the type must check
        // getType and not instanceof.
        return 32;
    }

    /** Gets ASIS.
     * 
     * @return true/false
     */
    public boolean isASIS() {
        return asis;
    }

    /** Sets ASIS.
     * 
     * @param asis true/false
     */
    public void setASIS(boolean asis) {
        this.asis = asis;
    }

    /** Gets attachid.
     * 
     * @return the attachid
     */
    public String getAttachId() {
        return attachid;
    }

    /** Sets attachid.
     * 
     * @param attachid the attachid to set
     */
    public void setAttachId(String attachid) {
        this.attachid = attachid;
    }

    /** Gets conversationid.
     * 
     * @return the conversationid
     */
    public String getConversationId() {
        return convid;
    }

    /** Sets conversationid.
     * 
     * @param convid the conversationid to set
     */
    public void setConversationId(String convid) {
        this.convid = convid;
    }

    /** Gets the control character.
     * 
     * @return the control character
     */
    public char getControlCharacter() {
        // The default is the char 0, so a control character that was never set cannot be told
        // apart from an explicit zero.
        return ctlchar;
    }

    /** Sets the control character.
     * 
     * @param ctlchar the control character
     */
    public void setControlCharacter(char ctlchar) {
        this.ctlchar = ctlchar;
    }

    /** Gets defresp.
     * 
     * @return the defresp
     */
    public boolean isDefiniteResponse() {
        return defresp;
    }

    /** Sets defresp.
     * 
     * @param defresp the defresp to set
     */
    public void setDefiniteResponse(boolean defresp) {
        this.defresp = defresp;
    }

    /** Gets destination.
     * 
     * @return the destination
     */
    public String getDestination() {
        return dest;
    }

    /** Sets destination.
     * 
     * @param dest the destination to set
     */
    public void setDestination(String dest) {
        this.dest = dest;
    }

    /** Gets erase.
     * 
     * @return the erase
     */
    public int getErase() {
        return erase;
    }

    /** Sets erase.
     * 
     * @param erase the erase to set
     */
    public void setErase(int erase) {
        // Erase is held as an int code and not a flag; no range check is made.
        this.erase = erase;
    }

    /** Gets flength.
     * 
     * @return the flength
     */
    public int getFLength() {
        return flength;
    }

    /** Sets flength.
     * 
     * @param flength the flength to set
     */
    public void setFLength(int flength) {
        this.flength = flength;
    }

    /** Gets from.
     * 
     * @return the from
     */
    public byte[] getFrom() {
        // Returns the stored buffer itself, with no copy made.
        return from;
    }

    /** Sets from.
     * 
     * @param from the from to set
     */
    public void setFrom(byte[] from) {
        // The buffer is kept by reference, and flength and length are set separately, so nothing
        // ties either of them to from.length.
        this.from = from;
    }

    /** Gets fmh.
     * 
     * @return the fmh
     */
    public boolean isFMH() {
        return fmh;
    }

    /** Sets fmh.
     * 
     * @param fmh the fmh to set
     */
    public void setFMH(boolean fmh) {
        this.fmh = fmh;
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

    /** Gets the leavekb value.
     * 
     * @return the leavekb value
     */
    public boolean isLeaveKeyboardLocked() {
        return leavekb;
    }

    /** Sets the leavekb value.
     * 
     * @param leavekb the leavekb value
     */
    public void setLeaveKeyboardLocked(boolean leavekb) {
        this.leavekb = leavekb;
    }

    /** Gets the length value.
     * 
     * @return the length value
     */
    public int getLength() {
        // Defaults to 0, and nothing checks it against maxlength or against the from buffer.
        return length;
    }

    /** Sets the length value.
     * 
     * @param length the length value
     */
    public void setLength(int length) {
        this.length = length;
    }

    /** Gets the line address value.
     * 
     * @return the line address value
     */
    public int getLineAddress() {
        return lineaddr;
    }

    /** Sets the line address value.
     * 
     * @param lineaddr the line address value
     */
    public void setLineAddress(int lineaddr) {
        this.lineaddr = lineaddr;
    }

    /** Gets the maxlength value.
     * 
     * @return the maxlength value
     */
    public int getMaxLength() {
        // Defaults to 0, and no rule links it to length here.
        return maxlength;
    }

    /** Sets the maxlength value.
     * @param maxlength the maxlength value to set
     */
    public void setMaxLength(int maxlength) {
        this.maxlength = maxlength;
    }

    /** Gets the notruncate value.
     * 
     * @return the notruncate value
     */
    public boolean isNoTruncate() {
        // Like every boolean flag in this class, it defaults to false until it is set.
        return notruncate;
    }

    /** Sets the notruncate value.
     * 
     * @param notruncate the notruncate value
     */
    public void setNoTruncate(boolean notruncate) {
        this.notruncate = notruncate;
    }

    /** Gets the pseudobin value.
     * 
     * @return the pseudobin value
     */
    public boolean isPseudoBinary() {
        return pseudobin;
    }

    /** Sets the pseudobin value.
     * 
     * @param pseudobin the pseudobin value
     */
    public void setPseudoBinary(boolean pseudobin) {
        this.pseudobin = pseudobin;
    }

    /** Gets session.
     * 
     * @return the session
     */
    public String getSession() {
        return session;
    }

    /** Sets session.
     * 
     * @param session the session to set
     */
    public void setSession(String session) {
        this.session = session;
    }

    /** Gets the structured fields value.
     * 
     * @return the structured fields value
     */
    public boolean isStructuredFields() {
        return strfield;
    }

    /** Sets the structured fields value.
     * 
     * @param strfield the structured fields value
     */
    public void setStructuredFields(boolean strfield) {
        this.strfield = strfield;
    }

}
