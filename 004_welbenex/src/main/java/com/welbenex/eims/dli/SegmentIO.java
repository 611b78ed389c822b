/*
 * Pairs a Variable with a SEGM layout, both replaceable through setters; toString shows only the
 * variable.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.Variable;

public class SegmentIO {

    private Variable Top = null;
    /**
     * Stays null until setLayout is called.
     */
    private SEGM     Layout = null;

    public SegmentIO(Variable var) {
        Top = var;
    }

    public void setVariable(Variable var) {
        Top = var;
    }

    public Variable getVariable() {
        return Top;
    }

    public void setLayout(SEGM layout) {
        Layout = layout;
    }

    public SEGM getLayout() {
        return Layout;
    }

    public String toString() {
        return "SegmentIO: " + Top;
    }

}
