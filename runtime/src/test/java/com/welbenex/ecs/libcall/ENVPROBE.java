package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;

/** A test library call of the environment-taking kind: stores a JMS connection name, counts its calls. */
public class ENVPROBE implements ICallTarget2 {
	int calls;

	@Override
	public Object call(IProgramEnvironment env, boolean[] byReference, Object[] params) {
		env.setJMSConnection(null, "conn");
		((IDatatype) params[0]).fromInt(++calls);
		return "0";
	}
}
