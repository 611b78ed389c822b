package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * Base of the JCL statement models: each writes itself back as JCL (generate) and as the
 * element list kept in the batch server's store (repr).
 */
public abstract class Statement {

	/**
	 * Subclasses write the statement to ps.
	 */
	public abstract void generate(PrintStream ps, boolean asJCL);

	public abstract String repr();
}
