package com.welbenex.etp.transaction.bridge;

import com.welbenex.ecs.exec.LogSetup;

/** Bridge command result content.
 * 
 *
 */
public class BridgeCommandResult {
    /** The data. */
    private byte[] data;

    /** Whether the content has been truncated. */
    private boolean istruncated;

    /** The conversation state. */
    private int state;
    
    /** The conversation id. */
    private String convid;
    
    /** The AID key. */
    private char aid;
    
    /** The cursor position. */
    private int cposn;

    /** ALLOCATED state. */
    public static final int STATE_ALLOCATED = 'Q';
    
    /** CONF FREE state. */
    public static final int STATE_CONFFREE = 'R';
    
    /** CONF RECEIVE state. */
    public static final int STATE_CONFRECEIVE = 'S';
    
    /** CONF SEND state. */
    public static final int STATE_CONFSEND = 'T';
    
    /** FREE state. */
    public static final int STATE_FREE = 'U';
    
    /** PENDFREE state. */
    public static final int STATE_PENDFREE = 'V';
    
    /** PENDRECEIVE state. */
    public static final int STATE_PENDRECEIVE = 'W';
    
    /** RECEIVE state. */
    public static final int STATE_RECEIVE = 'X';
    
    /** ROLLBACK state. */
    public static final int STATE_ROLLBACK = 'Y';
    
    /** SEND state. */
    public static final int STATE_SEND = 'Z';
    
    /** SYNCFREE state. */
    public static final int STATE_SYNCFREE = '[';
    
    /** SYNCRECEIVE state. */
    public static final int STATE_SYNCRECEIVE = '\\';
    
    /** SYNCSEND state. */
    public static final int STATE_SYNCSEND = ']';
    
    /** Default constructor. */
    public BridgeCommandResult() {
        // Do nothing
    }

    /** Create the object with the specified data.
     * 
     * @param data the data
     */
    public BridgeCommandResult(byte[] data) {
        super();
        this.data = data;
    }

    /** Create the object with the specified data.
     * 
     * @param data the data
     * @param istruncated whether the data has been truncated
     */
    public BridgeCommandResult(byte[] data, boolean istruncated) {
        super();
        this.data = data;
        // The other constructors leave istruncated false, so this is the only constructor that can
        // mark the data as cut short.
        this.istruncated = istruncated;
    }

    /** Get data.
     * 
     * @return data
     */
    public byte[] getData() {
        return data;
    }

    /** Set data.
     * 
     * @param data the data
     */
    public void setData(byte[] data) {
        // The array is kept by reference, so the logged text and the later getData result follow
        // any changes the caller makes.
        this.data = data;
        if (LogSetup.IS_LOGGING) {
            // This logs the data with the platform default charset and throws a
            // NullPointerException when data is null while finest logging is on.
            LogSetup.LOGGER.finest("data=" + new String(this.data) + "<<<");
        }        
    }

    /** Whether the data has been truncated.
     * 
     * @return true if the data has been truncated
     */
    public boolean isTruncated() {
        return istruncated;
    }

    /** Sets whether the data has been truncated.
     * 
     * @param istruncated the istruncated to set
     */
    public void setTruncated(boolean istruncated) {
        this.istruncated = istruncated;
    }

    /** Gets the conversation state.
     * 
     * @return the conversation state
     */
    public int getState() {
        // The value should be one of the STATE_ constants, which are the consecutive character
        // codes from 'Q' up to ']', but a state that was never set stays 0.
        return state;
    }

    /** Sets the conversation state.
     * 
     * @param state the conversation state
     */
    public void setState(int state) {
        // No range check is made, so any int is accepted, including values outside the STATE_
        // codes.
        this.state = state;
    }

    /** Gets the conversation id.
     * 
     * @return the conversation id
     */
    public String getConversationId() {
        return convid;
    }

    /** Sets the conversation id.
     * 
     * @param convid the conversation id
     */
    public void setConversationId(String convid) {
        this.convid = convid;
    }

    /** Gets the AID key.
     * 
     * @return the AID key
     */
    public char getAID() {
        // This is the char 0 until setAID is called.
        return aid;
    }

    /** Sets the AID key.
     * 
     * @param aid the AID key to set
     */
    public void setAID(char aid) {
        this.aid = aid;
    }

    /** Gets the cursor position.
     * 
     * @return the cursor position
     */
    public int getCursorPosition() {
        // The default is 0 when the cursor position is never set, unlike CURSOR_NOT_SET in
        // BridgeSendControlCommand.
        return cposn;
    }

    /** Sets the cursor position.
     * 
     * @param cposn the cursor position to set
     */
    public void setCursorPosition(int cposn) {
        this.cposn = cposn;
    }

}
