package com.welbenex.ecs.exec;

/**
 * A POINTER item: the storage and address it points at (null when NULL).
 */
public class DataPointer extends Variable {
	Memory target;
	int targetAddress;

	public DataPointer() {
	}

	@Override
	public void setPointerToBytes(byte[] data) {
		// The pointer addresses the first byte of a new storage that wraps the given bytes.
		target = new Memory(data);
		targetAddress = 0;
	}

	public void setPointerNull() {
		// isNull tests only target, so clearing it is what makes the pointer NULL.
		target = null;
		targetAddress = 0;
	}

	/** SET pointer TO ADDRESS OF the item. */
	public void setPointer(Variable v) {
		target = v.getMemory();
		targetAddress = v.getAddress();
	}

	public boolean isNull() {
		return target == null;
	}

	public Memory getTarget() {
		return target;
	}
}
