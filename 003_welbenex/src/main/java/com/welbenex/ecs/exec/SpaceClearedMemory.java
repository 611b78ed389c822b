/*
 * A Memory whose constructors build the buffer through the matching Memory constructor and then
 * overwrite its contents, either with fillSpace or with one caller-chosen byte value; pad fills
 * ranges with Variable.SPACE_BYTE.
 */
package com.welbenex.ecs.exec;

public class SpaceClearedMemory extends Memory {

    public SpaceClearedMemory(int setAvailableMemory) {
        super(setAvailableMemory);
        fillSpace();
    }

    public SpaceClearedMemory(int setAvailableMemory, String programName) {
        super(setAvailableMemory,programName);
        fillSpace();
    }

    public SpaceClearedMemory(byte[] data) {
        super(data);
        fillSpace();
    }

    public SpaceClearedMemory(int setAvailableMemory, int default_byte) {
        super(setAvailableMemory);
        // default_byte & 255 keeps only the low eight bits before the cast, so 288 (0x120) becomes
        // 0x20. fill is called in place of fillSpace in each constructor that takes default_byte.
        fill((byte)(default_byte & 255));
    }

    public SpaceClearedMemory(int setAvailableMemory, String programName, int default_byte) {
        super(setAvailableMemory,programName);
        fill((byte)(default_byte & 255));
    }

    public SpaceClearedMemory(byte[] data, int default_byte) {
        super(data);
        fill((byte)(default_byte & 255));
    }


    public SpaceClearedMemory(int setAvailableMemory, boolean decimalIsComma) {
        super(setAvailableMemory,decimalIsComma);
        fillSpace();
    }

    public SpaceClearedMemory(int setAvailableMemory, String programName, boolean decimalIsComma) {
        super(setAvailableMemory,programName,decimalIsComma);
        fillSpace();
    }

    public SpaceClearedMemory(byte[] data, boolean decimalIsComma) {
        super(data,decimalIsComma);
        fillSpace();
    }

    public SpaceClearedMemory(int setAvailableMemory, int default_byte, boolean decimalIsComma) {
        super(setAvailableMemory,decimalIsComma);
        fill((byte)(default_byte & 255));
    }

    public SpaceClearedMemory(int setAvailableMemory, String programName, int default_byte, boolean decimalIsComma) {
        super(setAvailableMemory,programName,decimalIsComma);
        fill((byte)(default_byte & 255));
    }

    public SpaceClearedMemory(byte[] data, int default_byte, boolean decimalIsComma) {
        super(data,decimalIsComma);
        fill((byte)(default_byte & 255));
    }


    @Override
    public void pad(int from, int size) {
        // changed must see the original start and size, because the loop then moves from past the
        // range and leaves size at -1.
        changed(from, size, null);
        // A size of zero or less writes nothing; from 10 with size 3 writes offsets 10, 11 and 12.
        while(size-->0)
            memory[from++] = Variable.SPACE_BYTE;
    }

}
