/*
 * Holds a database definition: its name, access method, DD and device strings, one root SEGM plus
 * a flat list of child SEGMs, record size limits and an SSA key size. Callers build it with the
 * four-string constructor, then call setRootSegment, then call add for each child, and look
 * segments up by name with find. The copy constructor gives an independent child list but shares
 * the root segment object with the source.
 */
package com.welbenex.eims.dli;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("javadoc")
public class DBD implements Serializable
{
	private static final long serialVersionUID = 7159428137239542112L;

	private String Name ;
    private String Access ;
    private String DD ;
    private String Device ;
    /**
     * Null until setUniqueSSA is called, so getUniqueSSA can return null as a third, not-yet-known
     * state.
     */
    private Boolean AllKeysUnique ;
    private SEGM RootSegment ;
    /**
     * Children are kept in insertion order with no nesting; each SEGM carries its own parent name.
     */
    private ArrayList<SEGM> ChildSegments ;
    private int MinRecSize ;
    private int MaxRecSize ;  
    private int SSAKeySize ;

    public DBD(String n, String a, String d, String o) 
    {
        Name = n ;
        Access = a ;
        DD = d;
        Device = o; 
        AllKeysUnique = null ;
        RootSegment = null ;
        ChildSegments = new ArrayList<SEGM>();
    }
    
    public DBD(DBD retDbd)
    {
        Name = retDbd.Name;
        Access = retDbd.Access;
        DD = retDbd.DD;
        Device = retDbd.Device;
        AllKeysUnique = retDbd.AllKeysUnique;
        RootSegment = retDbd.RootSegment;
        MinRecSize = retDbd.MinRecSize;
        MaxRecSize = retDbd.MaxRecSize;
        SSAKeySize = retDbd.SSAKeySize;
        ChildSegments = new ArrayList<SEGM>();
        
        // Copying each child keeps field lists independent between this DBD and the source.
        for (SEGM segm : retDbd.ChildSegments) {
            ChildSegments.add(new SEGM(segm));
        }
    }
    
    public String getName() {
        return Name;
    }
    
    public String getAccess() {
        return Access;
    }

    
    public void setDD(String dd) {
        DD = dd;
    }
    
    public void setDevice(String device) {
        Device = device;
    }
    
    public String getDD() {
        return DD;
    }
    
    public String getDevice() {
        return Device;
    }
    
    public SEGM getRootSeg() {
        return RootSegment;
    }
    
    public ArrayList<SEGM> getChildSegs() {
        return ChildSegments;
    }
    
    public void setMinRecSize(int size) {
        MinRecSize = size;
    }
    
    public int getMinRecSize() {
        return MinRecSize;
    }
    
    public void setMaxRecSize(int size) {
        MaxRecSize = size;
    }
    
    public int getMaxRecSize() {
        return MaxRecSize;
    }
    
    public void setSSAKeySize(int size) {
        SSAKeySize = size;
    }
    
    public int getSSAKeySize() {
        return SSAKeySize;
    }
    
    // toString override
    @Override
    public String toString() {
        return "DBD: " + Name + "," + Device + "," + DD + ",(" + RootSegment + ")," + ChildSegments; 
    }
    // Methods
    public void setRootSegment(SEGM root) {
        RootSegment = root; 
    }

    public void setUniqueSSA(boolean b) {
        AllKeysUnique = b; 
    }

    public Boolean getUniqueSSA() {
        return  AllKeysUnique; 
    }

    public void add(SEGM segm) {
        ChildSegments.add(segm); 
    }

    /**
     * Searches the root first, then the children in insertion order, and returns the first segment
     * whose name matches exactly, or null if none does; a null name returns the root, so
     * find(null) gives the top of the hierarchy.
     */
    public SEGM find(String name) {
        
        if (name == null)
            return RootSegment;
        
        if (RootSegment.getName().equals(name))
            return RootSegment;
        
        for(SEGM segm : getChildSegs()) {
            if (segm.getName().equals(name))
                return segm;
        }
        
        return null;
    }
}
