package com.welbenex.ecs.exec;

/**
 * The elements of an OCCURS table as generated code reaches them: get() repoints one shared
 * element view; put() makes a view of its own and keeps it for writing back; gett() returns the
 * kept view of an element, making it when there is none.
 */
public class VariableSubscript extends Subscript {

	public VariableSubscript(Variable orig, int[] maxIndexes, int[] sizes) {
		super(orig, maxIndexes, sizes);
	}

	@Override
	public Variable gett(int... dims) {
		Object o = getProxy().get(dims);
		// The first gett for an element makes and keeps a view through put; later calls return
		// that same view.
		return o != null ? (Variable) o : put(dims);
	}

	@Override
	public Variable get(int... dims) {
		// Every get returns the same shared instance, repointed, so a caller must not keep it
		// across another get.
		Variable proxy = getReusableInstance();
		// With Cache.forbid, pending values are written back before the view is repointed.
		if (Cache.forbid)
			flushAll();
		resetMemoryAndAddressIfNeeded(proxy, dims);
		return proxy;
	}

	@Override
	protected Variable put(int... dims) {
		// A clone of the base, so each kept view is an object of its own.
		Variable proxy = (Variable) getBase().clone();
		if (Cache.forbid)
			flushAll();
		resetMemoryAndAddressIfNeeded(proxy, dims);
		getProxy().put(proxy, dims);
		return proxy;
	}
}
