package com.welbenex.etp.transaction.queue;

/**
 * A TS/TD queue or transport. Items written in a unit of work are pending until commit; rollback
 * drops them. Positions are zero-based.
 */
public interface TransactionQueue
{
	/** Adds an item; returns its position, or a negative value when there is no space. */
	int enq(Object object);

	/** Replaces the item at a position; returns the position. */
	int rewrite(int pos, Object object);

	/** Removes and returns the next item, or null when there is none. */
	Object deq(boolean wait);

	/** Returns the next item after the browse cursor without removing it, or null. */
	Object browse(boolean wait);

	/** Returns the item at a position, or null, and moves the browse cursor past it. */
	Object browse(boolean wait, int pos);

	byte[] convertToBytes(Object object);

	int size();

	/**
	 * In the base queue, onBackout true drops only the items not yet committed.
	 */
	void delete(boolean onBackout);

	void open();

	void close();

	void prepare();

	void commit();

	void rollback();

	/**
	 * The base queue commits on end and rolls back on abend.
	 */
	void end();

	void abend();
}
