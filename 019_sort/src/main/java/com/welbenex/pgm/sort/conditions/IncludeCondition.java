package com.welbenex.pgm.sort.conditions;

import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.expressions.ComplexExpression;

/**
 * One comparison of an INCLUDE or OMIT statement: its select-list entry is named wherefieldN, the
 * name the WHERE clause uses.
 */
public class IncludeCondition {
    public ComplexExpression expression;

    public IncludeCondition(ComplexExpression expression) {
        this.expression = expression;
    }

    public String generateSQLStatement(int index) {
        return SortUtils.castToType(expression.format, expression.start, expression.fieldOffset) + " AS wherefield" + index;
    }
}
