package com.welbenex.etp.transaction.bridge;

/** Bridge receive partition command content.
 * 
 *
 */
public class BridgeReceivePartitionCommand implements BridgeReceiveCommand {

    /** Name. */
    private String name;
    
    /** Whether ASIS. */
    private boolean asis;
    
    /** Returns the RECEIVE PARTITION command type. */
	@Override
	public int getType() {
		// The RECEIVE PARTITION command type code is 19.
		return 19;
	}

    /** Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /** Sets the name.
     * 
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /** Gets whether ASIS.
     * 
     * @return ASIS
     */
    public boolean isASIS() {
        // Defaults to false until it is set.
        return asis;
    }

    /** Sets whether ASIS.
     * 
     * @param asis ASIS
     */
    public void setASIS(boolean asis) {
        this.asis = asis;
    }



}
