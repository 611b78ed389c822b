/*
 * Gives Numeric-typed element access to a subscripted table that can be linked to other
 * NumericSubscripts or to a single Numeric it was redefined from. When Cache.forbid is set, each
 * get or put flushes this table, every linked table and that Numeric before the element proxy's
 * memory and address are reset.
 */
package com.welbenex.ecs.exec;

import java.util.ArrayList;

public class NumericSubscript extends VariableSubscript {
    ArrayList<NumericSubscript> redefNS;
    Numeric redefN;

    public NumericSubscript(Numeric orig, int[] maxIndexes, int[] sizes) {
        super(orig,maxIndexes,sizes);
    }
    /**
     * Links both ways, so a flush from either side reaches the other; a null redefinedFrom adds no
     * link.
     */
    public NumericSubscript(Numeric orig, int[] maxIndexes, int[] sizes, NumericSubscript redefinedFrom) {
        this(orig,maxIndexes,sizes);
        if (redefinedFrom != null) {
        	if (redefNS == null)
        		redefNS = new ArrayList<NumericSubscript>(1);
        	redefNS.add(redefinedFrom);
        	if (redefinedFrom.redefNS == null)
        		redefinedFrom.redefNS = new ArrayList<NumericSubscript>(1);
        	redefinedFrom.redefNS.add(this);
        }
    }
    public NumericSubscript(Numeric orig, int[] maxIndexes, int[] sizes, Numeric redefinedFrom) {
        this(orig,maxIndexes,sizes);
        redefN = redefinedFrom;
    }
    @Override
    public Numeric gett(int... dims) {
		return (Numeric)super.gett(dims);
	}
    @Override
	public Numeric get(int... dims) {
    	// Unlike put, no clone is made and nothing is committed back to the proxy array.
    	Numeric proxy = (Numeric) getReusableInstance();

    	if (Cache.forbid) {
    		flushAll();
    		if (redefNS != null) {
    			for (NumericSubscript ns : redefNS)
    				ns.flushAll();
    		}
    		if (redefN != null)
    			redefN.flushDirtyToMemory();
    	}

    	resetMemoryAndAddressIfNeeded(proxy,dims);

    	return proxy;
    }

    @Override
    protected Numeric put(int... dims) {
        Numeric proxy = (Numeric)getBase().clone();
        proxy.setTableElement();

        if (Cache.forbid) {
        	flushAll();
    		if (redefNS != null) {
    			for (NumericSubscript ns : redefNS)
    				ns.flushAll();
    		}
    		if (redefN != null)
    			redefN.flushDirtyToMemory();
        }

        resetMemoryAndAddressIfNeeded(proxy,dims);

        // Stores the new clone at dims in the underlying array.
        getProxy().put(proxy,dims); // commit the proxy to the underlying array
        return proxy;
    }
}
