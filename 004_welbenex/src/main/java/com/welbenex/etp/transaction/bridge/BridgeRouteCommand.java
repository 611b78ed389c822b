package com.welbenex.etp.transaction.bridge;

import java.util.Calendar;

/** Bridge route command content.
 * 
 *
 */
public class BridgeRouteCommand implements BridgeCommand {
    
    /** ERRTERM. */
    private String errterm;
    
    /** LDC. */
    private String ldc;
    
    /** LIST. */
    private String list;
    
    /** NLEOM. */
    private boolean nleom;
    
    /** OPCLASS. */
    private String opclass;
    
    /** REQID. */
    private String reqid;
    
    /** ROUTETIME. */
    private Calendar routeTime;
    
    /** TITLE. */
    private String title;
    
    /** Returns the ROUTE command type. */
    @Override
	public int getType() {
		// The ROUTE command type code is 48.
		return 48;
	}

    /** Gets ERRTERM.
     * 
     * @return ERRTERM
     */
    public String getErrorTerm() {
        return errterm;
    }

    /** Sets ERRTERM.
     * 
     * @param errterm ERRTERM
     */
    public void setErrorTerm(String errterm) {
        this.errterm = errterm;
    }

    /** Clears ERRTERM. */
    public void clearErrorTermOption() {
        // Same effect as setErrorTerm(null), so a null errterm means the option is absent.
        errterm = null;
    }


    /** Gets LDC.
     * 
     * @return LDC
     */
    public String getLogicalDeviceCode() {
        return ldc;
    }

    /** Sets LDC.
     * 
     * @param ldc LDC
     */
    public void setLogicalDeviceCode(String ldc) {
        this.ldc = ldc;
    }


    /** Gets LIST.
     * 
     * @return LIST
     */
    public String getList() {
        return list;
    }

    /** Sets LIST.
     * 
     * @param list LIST
     */
    public void setList(String list) {
        this.list = list;
    }

    /** Gets whether NLEOM is used.
     * 
     * @return NLEOM
     */
    public boolean isNlEom() {
        // Defaults to false.
        return nleom;
    }

    /** Sets whether NLEOM is used.
     * 
     * @param nleom NLEOM
     */
    public void setNlEom(boolean nleom) {
        this.nleom = nleom;
    }

    /** Gets OPCLASS.
     * 
     * @return OPCLASS
     */
    public String getOpClass() {
        return opclass;
    }

    /** Sets OPCLASS.
     * 
     * @param opclass OPCLASS
     */
    public void setOpClass(String opclass) {
        this.opclass = opclass;
    }

    /** Gets REQID.
     * 
     * @return REQID
     */
    public String getReqId() {
        return reqid;
    }

    /** Sets REQID.
     * 
     * @param reqid REQID
     */
    public void setReqId(String reqid) {
        this.reqid = reqid;
    }

    /** Gets ROUTETIME.
     * 
     * @return ROUTETIME
     */
    public Calendar getRouteTime() {
        // Returns the stored Calendar itself, and because Calendar is mutable, changing it also
        // changes this command.
        return routeTime;
    }

    /** Sets ROUTETIME.
     * 
     * @param routetime ROUTETIME
     */
    public void setRouteTime(Calendar routetime) {
        // The Calendar is kept by reference and not copied.
        this.routeTime = routetime;
    }

    /** Gets TITLE.
     * 
     * @return TITLE
     */
    public String getTitle() {
        return title;
    }

    /** Sets TITLE.
     * 
     * @param title TITLE
     */
    public void setTitle(String title) {
        this.title = title;
    }

}
