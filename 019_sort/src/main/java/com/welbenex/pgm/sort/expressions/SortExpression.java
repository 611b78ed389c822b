/*
 * Describes one sort key by start, offset, format and direction, plus the bracket counts, operator
 * and literal it uses as an include condition.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ComparissonOperator;

public class SortExpression extends BaseSortExpression {
    public int fieldOffset;
    public boolean isAscending;

    // info for include input condition
    public int numOpeningBrackets;
    public int numClosingBrackets;

    public ComparissonOperator comparrisonOP;

    public String comparisonValue;

    public SortExpression() {
    }

    /**
     * Copies only the key fields; the bracket counts, operator and comparison value stay at their
     * defaults of 0 and null.
     */
    public SortExpression(SortExpression expr) {
        this.start = expr.start;
        this.fieldOffset = expr.fieldOffset;
        this.format = expr.format;
        this.isAscending = expr.isAscending;
    }
}
