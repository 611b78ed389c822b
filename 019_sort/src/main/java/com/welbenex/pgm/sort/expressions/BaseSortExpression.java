/*
 * Holds the start position and data format shared by sort and sum expressions.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ExpressionFormat;

public abstract class BaseSortExpression {
    public int start;
    public ExpressionFormat format;
    
    /**
     * Matches case-insensitively, so "zd" becomes ZD; a null or unknown name is rethrown as
     * IllegalArgumentException listing the accepted formats.
     */
    public void setFormat(String format) {
        try {
        this.format = ExpressionFormat.valueOf(format.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException(
                    "Expected formats are: CH, AQ, BI, ZD, PD but found: " + format);
        }
    }
}
