package com.welbenex.ecs.exec;

/**
 * A program or library call that the runtime CALLs with a {@link parameterList}; the GIVING forms
 * return the value for RETURN-CODE or the GIVING item.
 */
public interface ICallableProgramGiving {
	Object callGiving(parameterList param);
	/**
	 * The call forms return nothing; use callGiving when the value is needed.
	 */
	Object callGiving();
	void call();
	void call(parameterList param);
	void cancel();
	String redirectCall();
}
