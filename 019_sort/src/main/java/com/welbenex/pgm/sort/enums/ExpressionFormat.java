/*
 * Field data formats that a sort, include or sum expression can name.
 */
package com.welbenex.pgm.sort.enums;

public enum ExpressionFormat {
    CH, AQ, BI, ZD, PD;
}
