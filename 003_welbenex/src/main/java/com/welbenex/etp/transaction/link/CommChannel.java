/*
 * Holds a named set of CommContainer objects, keyed by each container's own name, with a flag that
 * can block new additions. The backing map is created lazily, so lookups, removals and clearing
 * before the first put just return null or do nothing.
 */
package com.welbenex.etp.transaction.link;

import java.util.HashMap;
import java.util.Iterator;

public class CommChannel {

    String name;
    /**
     * Stays null until the first put or iterator call creates it.
     */
    HashMap<String,CommContainer> containers;
    boolean readOnly;
    
    protected CommChannel(){
    }

    public CommChannel(String channelName){
        name = channelName;
        readOnly = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String channelName) {
        this.name = channelName;
    }

    /*
     * Determine if this channel can receive data
     * 
     * @return true if channel is read only
     */
    public boolean isReadOnly(){
        return readOnly;
    }

    /*
     * @param flag if true, channel can only be read
     */
    public void setReadOnly(boolean flag){
        this.readOnly = flag;
    }

    public void put(CommContainer commContainer) {
        if(containers == null){
            containers = new HashMap<String,CommContainer>();
        }
        // When read-only, put silently drops the container, but remove and empty still change the
        // map. A container whose name is already present replaces the earlier one.
        if(!readOnly){
            containers.put(commContainer.getName(), commContainer);
        }
    }

    public CommContainer get(String containerName) {
        if(containers == null){
            return null;
        }
        return containers.get(containerName);
    }

    public CommContainer remove(String containerName) {        
        if(containers == null){
            return null;
        }
        return containers.remove(containerName);
    }

    public void empty() {
        if(containers == null){
            return;
        }
        containers.clear();
    }
    
    /**
    * @return Iterator over the CommChannel's property names
    */
    public Iterator<String> iterator(){
        // Creating the map here means callers get an empty iterator rather than a null.
        if(containers == null){
            containers = new HashMap<String,CommContainer>();
        }
        return containers.keySet().iterator();
    }


}
