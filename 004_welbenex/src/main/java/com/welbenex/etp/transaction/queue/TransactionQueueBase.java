package com.welbenex.etp.transaction.queue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * An in-memory queue. Items written in the unit of work are held in elements until commit moves
 * them to the committed items; elements keeps the batch just committed (subclasses that send it
 * read it after super.commit()) until the next write or commit. Reads see committed items first,
 * then the task's own pending ones.
 */
public class TransactionQueueBase implements TransactionQueue
{
	/**
	 * Subclasses read the batch just committed here after calling super.commit().
	 */
	protected Vector<Object> elements = new Vector<Object>();
	private final Vector<Object> committed = new Vector<Object>();
	/**
	 * True from commit until the next pending() call empties elements.
	 */
	private boolean batchCommitted;
	/**
	 * The next position for browse(wait). delete resets it to 0.
	 */
	private int cursor;

	public TransactionQueueBase()
	{
	}

	protected Vector<Object> pending()
	{
		// The lazy clear means a second commit without new writes adds nothing twice.
		if (batchCommitted)
		{
			elements.clear();
			batchCommitted = false;
		}
		return elements;
	}

	public synchronized int enq(Object object)
	{
		pending().addElement(object);
		// Example: 3 committed plus 2 pending after the add gives position 4. This is never
		// negative here.
		return committed.size() + elements.size() - 1;
	}

	public synchronized int rewrite(int pos, Object object)
	{
		Vector<Object> pending = pending();
		// Positions span the committed items, then the pending ones.
		if (pos < 0 || pos >= committed.size() + pending.size())
		{
			return -1;
		}
		if (pos < committed.size())
		{
			committed.setElementAt(object, pos);
		}
		else
		{
			pending.setElementAt(object, pos - committed.size());
		}
		return pos;
	}

	public synchronized Object deq(boolean wait)
	{
		if (!committed.isEmpty())
		{
			// Committed items leave first, oldest first. Pending items come only once no committed
			// ones are left.
			return committed.remove(0);
		}
		Vector<Object> pending = pending();
		return pending.isEmpty() ? null : pending.remove(0);
	}

	public synchronized Object browse(boolean wait)
	{
		return browse(wait, cursor);
	}

	public synchronized Object browse(boolean wait, int pos)
	{
		Vector<Object> pending = pending();
		if (pos < 0 || pos >= committed.size() + pending.size())
		{
			return null;
		}
		// The cursor moves only when a browse succeeds.
		cursor = pos + 1;
		return pos < committed.size() ? committed.elementAt(pos) : pending.elementAt(pos - committed.size());
	}

	/**
	 * byte[] as is, a String in the platform encoding, anything else Java-serialized.
	 */
	public byte[] convertToBytes(Object object)
	{
		// null comes back as null.
		if (object == null || object instanceof byte[])
		{
			return (byte[])object;
		}
		if (object instanceof String)
		{
			// Uses the platform default charset.
			return ((String)object).getBytes();
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			// An item that cannot be serialized, e.g. one that is not Serializable, is sent as the
			// bytes of its toString().
			return String.valueOf(object).getBytes();
		}
	}

	public synchronized int size()
	{
		// Calls pending(), so it also drops a batch that was just committed.
		return committed.size() + pending().size();
	}

	/**
	 * Empties the queue; on backout only the pending items go.
	 */
	public synchronized void delete(boolean onBackout)
	{
		pending().clear();
		if (!onBackout)
		{
			committed.clear();
		}
		cursor = 0;
	}

	public void open()
	{
	}

	public void close()
	{
	}

	/** Forgets the batch already committed, so a prepare before new writes sees none. */
	public synchronized void prepare()
	{
		pending();
	}

	public synchronized void commit()
	{
		// elements still holds this batch afterwards, until pending() is next called.
		committed.addAll(pending());
		batchCommitted = true;
	}

	public synchronized void rollback()
	{
		pending().clear();
	}

	public void end()
	{
		commit();
	}

	public void abend()
	{
		rollback();
	}
}
