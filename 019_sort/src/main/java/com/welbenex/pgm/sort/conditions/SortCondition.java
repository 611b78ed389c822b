package com.welbenex.pgm.sort.conditions;

import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.expressions.ComplexExpression;

/**
 * A sort key: its select-list entry is named sortfieldN, the name the ORDER BY uses.
 */
public class SortCondition {
    public ComplexExpression expression;

    private final String alias;

    public SortCondition(ComplexExpression expression) {
        // generateSQLStatement appends the key's index to this prefix.
        this(expression, "sortfield");
    }

    protected SortCondition(ComplexExpression expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public String generateSQLStatement(int index) {
        // ZD at 5 for 3 bytes with index 1 gives "zd_5_3 AS sortfield1".
        return SortUtils.castToType(expression.format, expression.start, expression.fieldOffset) + " AS " + alias + index;
    }
}
