/*
 * Implements an intrinsic that returns the declared length of its first argument as an Integer, or
 * 0 when no argument is given or it is null.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * _LEN_ intrinsic
 */
public class _LEN_ implements ICallTarget {

	@Override
    public Object call(boolean[] boolValues, Object[] arguments) throws Throwable {
		if (arguments == null || arguments.length < 1 || arguments[0] == null)
			return new Integer(0);

		int length = ((IDatatype) arguments[0]).getLength();

		return new Integer(length);
	}

}
