package com.welbenex.pgm.sort.expressions;

/**
 * A summed field; end holds the field's end position next to the inherited start.
 */
public class SumExpression extends BaseSortExpression{
    public int end;
}
