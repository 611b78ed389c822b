package com.welbenex.etp.transaction.bridge;

/** The data required to process a CPI-C or APPC API call.
 */
public class BridgeProcessData {
	/** The process name or conversation id. */
	private String procname;

	/** The partner name or session name. */
	private String partner;

	/** The list of PIPs for this call. */
	private byte[] piplist;

	/** The sync level for this call. */
	private int synclevel;

	/** Constructs the object with the specified values.
	 * 
	 * @param procname the process name or conversation id
	 * @param partner the partner name or session name
	 * @param piplist the list of PIPs for this call
	 * @param synclevel the sync level for this call
	 */
	public BridgeProcessData(String procname, String partner,
			byte[] piplist, int synclevel) {
		// The PIP list is stored by reference, not copied.
		super();
		this.procname = procname;
		this.partner = partner;
		this.piplist = piplist;
		// The sync level is kept as given with no range check.
		this.synclevel = synclevel;
	}

	/** Gets the process name.
	 * 
	 * @return the process name or conversation id
	 */
	public String getProcessName() {
		// Depending on the call, this holds either a process name or a conversation id.
		return procname;
	}

	/** Sets the process name.
	 * 
	 * @param procname the process name or conversation id to set
	 */
	public void setProcessName(String procname) {
		this.procname = procname;
	}

	/** Gets the partner name or session name.
	 * 
	 * @return the partner name or session name
	 */
	public String getPartner() {
		return partner;
	}

	/** Sets the partner name or session name.
	 * 
	 * @param partner the partner name or session name to set
	 */
	public void setPartner(String partner) {
		this.partner = partner;
	}

	/** Gets the list of PIPs for this call.
	 * 
	 * @return the piplist
	 */
	public byte[] getPIPList() {
		// Returns the stored array itself, so any change to it is visible to every holder of this
		// object.
		return piplist;
	}

	/** Sets the list of PIPs for this call.
	 * 
	 * @param piplist the piplist to set
	 */
	public void setPIPList(byte[] piplist) {
		this.piplist = piplist;
	}

	/** Gets the sync level for this call.
	 * 
	 * @return the sync level
	 */
	public int getSyncLevel() {
		return synclevel;
	}

	/** Sets the sync level for this call.
	 * 
	 * @param synclevel the synclevel to set
	 */
	public void setSyncLevel(int synclevel) {
		this.synclevel = synclevel;
	}


}
