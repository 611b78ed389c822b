package com.welbenex.etp.transaction.bridge;

/** Bridge receive terminal control command content.
 * 
 *
 */
public class BridgeReceiveTerminalControlCommand extends
        BridgeConversationCommand implements BridgeReceiveCommand  {
    /** Whether a buffer is supplied. */
    private boolean buffer;
    
    /** Whether a passbk is used. */
    private boolean passbk;
    
    /** Returns the RECEIVE terminal control command type. */
    @Override
	public int getType() {
		// Overrides the conversation code 32 with 16 while keeping every inherited conversation
		// field.
		return 16;
	}


    /** Gets whether a buffer is supplied.
     * 
     * @return BUFFER
     */
    public boolean isBuffer() {
        // Defaults to false, just like passbk.
        return buffer;
    }

    /** Sets whether a buffer is supplied.
     * 
     * @param buffer BUFFER
     */
    public void setBuffer(boolean buffer) {
        this.buffer = buffer;
    }

    /** Gets whether a PASSBK is used.
     * 
     * @return PASSBK
     */
    public boolean isPassbook() {
        return passbk;
    }

    /** Sets whether a PASSBK is used.
     * 
     * @param passbk PASSBK
     */
    public void setPassbook(boolean passbk) {
        this.passbk = passbk;
    }

}
