/*
 * Wraps one summed field and renders it as a windowed SUM over the field's cast value, partitioned
 * by the cast value of every sort condition, so each row carries the total for its sort-key group
 * under the alias sumfieldN.
 */
package com.welbenex.pgm.sort.fields;

import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;

import java.util.List;

public class SumField {

    public ComplexExpression expression;

    /**
     * The default constructor still creates an expression, so generateSQLStatement returns null
     * only if expression is later set to null.
     */
    public SumField() {
        this.expression = new ComplexExpression();
    }

    public SumField(int start, int fieldOffset, ExpressionFormat format) {
        this.expression = new ComplexExpression();
        this.expression.start = start;
        this.expression.fieldOffset = fieldOffset;
        this.expression.format = format;
    }

    /**
     * For example, index 2 with two sort conditions yields SUM(cast) OVER (PARTITION BY
     * cast1,cast2) AS sumfield2, with each cast coming from SortUtils.castToType.
     */
    public String generateSQLStatement(int index, List<SortCondition> sortConditions) {
        if (expression == null) {
            return null;
        }

        return String.format("SUM(%s) OVER (PARTITION BY %s) AS %s",
                SortUtils.castToType(this.expression.format, this.expression.start, this.expression.fieldOffset),
                getPartitions(sortConditions),
                "sumfield" + index);
    }

    /**
     * sortConditions must be non-null and non-empty, since the last element is read
     * unconditionally; the casts are joined by commas with no comma at the end.
     */
    private String getPartitions(List<SortCondition> sortConditions) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sortConditions.size() - 1; i++) {
            ComplexExpression expression = sortConditions.get(i).expression;
            String cast = SortUtils.castToType(expression.format, expression.start, expression.fieldOffset);
            sb.append(cast);
            sb.append(",");
        }
        ComplexExpression expression = sortConditions.get(sortConditions.size() - 1).expression;
        String cast = SortUtils.castToType(expression.format, expression.start, expression.fieldOffset);
        sb.append(cast);
        return sb.toString();
    }

}
