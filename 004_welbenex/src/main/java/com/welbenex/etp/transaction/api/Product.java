package com.welbenex.etp.transaction.api;

public interface Product
{
    public static final int COPYRIGHT_NOTICE_BEGIN = 2010;
    public static final int COPYRIGHT_NOTICE_END = 2015;

    public static final String CORPORATION = "Example Software Ltd.";
    public static final String PRODUCT = "Elastic Transaction Platform";
    public static final String PRODUCT_ABBREVIATION = "ETS";
    /**
     * Built only from constants, so it is a compile-time constant and, like the other fields, gets
     * inlined into classes that use it; changing any value needs those classes recompiled.
     */
    public static final String COPYRIGHT =
            "Copyright "
            + COPYRIGHT_NOTICE_BEGIN + "-" + COPYRIGHT_NOTICE_END
            + " " + CORPORATION + "  All Rights Reserved";
    public static final String LICENSE = "Commercial";

    public static final int MAJOR_VERSION = 15;
    public static final int MINOR_VERSION = 1;
    public static final int SERVICE_VERSION = 1;

}
