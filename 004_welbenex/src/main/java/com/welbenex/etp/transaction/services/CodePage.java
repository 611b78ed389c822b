/*
 * Converts a CCSID, given as a string, into a Java code page name by looking it up in a fixed
 * two-column table. getJavaCodePage scans the rows in order and returns the Java name from the
 * first row whose CCSID column equals the input. Input that matches no row is returned unchanged,
 * and null yields null.
 */
package com.welbenex.etp.transaction.services;

/**
 *
 *
 * Class for converting CCSIDs to Java code pages.
 *
 *
 */

public class CodePage
{
    /**
     * Column indexes into each CODE_PAGES row: column 0 holds the Java code page name, and column
     * 1 holds the CCSID string it is looked up by.
     */
    private static final int JAVA = 0;
    private static final int CCSID = 1;
    /**
     * Row order matters because some CCSIDs appear more than once. "950" matches Cp950 before
     * Big5, and "5052" matches JIS before JIS0208, so only the earlier name is ever returned for
     * those values.
     */
    private static final String[][] CODE_PAGES =
    {
        { "8859_1", "819" },
        { "8859_2", "912" },
        { "8859_3", "913" },
        { "8859_4", "914" },
        { "8859_5", "915" },
        { "8859_6", "1089" },
        { "8859_7", "813" },
        { "8859_8", "916" },
        { "8859_9", "920" },
        { "Cp037", "037" },
        { "Cp273", "273" },
        { "Cp277", "277" },
        { "Cp278", "278" },
        { "Cp280", "280" },
        { "Cp284", "284" },
        { "Cp285", "285" },
        { "Cp297", "297" },
        { "Cp420", "420" },
        { "Cp424", "424" },
        { "Cp437", "437" },
        { "Cp500", "500" },
        { "Cp737", "737" },
        { "Cp775", "775" },
        { "Cp838", "838" },
        { "Cp850", "850" },
        { "Cp852", "852" },
        { "Cp855", "855" },
        { "Cp856", "856" },
        { "Cp857", "857" },
        { "Cp860", "860" },
        { "Cp861", "861" },
        { "Cp862", "862" },
        { "Cp863", "863" },
        { "Cp864", "864" },
        { "Cp865", "865" },
        { "Cp866", "866" },
        { "Cp868", "868" },
        { "Cp869", "869" },
        { "Cp870", "870" },
        { "Cp871", "871" },
        { "Cp874", "874" },
        { "Cp875", "875" },
        { "Cp918", "918" },
        { "Cp921", "921" },
        { "Cp922", "922" },
        { "Cp930", "930" },
        { "Cp933", "933" },
        { "Cp935", "935" },
        { "Cp937", "937" },
        { "Cp939", "939" },
        { "Cp942", "942" },
        { "Cp948", "948" },
        { "Cp949", "949" },
        { "Cp950", "950" },
        { "Cp964", "964" },
        { "Cp970", "970" },
        { "Cp1006", "1006" },
        { "Cp1025", "1025" },
        { "Cp1026", "1026" },
        { "Cp1046", "1046" },
        { "Cp1097", "1097" },
        { "Cp1098", "1098" },
        { "Cp1112", "1112" },
        { "Cp1122", "1122" },
        { "Cp1123", "1123" },
        { "Cp1124", "1124" },
        { "Cp1250", "1250" },
        { "Cp1251", "1251" },
        { "Cp1252", "1252" },
        { "Cp1253", "1253" },
        { "Cp1254", "1254" },
        { "Cp1255", "1255" },
        { "Cp1256", "1256" },
        { "Cp1257", "1257" },
        { "Cp1258", "1258" },
        { "Cp1381", "1381" },
        { "Cp1383", "1383" },
        { "Cp33722", "33722" },
        { "JIS", "5052" },
        { "JIS0208", "5052" },
        { "EUCJIS", "33722" },
        { "SJIS", "932" },
        { "Big5", "950" },
        { "CNS11643", "964" },
        { "GB2312", "1381" },
        { "KSC5601", "949" },
        { "MS874", "874" },
        { "K018_R", "Cyrillic" },
        { "UTF8", "UTF-8" },
        { "Unicode", "13488"},
    };

    public static final String getJavaCodePage(String ccsidString)
    {
        if (ccsidString == null)
        {
            return null;
        }
        int len = CODE_PAGES.length;
        for (int i = 0; i < len;++i)
        {
            // The comparison is exact and case-sensitive, so "37" does not match the "037" row and
            // is returned unchanged.
            if (ccsidString.equals(CODE_PAGES[i][CCSID]))
            {
                return CODE_PAGES[i][JAVA];
            }
        }
        // No row matched, so the input passes through; a caller may therefore pass a name that is
        // already a Java code page and get it back as is.
        return ccsidString;
    }
}
