package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The transaction facility. 
 *  The task information is returned by getCurrentTaskInformation.
 */
public interface BridgeFacility extends TransactionService {  
    /** Gets the current task information.
     * 
     * @return the current task information
     */
    TaskInfo getCurrentTaskInformation();

    /** Gets the user security interface.
     * 
     * @return the user security interface
     */
    SecurityInterface getUserSecurityInterface();

    /** Returns the facility control information value. 
     * 
     * @return the facility control information value
     */
    int getFCI();

    /** Returns the facility id.
     * 
     * @return the facility id
     */
    String getFacilityId();

    /** Gets the next transaction id.
     * 
     * @return the next transaction id
     */
    String getNextTransactionId();

    /** Sets the next transaction id.
     * 
	 * @param transactionId the next transaction id - null means do not invoke next transaction
	 * @param immediate whether the next transaction is to be spawned as soon as this activity ends
     */
    void setNextTransactionId(String transactionId, boolean immediate);

    /** Whether the next transaction is to be spawned as soon as this activity ends.
     * 
     * @return true if the next transaction is to be spawned as soon as this activity ends
     */
    boolean isNextTransactionImmediate();
    
    /** Signals that the programmatic activity is over. */
    void endActivity();
    
    /** Returns the commarea that was received when this activity started or
     *  which will be passed to the next activity.
     *  
     * @return the commarea that was received when this activity started or
     *  which will be passed to the next activity
     */
    CommArea getNextCommArea();

    /** Sets the commarea to be passed on the next relink.
     * 
     * @param commArea the next comm area
     */
    void setNextCommArea(CommArea commArea);

    /** Gets the next comm channel. 
     * 
     * @return the next comm channel
     */
    CommChannel getNextCommChannel();

    /** Sets the comm channel.
     * 
     * @param commChannel the comm channel to be used during the next XCTL
     */
    void setNextCommChannel(CommChannel commChannel);

    /** Gets the program information for the xctl.
     * 
     * @return the program information for the xctl
     */
    Program getXCTLProgram();
    
    /** Sets the program information for the xctl.
     * 
     * @param program the program information for the xctl
     */
    void setXCTLProgram(Program program);
    
    /** Perform a CONVERSE. 
     *  
     * @param context the conversation context
     * 
     * @return the result of the command
     */
    BridgeCommandResult converse(BridgeConversationCommand context);

    /** Perform a SEND. 
     *  
     * @param context the conversation context
     * 
     * @return the result of the command
     */
    BridgeCommandResult send(BridgeSendCommand context);

    /** Set the result of a RECEIVE.
     * 
     * @param context the conversation context
     */
    void setReceiveResult(BridgeCommandResult context);

    /** Perform a RECEIVE. 
     *  
     * @param context the conversation context
     * @return the result of the command
     */
    BridgeCommandResult receive(BridgeReceiveCommand context);

    /** Perform an allocate.
     * 
	 * @param sessName the session name
	 * @param destName the destination name
	 * @param userId the user id
	 * @param password the password
 	 * @param hasConfirm whether the allocate has a confirm phrase
     * 
     * @return the result of the allocate
     */
    BridgeCommandResult allocate(String sessName, String destName, String userId,
    		String password, boolean hasConfirm);

    /** Gets the conversation context.
     * 
     * @param convId the conversation id
     * @param destName the name of the destination to which a connection is to be made
     * 
     * @return the conversation context
     */
    ConversationBridgeFacility getConversation(String convId, String destName);

    /** Stores the input attach data for later retrieval.
     * 
     * @param partner the partner
     * @param hc the attach header control block data
     */
    void buildAttach(String partner, BridgeAttachHeaderControlBlock hc);

    /** Retrieves the attach header data previously stored by buildAttach method.
     * 
     * @param process the local process
     * @param resource the local resource
     * @param partner the remote partner
     * 
     * @return the attach header data previously stored by buildAttach
     */
    BridgeAttachHeaderControlBlock extractAttach(String process, String resource,
            String partner);

    /** Waits for some event before continuing. */
    void waitSignal();

    /** Frees the facility.
     * 
     * @return the exit code
     */
	int free();

	/** Copies the data to the specified LDC.
	 * 
	 * @param ldc the logical device code
	 * @param ctl the control character
	 * @param asis true if the copy is with ASIS
	 */
	void issueCopy(String ldc, char ctl, boolean asis);

	/** Logoff a 3270 session. */
	void issueDisconnect();

	/** Prints a screen. */
	void issuePrint();

	/** Returns to an application (or 3270), leaving the device displayed.
	 * 
	 * @param cursor the cursor option
	 * @param formfeed whether a formfeed should be done
	 */
	void issueEnd(boolean cursor, boolean formfeed);

	/** Ends a data chaining session. */
	void issueEODS();

	/** Erases all unprotected fields.
	 * 
	 * @param controlWithAttr whether the erase screen control should include attributes
	 */
	void issueEraseAllUnprotectedFields(boolean controlWithAttr);

	/** Loads a specified mapset or partition set.
	 * 
	 * @param mapsetPartitionSetName the mapset partition set name
	 * @param wholeName whether the whole name should be used
	 */
	void issueLoad(String mapsetPartitionSetName, boolean wholeName);

	/** Passes the data to the requested transaction.
	 * 
	 * @param transid the requested transaction id
	 * @param fromData the data to pass
	 * @param confirm whether to expect confirmation
	 * @param syncOnRelease the sync on release value
	 * @param syncOnly whether to perform only a sync
	 */
	void issuePass(String transid, byte[] fromData, boolean confirm,
			String syncOnRelease, boolean syncOnly);

	/** Creates a bridge command.
	 * 
	 * @param component the bridge component
	 * 
	 * @return the bridge command
	 */
	BridgeCommand createBridgeCommand(int component);

	/** Gets the console error stream.
	 * 
	 * @return the console error stream.
	 * 
	 * @exception IOException thrown if an error occurs while accessing the stream
	 */
	OutputStream getConsoleErrorStream() throws IOException;

	/** Gets the console output stream.
	 * 
	 * @return the console output stream.
	 * 
	 * @exception IOException thrown if an error occurs while accessing the stream
	 */
	OutputStream getConsoleOutputStream() throws IOException;

	/** Gets the console input stream.
	 * 
	 * @return the console input stream.
	 * 
	 * @exception IOException thrown if an error occurs while accessing the stream
	 */
	InputStream getConsoleInputStream() throws IOException;

	/** Dumps the specified object.
	 * 
	 * @param obj the object to dump
	 */
	void dump(Object obj);

	/** Dumps the specified object with the specified message.
	 * 
	 * @param message the message
	 * @param obj the object to dump
	 */
	void dump(String message, Object obj);

}
