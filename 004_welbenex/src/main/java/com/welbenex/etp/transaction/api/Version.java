/*
 * Holds identification constants; the version numbers are compile-time constants inlined into any
 * class that reads them, so those classes must be recompiled to see a change.
 */
package com.welbenex.etp.transaction.api;

public interface Version
{

	public static final String PRODUCT_NAME = "Elastic Transaction Platform (ETP)";
	public static final String COMPANY_NAME = "Acme Systems";
	public static final String COPYRIGHT = "Copyright (C) 2010-2017 Acme Systems.  All Rights Reserved.";

	public static final int MAJOR_VERSION = 14;
	public static final int MINOR_VERSION = 1;
	public static final int SERVICE_VERSION = 1;

}
