/*
 * Builds SQL text fragments from lists of sort conditions, include conditions and sum fields. Each
 * generate method returns an empty string when its own list is null or empty. The column fragments
 * each start with a comma so they can follow earlier columns. ORDER BY and WHERE refer to the
 * names sortfieldN and wherefieldN, numbered from 1 in list order. Sum partitions reuse the sort
 * conditions.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.fields.SumField;

import java.util.List;

public class SqlSortExpression {

    /**
     * Marker matched case-insensitively inside the sql.file.driver system property to decide
     * whether character comparisons get an explicit collation.
     */
    private static final String MS_SQL_DRIVER = "microsoft";

    public List<SortCondition> sortConditions;

    public List<IncludeCondition> includeConditions;

    public List<SumField> sumFields;

    /**
     * Numbers the conditions from 1 in list order and passes that number to each one; every
     * fragment is preceded by a comma and followed by a line separator, so two conditions give two
     * such lines and the text fits only after an earlier column.
     */
    public String generateSortFields() {
        
        if (sortConditions == null || sortConditions.isEmpty()) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (SortCondition sortCondition : sortConditions) {
            sb.append(",");
            sb.append(sortCondition.generateSQLStatement(index));
            sb.append(System.lineSeparator());
            index++;
        }

        return sb.toString();
    }

    /**
     * Every condition but the last gets a trailing comma, so two conditions, ascending then
     * descending, produce "ORDER BY  sortfield1 ASC, sortfield2 DESC", with the direction taken
     * from each condition's isAscending flag.
     */
    public String generateOrderOfSort() {
        if (sortConditions == null || sortConditions.isEmpty()) {
            return "";
        }
            
        StringBuffer sb = new StringBuffer("ORDER BY ");
        for (int index = 0; index < sortConditions.size() - 1; index++) {
            String order = sortConditions.get(index).expression.isAscending ? "ASC" : "DESC";
            sb.append(" sortfield" + (index + 1) + " " + order);
            sb.append(",");
        }

        String order = sortConditions.get(sortConditions.size() - 1).expression.isAscending ? "ASC" : "DESC";
        sb.append(" sortfield" + sortConditions.size() + " " + order);

        return sb.toString();
    }

    /**
     * For each include condition in turn, writes its opening brackets, then wherefieldN with the
     * operator sign and the formatted literal, then its closing brackets, then its conditionOP
     * text to join it to the next condition. When isInclude is false the whole list is wrapped in
     * NOT ( ... ).
     */
    public String generateWhereClause(boolean isInclude) {
        if (includeConditions == null || includeConditions.isEmpty()) {
            return "";
        }

        StringBuffer sb = new StringBuffer("WHERE ");
        if (!isInclude) {
            sb.append("NOT ( ");
        }
        int index = 1;
        for (IncludeCondition include : includeConditions) {
            ComplexExpression expr = include.expression;

            int numBrackets = expr.numOpeningBrackets;
            if (expr.numOpeningBrackets > 0) {
                sb.append(" ");
                while (numBrackets-- > 0) {
                    sb.append("(");
                }
            }

            String comparisonValue = getComparisonValue(expr.comparisonValue, expr);
            String sign = include.expression.comparrisonOP.getSign();
            sb.append(" wherefield" + index + sign + comparisonValue + addCollationOnCondition(expr) + " ");

            numBrackets = expr.numClosingBrackets;
            while (numBrackets-- > 0) {
                sb.append(")");
            }
            if (expr.numClosingBrackets > 0) {
                sb.append(" ");
            }
            if (expr.conditionOP != null)
                sb.append(expr.conditionOP.toString());
            index++;
        }

        if (!isInclude) {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Only CH and AQ fields get the COLLATE clause, and only when the driver property contains the
     * marker; the property is read again on every call, so a change takes effect without
     * rebuilding the expression.
     */
    private String addCollationOnCondition(ComplexExpression expr) {
        String driver = System.getProperty("sql.file.driver");
        if ((expr.format == ExpressionFormat.CH || expr.format == ExpressionFormat.AQ) && driver != null
                && driver.toLowerCase().contains(MS_SQL_DRIVER)) {
            return " COLLATE SQL_EBCDIC037_CP1_CS_AS";
        }
        return "";
    }

    /**
     * Same 1-based numbering and comma-prefixed layout as generateSortFields, over the include
     * conditions, using the same index the WHERE clause gives wherefieldN.
     */
    public String generateIncludeFields() {
        if (includeConditions == null || includeConditions.size() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (IncludeCondition includeConditions : includeConditions) {
            sb.append(",");
            sb.append(includeConditions.generateSQLStatement(index));
            sb.append(System.lineSeparator());
            index++;
        }

        return sb.toString();
    }

    /**
     * Numbers the sum fields from 1 and hands each one the sort conditions for its partition; the
     * last field goes through the same steps outside the loop, so n fields give n comma-prefixed
     * lines.
     */
    public String generateSumFields() {
        if (sumFields == null || sumFields.size() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int index = 1; index <= sumFields.size() - 1; index++) {
            SumField sumField = sumFields.get(index - 1);
            sb.append(",");
            sb.append(sumField.generateSQLStatement(index, sortConditions));
            sb.append(System.lineSeparator());
        }

        SumField sumField = sumFields.get(sumFields.size() - 1);
        sb.append(",");
        sb.append(sumField.generateSQLStatement(sumFields.size(), sortConditions));
        sb.append(System.lineSeparator());

        return sb.toString();
    }

    /**
     * Shapes the literal for wherefieldN by format: character formats are quoted, and numeric ones
     * are returned bare after a check.
     */
    private String getComparisonValue(String comparisonValue, ComplexExpression expr) {
        // A CH or AQ value is quoted; a null becomes the literal text 'null'.
        if (expr.format == ExpressionFormat.CH || expr.format == ExpressionFormat.AQ) {
            // quotes inside the literal are doubled so they stay part of the value
            return "'" + (comparisonValue == null ? null : comparisonValue.replace("'", "''")) + "'";
        }

        // The literal must parse as a BigDecimal once trimmed, but the untrimmed text is returned,
        // so " 12 " passes and stays as written; a null numeric value skips the check.
        if (comparisonValue != null && (expr.format == ExpressionFormat.BI || expr.format == ExpressionFormat.ZD
                || expr.format == ExpressionFormat.PD)) {
            try {
                new java.math.BigDecimal(comparisonValue.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "Expected a numeric value for format " + expr.format + " but found: " + comparisonValue);
            }
        }

        return comparisonValue;
    }
}
