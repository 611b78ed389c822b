package com.welbenex.pgm.sort.enums;

/**
 * Joins a condition to the next one; the name is the SQL keyword.
 */
public enum ConditionOperator {
    /**
     * name() is written into the SQL as it is, so each constant must stay a valid SQL keyword.
     */
    AND, OR;
}
