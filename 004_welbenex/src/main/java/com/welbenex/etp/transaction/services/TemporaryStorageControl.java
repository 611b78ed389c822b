/*
 * Implements temporary storage READ, WRITE and DELETE. Each command maps the QUEUE or QNAME
 * operand, plus an optional SYSID, to a TransactionQueue held by the environment and moves byte
 * arrays into or out of it. The public methods parse tag and operand pairs and copy results back
 * into modifiable operands, while the protected read, write and delete helpers do the queue work.
 * Item numbers are 1-based in commands and 0-based inside the queue. When no configured name is
 * found, the AUTOGEN_ prefixed name is used.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

/**
 * Emulation of CICS temporary storage queue services. 
 */
public class TemporaryStorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TemporaryStorageControl {

	@Override
	public void delete(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		int idx;
		// QUEUE wins over QNAME; with neither present the command does nothing and raises no
		// error.
		if ((idx = tags.indexOf("QUEUE")) < 0) {
			idx = tags.indexOf("QNAME");
		}
		if (idx >= 0) {
			String qName = ParameterParser.toString(operands[idx]).trim();
			String sysId = null;
			if (tags.indexOf("SYSID") >= 0) {
				// A SYSID that the environment cannot resolve fails with code 53 before any queue
				// is touched.
				if ((sysId = env.getSysId(ParameterParser.toString(operands[tags.indexOf("SYSID")]).trim())) == null) {
					throw new TransactionException(53);
				}
			}
			delete(env, sysId, qName);
		}
	}

	@Override
	public void read(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		int idx;
		if ((idx = tags.indexOf("QUEUE")) < 0) {
			idx = tags.indexOf("QNAME");
		}
		if (idx >= 0) {
			String qName = ParameterParser.toString(operands[idx]).trim();
			String sysId = null;
			if (tags.indexOf("SYSID") >= 0) {
				if ((sysId = env.getSysId(ParameterParser.toString(operands[tags.indexOf("SYSID")]).trim())) == null) {
					throw new TransactionException(53);
				}
			}
			IDatatype idIn = null;
			if ((idx = tags.indexOf("INTO")) >= 0) {
				idIn = (IDatatype)operands[idx];
			}
			int dataLength = -1;
			// An explicit LENGTH caps how many bytes reach INTO; otherwise the INTO field's own
			// length is used, and -1 means no cap.
			if ((idx = tags.indexOf("LENGTH")) >= 0) {
				dataLength = ParameterParser.toInt(operands[idx]);
			}
			else if (idIn != null) {
				dataLength = idIn.getLength();
			}
			int itemN = -1;
			// NEXT overrides ITEM, and itemN stays -1, which makes the helper read the next item
			// instead of a numbered one.
			if (!tags.contains("NEXT") && (idx = tags.indexOf("ITEM")) >= 0) {
				itemN = ParameterParser.toInt(operands[idx]);
			}
			
			String qn = env.getBaseSysidName("queue.", sysId, qName); 
			if (qn == null) {
				// no configured queue; fall back to the auto-generated name
				qn = "AUTOGEN_" + qName; 
			}
			// Unlike write, read requires the queue to exist already, giving code 44 with detail 1
			// when it does not.
			if (!env.exists(qn)) {
				throw new TransactionException(qName, 44, 1);
			}
			TransactionQueue tq = env.obtainTransactionQueue(qn);
			if (tq == null) {
				throw new TransactionException(qName, 44, 2);
			}
			byte[] data = read(tq, true, itemN);
			if (idIn != null) {
				// Example: a 100-byte item with LENGTH 80 copies the first 80 bytes into INTO,
				// then LENGTH is rewritten to 100 and the error below is raised.
				if (dataLength >= 0 && dataLength < data.length) {
					idIn.fromByteArray(data, 0, dataLength);
				}
				else {
					idIn.fromByteArray(data);
				}
			}
			else if ((idx = tags.indexOf("SET")) >= 0) {
				// Without INTO the raw byte array itself is placed in the SET operand slot for the
				// caller to pick up.
				operands[idx] = data;
			}
			if ((idx = tags.indexOf("NUMITEMS")) >= 0 && ParameterParser.isModifiable(operands[idx])) {
				((IDatatype)operands[idx]).fromInt(tq.size());
			}
			if ((idx = tags.indexOf("LENGTH")) >= 0 && ParameterParser.isModifiable(operands[idx])) {
				((IDatatype)operands[idx]).fromInt(data.length);
			}
			// The length error is raised last so that INTO, NUMITEMS and LENGTH already hold the
			// truncated data and the real length when the caller handles it.
			if (tags.indexOf("INTO") >= 0 && dataLength >= 0 && dataLength < data.length) {
				throw new TransactionException("Actual length read greater than specified length", 22);
			}
		}
	}

