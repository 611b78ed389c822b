package com.welbenex.etp.transaction.bridge;

/** Bridge receive map command content.
 * 
 *
 */
public class BridgeReceiveMapCommand implements BridgeReceiveCommand {
    /** Whether this is a RECEIVE MAPPINGDEV command. */
	private boolean isMappingDevType;
	
    /** ASIS. */
    private boolean asis;
    
    /** From location. */
    private byte[] from;
    
    /** In partition. */
    private String inpartn;
    
    /** Length of from location. */
    private int length;
    
    /** Mapping device. */
	private String mappingdev;
	
	/** Map set. */
	private String mapset;
	
	/** Name. */
	private String name;
	
	/** Whether terminal. */
	private boolean terminal;
	
    /** Constructs a RECEIVE MAP command. */
	public BridgeReceiveMapCommand() {
		// A plain RECEIVE MAP, so getType returns 17.
		this(false);
	}
	
	/** Constructs the command.
	 * 
	 * @param isMappingDevType true if this is a RECEIVE MAPPINGDEV command
	 */
	public BridgeReceiveMapCommand(boolean isMappingDevType) {
		super();
		// Terminal defaults to true so that a command that never calls initMap reads from the
		// terminal.
		terminal = true;
		this.isMappingDevType = isMappingDevType;
	}
	
	/** Returns the RECEIVE MAPPINGDEV or RECEIVE MAP command type. */
	@Override
	public int getType() {
		// The code is 18 for MAPPINGDEV and 17 for MAP, and it is fixed at construction because
		// isMappingDevType has no setter.
		return isMappingDevType() ? 18 : 17;
	}

	/** Initializes the object.
	 * 
	 * @param name name
	 * @param mapset mapset
	 * @param asis ASIS
	 * @param inpartn in partition
	 */
	public void initMap(String name, String mapset, boolean asis, String inpartn) {
		// This terminal form leaves from and length untouched, so values from an earlier
		// initMap(from) call stay in place.
		this.name = name;
		this.mapset = mapset;
		this.terminal = true;
		this.asis = asis;
		this.inpartn = inpartn;
	}

	/** Initializes the object.
	 * 
	 * @param name name
	 * @param mapset mapset
	 * @param from from location
	 * @param length length
	 */
	public void initMap(String name, String mapset, byte[] from, int length) {
		// This form reads from a buffer, so it clears terminal, asis and inpartn, which only apply
		// to terminal input.
		this.name = name;
		this.mapset = mapset;
		this.from = from;
		this.length = length;
		this.terminal = false;
		this.asis = false;
		this.inpartn = null;
	}

	/** Whether this is a mapping device type.
	 * 
	 * @return true if this is a mapping device type
	 */
	public boolean isMappingDevType() {
		return isMappingDevType;
	}

	/** Gets the from location.
	 * 
	 * @return the from location
	 */
	public byte[] getFrom() {
		// The reference is null unless the buffer form of initMap or setFrom has been used.
		return from;
	}

	/** Sets from location.
	 * 
	 * @param from the from location to set
	 */
	public void setFrom(byte[] from) {
		this.from = from;
	}

	/** Gets in partition.
	 * 
	 * @return in partition
	 */
	public String getInPartition() {
		return inpartn;
	}

	/** Sets in partition.
	 * 
	 * @param inpartn in partition to set
	 */
	public void setInPartition(String inpartn) {
		this.inpartn = inpartn;
	}

	/** Gets the length.
	 * 
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/** Sets the length.
	 * 
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/** Gets the mapping device.
	 * 
	 * @return the mapping device
	 */
	public String getMappingDev() {
		return mappingdev;
	}

	/** Sets the mapping device.
	 * 
	 * @param mappingdev the mapping device to set
	 */
	public void setMappingDev(String mappingdev) {
		this.mappingdev = mappingdev;
	}

	/** Gets the map set name.
	 * 
	 * @return the map set name
	 */
	public String getMapSet() {
		return mapset;
	}

	/** Sets the map set name.
	 * 
	 * @param mapset the map set name
	 */
	public void setMapSet(String mapset) {
		this.mapset = mapset;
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

	/** Gets whether the to and from locations are terminals.
	 * 
	 * @return true if the to and from locations are terminals
	 */
	public boolean isTerminal() {
		return terminal;
	}

	/** Sets whether the to and from locations are terminals.
	 * 
	 * @param terminal whether the to and from locations are terminals
	 */
	public void setTerminal(boolean terminal) {
		this.terminal = terminal;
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

}
