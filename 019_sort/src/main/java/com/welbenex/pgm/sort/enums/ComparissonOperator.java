package com.welbenex.pgm.sort.enums;

/**
 * The comparison of an INCLUDE/OMIT condition, by its name on the card, with its SQL sign.
 */
public enum ComparissonOperator {
    /**
     * NE is written as "<>", the standard SQL form of not-equal.
     */
    EQ("="), NE("<>"), GT(">"), GE(">="), LT("<"), LE("<=");

    private final String sign;

    ComparissonOperator(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