	@Override
	public void write(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		int idx;
		if ((idx = tags.indexOf("QUEUE")) < 0) {
			idx = tags.indexOf("QNAME");
		}
		if (idx >= 0) {
			String qName = ParameterParser.toString(operands[idx]).trim();
			String sysId = null;
			if (tags.indexOf("SYSID") >= 0) {
				if ((sysId = env.getSysId(ParameterParser.toString(operands[tags.indexOf("SYSID")]).trim())) == null) {
					throw new TransactionException(53);
				}
			}
			byte[] data = null;
			int dataLength = -1;
			if ((idx = tags.indexOf("FROM")) >= 0) {
				if (operands[idx] instanceof IDatatype) {
					data = ((IDatatype)operands[idx]).toByteArray();
					// An IDatatype source supplies its own length as the default, which an
					// explicit LENGTH operand then replaces.
					dataLength = ((IDatatype)operands[idx]).getLength();
				}
				else if (operands[idx] instanceof byte[]) {
					data = (byte[])operands[idx];
				}
				else {
					data = String.valueOf(operands[idx]).getBytes();
				}
			}
			if ((idx = tags.indexOf("LENGTH")) >= 0) {
				dataLength = ParameterParser.toInt(operands[idx]);
				// An explicit length outside 1 to 32763 is rejected with code 22 whatever the
				// source data.
				if (dataLength <= 0 || dataLength > 32763) {
					throw new TransactionException("Length not in [1,32763]", 22);
				}
			}
			if (data != null) {
				// With no usable length, the data's own size is used, so a byte array or string
				// source is written whole, within the same 1 to 32763 limit.
				if (dataLength < 0) {
					dataLength = data.length;
					if (dataLength <= 0 || dataLength > 32763) {
						throw new TransactionException("Length not in [1,32763]", 22);
					}
				}
				// truncate or zero-pad the item to the requested length
				if (dataLength < data.length) {
					byte[] dataOld = data;
					data = new byte[dataLength];
					System.arraycopy(dataOld, 0, data, 0, dataLength);
				}
				else if (dataLength > data.length) {
					// New Java arrays are zero-filled, so 10 bytes with LENGTH 16 gives those 10
					// bytes followed by 6 zero bytes.
					byte[] dataOld = data;
					data = new byte[dataLength];
					System.arraycopy(dataOld, 0, data, 0, dataOld.length);
				}
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			int itemN = -1;
			boolean rewrite = false;
			// ITEM chooses a position only together with REWRITE; without REWRITE it is an output
			// that receives the new item number.
			if ((idx = tags.indexOf("ITEM")) >= 0) {
				rewrite = tags.contains("REWRITE");
				if (rewrite) {
					itemN = ParameterParser.toInt(operands[idx]);
				}
			}
			String qn = null;
			// Lookup order is the name suffixed ".main" or ".auxiliary", then the plain name, then
			// the AUTOGEN_ fallback; unlike read, no existence check is made.
			if (tags.contains("MAIN")) {
				qn = env.getBaseSysidName("queue.", sysId, qName + ".main");
			}
			else {
				qn = env.getBaseSysidName("queue.", sysId, qName + ".auxiliary");
			}
			if (qn == null) {
				qn = env.getBaseSysidName("queue.", sysId, qName);
			}
			if (qn == null) {
				// no configured queue; fall back to the auto-generated name
				qn = "AUTOGEN_" + qName; 
			}
			TransactionQueue tq = env.obtainTransactionQueue(qn);
			if (tq == null) {
				throw new TransactionException(qName, 44, 2);
			}
			int position = write(tq, itemN, data, noSuspend);
			// A negative position raises code 18 only when NOSUSPEND was given.
			if (position < 0) {
				if (noSuspend) {
					throw new TransactionException(18);
				}
			}
			if ((idx = tags.indexOf("NUMITEMS")) >= 0 && ParameterParser.isModifiable(operands[idx])) {
				((IDatatype)operands[idx]).fromInt(tq.size());
			}
			// The queue position is 0-based, so an item stored at position 2 is reported back in
			// ITEM as 3.
			if (!rewrite && (idx = tags.indexOf("ITEM")) >= 0 && ParameterParser.isModifiable(operands[idx])) {
				((IDatatype)operands[idx]).fromInt(position+1); 
			}
		}
	}

	/**
	 * A positive item_n browses the 0-based slot item_n-1; any other value takes the next item.
	 * Either way a null result becomes code 26, with a message naming the item number or NEXT.
	 */
	protected byte[] read(TransactionQueue queue, boolean consume, int item_n) {
		Object item = null;
		if (item_n > 0) {
			item = queue.browse(consume, item_n-1);
		}
		else {
			item = queue.browse(consume);
		}
		if (item == null) {
			throw new TransactionException(item_n > 0? "Item number " + item_n + " cannot be found in temporary storage queue. ": "NEXT item cannot be found in temporary storage queue. ", 26);
		}
		return queue.convertToBytes(item);
	}
	
	/**
	 * A positive item_n replaces the item at slot item_n-1; any other value appends with enq. The
	 * queue's returned position is passed back unchanged for the caller to check.
	 */
	protected int write(TransactionQueue queue, int item_n, byte[] data, boolean noSuspend) {
		int position = 0;
		if (item_n > 0) {
			position = queue.rewrite(item_n-1, data);
		}
		else {
			position = queue.enq(data);
		}
		return position;
	}
		
	/**
	 * The plain name is used with the AUTOGEN_ fallback, and there is no existence check, so any
	 * queue the environment supplies under that name is deleted with delete(false).
	 */
	protected void delete(TransactionEnvironment env, String sysId, String qName) {
		String ref = env.getBaseSysidName("queue.", sysId, qName);
		if (ref == null) {
			ref = "AUTOGEN_" + qName; 
		}
		TransactionQueue tq = env.obtainTransactionQueue(ref);
		if (tq == null) {
			throw new TransactionException(qName, 44, 2);
		}
		tq.delete(false);
	}
	
}
