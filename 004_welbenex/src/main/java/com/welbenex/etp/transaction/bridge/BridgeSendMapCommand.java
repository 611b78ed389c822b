package com.welbenex.etp.transaction.bridge;

/** Bridge send map command content.
 * 
 *
 */
public class BridgeSendMapCommand extends BridgeSendControlCommand {
    /** Whether this is a SEND MAPPINGDEV command. */
    private boolean isMappingDevType;
    
    /** Dataonly value. */
    private boolean dataonly;
    
    /** Fmhparm value. */
    private String fmhparm;
    
    /** From location. */
    private byte[] from;
    
    /** Length of from location. */
    private int length;
    
    /** Maponly value. */
    private boolean maponly;

    /** Mapping device. */
    private String mappingdev;

    /** Mapset value. */
    private String mapset;
    
    /** Name value. */
    private String name;

    /** Whether nleom. */
    private boolean nleom;

    /** Whether noflush. */
    private boolean noflush;

    /** Constructs a SEND MAP command. */
    public BridgeSendMapCommand() {
        // A plain SEND MAP, so getType returns 2.
        this(false);
    }
    
    /** Constructs the command.
     * 
     * @param isMappingDevType true if this is a SEND MAPPINGDEV command
     */
    public BridgeSendMapCommand(boolean isMappingDevType) {
        super();
        // Fixed for the life of the object because there is no setter, so getType stays at 3 or 2.
        this.isMappingDevType = isMappingDevType;
    }
    
    /** Returns the SEND MAPPINGDEV or SEND MAP command type. */
    @Override
    public int getType() {
        // The code is 3 for MAPPINGDEV and 2 for MAP, which are the values between SEND CONTROL's
        // 1 and SEND PAGE's 4.
        return isMappingDevType() ? 3 : 2;
    }

    /** Initializes the object.
     * 
     * @param name name
     * @param mapset mapset
     * @param from from
     * @param length length
     * @param maponly maponly
     * @param dataonly dataonly
     */
    public void initMap(String name, String mapset, byte[] from, int length,
            boolean maponly, boolean dataonly) {
        // The extra options default to null mappingdev, false nleom, null fmhparm and false
        // noflush, which overwrites any earlier values.
        initMap(name, mapset, from, length, maponly, dataonly, null, false, null, false);
    }

    /** Initializes the object.
     * 
     * @param name name
     * @param mapset mapset
     * @param from from
     * @param length length
     * @param maponly maponly
     * @param dataonly dataonly
     * @param mappingdev mappingdev
     */
    public void initMap(String name, String mapset, byte[] from, int length,
            boolean maponly, boolean dataonly, String mappingdev) {
        initMap(name, mapset, from, length, maponly, dataonly, mappingdev, false, null, false);
    }

    /** Initializes the object.
     * 
     * @param name name
     * @param mapset mapset
     * @param from from
     * @param length length
     * @param maponly maponly
     * @param dataonly dataonly
     * @param mappingdev mappingdev
     * @param nleom nleom
     * @param fmhparm fmhparm
     */
    public void initMap(String name, String mapset, byte[] from, int length,
            boolean maponly, boolean dataonly, String mappingdev, boolean nleom, String fmhparm) {
        initMap(name, mapset, from, length, maponly, dataonly, mappingdev, nleom, fmhparm, false);
    }

    /** Initializes the object.
     * 
     * @param name name
     * @param mapset mapset
     * @param from from
     * @param length length
     * @param maponly maponly
     * @param dataonly dataonly
     * @param mappingdev mappingdev
     * @param nleom nleom
     * @param fmhparm fmhparm
     * @param noflush whether noflush
     */
    public void initMap(String name, String mapset, byte[] from, int length,
            boolean maponly, boolean dataonly, String mappingdev, boolean nleom, String fmhparm, boolean noflush) {
        // Only the map fields are set here, and inherited control fields such as cursor and erase
        // are left unchanged, so set them through initControl.
        this.name = name;
        this.mapset = mapset;
        // The buffer is stored by reference, and length is not checked against from.length.
        this.from = from;
        this.length = length;
        this.maponly = maponly;
        this.dataonly = dataonly;
        this.mappingdev = mappingdev;
        this.nleom = nleom;
        this.fmhparm = fmhparm;
        this.noflush = noflush;
    }

    /** Whether this is a mapping device type.
     * 
     * @return true if this is a mapping device type
     */
    public boolean isMappingDevType() {
        // Fixed at construction.
        return isMappingDevType;
    }

    /** Gets the DATAONLY value.
     * 
     * @return DATAONLY
     */
    public boolean isDataOnly() {
        return dataonly;
    }

    /** Sets the DATAONLY value.
     * 
     * @param dataonly DATAONLY
     */
    public void setDataOnly(boolean dataonly) {
        this.dataonly = dataonly;
    }

    /** Gets the FMHPARM.
     * 
     * @return FMHPARM
     */
    public String getFmhParm() {
        return fmhparm;
    }

    /** Sets the FMHPARM.
     * 
     * @param fmhparm FMHPARM
     */
    public void setFmhParm(String fmhparm) {
        this.fmhparm = fmhparm;
    }

    /** Gets the from location.
     * 
     * @return the from location
     */
    public byte[] getFrom() {
        // Returns the stored buffer itself, not a copy.
        return from;
    }

    /** Sets from location.
     * 
     * @param from the from location to set
     */
    public void setFrom(byte[] from) {
        this.from = from;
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

    /** Gets the MAPONLY value.
     * 
     * @return MAPONLY
     */
    public boolean isMapOnly() {
        return maponly;
    }

    /** Sets the MAPONLY value.
     * 
     * @param maponly MAPONLY
     */
    public void setMapOnly(boolean maponly) {
        this.maponly = maponly;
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

    /** Gets the NLEOM value.
     * 
     * @return NLEOM
     */
    public boolean isNlEom() {
        return nleom;
    }

    /** Sets the NLEOM value.
     * 
     * @param nleom NLEOM
     */
    public void setNlEom(boolean nleom) {
        this.nleom = nleom;
    }

    /** Gets the noflush value.
     * 
     * @return noflush
     */
    public boolean isNoFlush() {
        // Defaults to false, and the shorter initMap forms reset it to false.
        return noflush;
    }

    /** Sets the noflush value.
     * 
     * @param noflush noflush
     */
    public void setNoFlush(boolean noflush) {
        this.noflush = noflush;
    }
}
