package com.welbenex.pgm.sort.conditions;

import com.welbenex.pgm.sort.expressions.ComplexExpression;

/**
 * One comparison of an INCLUDE or OMIT statement: its select-list entry is named wherefieldN, the
 * name the WHERE clause uses.
 */
public class IncludeCondition extends SortCondition {

    public IncludeCondition(ComplexExpression expression) {
        // generateSQLStatement appends the condition's index to this prefix.
        super(expression, "wherefield");
    }
}
