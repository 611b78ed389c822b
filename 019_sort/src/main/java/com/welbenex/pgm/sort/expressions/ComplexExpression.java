package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ConditionOperator;

/**
 * A field of a SORT, INCLUDE/OMIT or SUM statement; in a condition, conditionOP joins it to the
 * next one (null for the last).
 */
public class ComplexExpression extends SortExpression {
    /**
     * null by default, so SORT and SUM fields and the last condition need not set it.
     */
    public ConditionOperator conditionOP;
}
