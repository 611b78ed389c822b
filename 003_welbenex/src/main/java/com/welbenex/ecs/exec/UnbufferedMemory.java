/*
 * A Memory whose every constructor sets alwaysFlush after base construction, and whose three
 * notify hooks are final no-ops, so variable registrations and removals are ignored and subclasses
 * cannot restore them. toString labels the instance with its program name, when one is set, and
 * its identity hash. setODOSlideMode returns this as UnbufferedMemory so that calls can be
 * chained.
 */
package com.welbenex.ecs.exec;

public class UnbufferedMemory extends Memory
{

    /**
     * The implicit no-argument Memory constructor runs before alwaysFlush is set.
     */
    public UnbufferedMemory() {
        alwaysFlush = true;
    }

    public UnbufferedMemory(int setAvailableMemory) {
        super(setAvailableMemory);
        alwaysFlush = true;
    }

    public UnbufferedMemory(int setAvailableMemory, String dataSectionName) {
        super(setAvailableMemory,dataSectionName);
        alwaysFlush = true;
    }

    public UnbufferedMemory(byte[] data) {
        super(data);
        alwaysFlush = true;
    }

    public UnbufferedMemory(boolean decimalIsComma) {
        super(decimalIsComma);
        alwaysFlush = true;
    }

    public UnbufferedMemory(int setAvailableMemory, boolean decimalIsComma) {
        super(setAvailableMemory,decimalIsComma);
        alwaysFlush = true;
    }

    public UnbufferedMemory(int setAvailableMemory, String programName, boolean decimalIsComma) {
        super(setAvailableMemory,programName,decimalIsComma);
        alwaysFlush = true;
    }

    public UnbufferedMemory(byte[] data, boolean decimalIsComma) {
        super(data, decimalIsComma);
        alwaysFlush = true;
    }


    @Override
    public final void removeNotify(Variable v) { }

    @Override
    public final void addNotifyChildren(Variable v) { }

    @Override
    public final void addNotify(Variable v) { }


    @Override
    public String toString()
    {
        // identityHashCode tells apart instances that share a program name.
        if (programName != null)
            return "UnbufferedMemory (" + programName + ": " + System.identityHashCode(this) + ")";
        return "UnbufferedMemory (" + System.identityHashCode(this) + ")";
    }

    @Override
    public UnbufferedMemory setODOSlideMode() {
        odoSlideMode = true;
        return this; //for method chaining (ie., .setODOSlideMode() after initialization)
    }



}
