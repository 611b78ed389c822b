package com.welbenex.etp.transaction.template;

/**
 *   Returns the version of this ETP module
 */
public class Version implements com.welbenex.etp.transaction.api.Version {
    /**
     * Prints the version of ETP
     * @param args ignored
     */
    public static void main(String[] args) {
        System.out.println(getETPVersion());
    }

    /**
     * Returns the version of ETP
     * @return the version string
     */
    public static String getETPVersion() {
        // Fixed string; getLtpVersion returns the same value.
        return "ETP V14.1.1";
    }

    /**
     * Returns the version of LTP
     * @return the version string, the same as the ETP version
     */
    public static String getLtpVersion() {
        return getETPVersion();
    }
}
