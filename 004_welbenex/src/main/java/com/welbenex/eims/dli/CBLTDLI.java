package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.eims.util.DFSRRC00;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

/**
 * DL/I call entry for COBOL callers. Parameters are the 4-character function code, the PCB mask,
 * an optional I/O area, then zero or more SSAs. The result is reported only through the status
 * bytes at offsets 10-11 of the mask.
 */
public class CBLTDLI implements ICallableProgramGiving {

	/**
	 * Random number generator for uniqueness keys
	 */
	private static Random Rand = new Random((new Date()).getTime());
			
	/**
	 * This is the PSB associated with the current DBD
	 */
	private PSB thePSB = null;
	
	/**
	 * This is the DBD associated with the current call on EIMS file
	 */
	private DBD theDBD = null;
		
	/**
	 * This is the PCB passed in for the database invoked by the current call on EIMS file
	 */
	private PCB thePCB = null;
	
	/**
	 * This is the file handle for the file associated with the current call
	 */
	private COBOLFile cobolFile = null;
	
	/**
	 * This is the last record locked for write updating.
	 */
	private byte[] locked = null;
	
	/**
	 * This is the last record read from IMS DB
	 */
	private byte[] priorRecord = null;
	/**
	 * Shared by all instances. It is used as the prior record when this instance has not read or
	 * written one yet.
	 */
	private static byte[] globalPriorRecord = null;
	
	/**
	 * True when the prior record read is from the same parent.
	 */
	private boolean priorRecordIsSameParent = false;
	
	@Override
	public Object callGiving() {
		return new Numeric(1);
	}

	@Override
	public void call() {}

	@Override
	public Object callGiving(parameterList args) {
		// The call's outcome is in the PCB mask, not in the returned value.
		call(args);
		return new Numeric();
	}

	@Override
	public void call(parameterList s) {
		if (s!=null && s.getLength()>=2) {
			PrintStream listing = DFSRRC00.getListing();
			if (listing==null)
			{
				System.err.println("CBLTDLI: DFSRRC00 (IMS DB subsystem) context could not be initialized.");
				System.err.println("CBLTDLI: Failure to open IMS DB or supporting files.");
				System.err.println("CBLTDLI: Check ETP Deploy Settings IMS DB configuration");
				System.err.println("CBLTDLI: or ensure your app is invoked through DFSRRC00 EBP utility program");
				return;
			}
			String function = s.getVariable(0).toText();
			Variable pcb = s.getVariable(1); 
			SegmentIO io = null;
			SSA[] ssas = null;
			if (pcb.length()<39) {
				if (listing!=null)
					listing.println("CBLTDLI: First parameter must be a PCB group of size 40 bytes or more.");
				setStatusCodeInPCBMask(pcb,"ZZ");
				return;
			}
			
			// Function codes are compared as exact 4-character strings, so a code must be padded
			// with trailing spaces, as in "GU  ".
			if (function.equals("PCB ")) {
				if (!DFSRRC00.getDBName().isEmpty()&&DFSRRC00.getPSB(DFSRRC00.getDBName())!=null)
					thePCB = DFSRRC00.getPSB(DFSRRC00.getDBName()).getPcb();
				if (thePCB==null) {
					if (listing!=null) {
						listing.println("CBLTDLI: Could not gain DFSRRC00 (IMS-DB sybsystem) context.");
						listing.println("CBLTDLI: ETP deploy options aren't set or DB could not be opened, or,");
						listing.println("CBLTDLI: invocation of CBLTDLI outside of DFSRRC00 utility program in EBP.");
					}
					setStatusCodeInPCBMask(pcb,"ZZ");
					return;
				}
				String statusCode = PCB(pcb);
				thePCB.setStatusCode(statusCode);
				return;
			} else {
				// The status is preset to ZZ in both the PCB and the mask, so any early return
				// below leaves ZZ.
				thePCB = new PCB(pcb);
				thePCB.setStatusCode("ZZ");
				setStatusCodeInPCBMask(pcb,"ZZ");
				if (s.getLength()>2) 
					io = new SegmentIO(s.getVariable(2));
				if (s.getLength()>3) {
					// Every parameter after the I/O area becomes an SSA, in the order passed.
					ssas = new SSA[s.getLength()-3];
					for(int i=0;i<(s.getLength()-3);i++)
					{
						ssas[i] = new SSA(s.getVariable(i+3));
					}
				}
				
					
				// PSB, DBD and file are looked up only while still null. Later calls keep the
				// first ones resolved, whatever DBD name the PCB carries.
				if (thePSB==null)
					thePSB = DFSRRC00.getPSB(thePCB.getDbdName());
				if (theDBD==null)
					theDBD = DFSRRC00.getDBD(thePCB.getDbdName());
				if (cobolFile==null)
					cobolFile = DFSRRC00.getFile(thePCB.getDbdName());
				
				if (thePSB == null || theDBD == null || cobolFile == null) {
					if (listing!=null) {
						listing.println("CBLTDLI: Could not gain DFSRRC00 context.");
						listing.println("CBLTDLI: DBD name supplied in PCB as '"+thePCB.getDbdName()+"' could not be found.");
						listing.println("CBLTDLI: Can only invoke CBLTDLI from within EBP and ETP.");
					}
					thePCB.setStatusCode("ZZ");
					setMaskFromPCB(pcb);
					return;
				}
				
				String statusCode = null;
				
				if (function.equals("GU  ")) {
					statusCode = GU(thePCB,io,ssas);
				}
				else
				if (function.equals("GHU ")) {
					statusCode = GHU(thePCB,io,ssas);
				}
				else
				if (function.equals("GN  ")) {
					statusCode = GN(thePCB,io,ssas);
				}
				else
				if (function.equals("GNP ")) {
					statusCode = GNP(thePCB,io,ssas);
				}
				else
				if (function.equals("GHN ")) {
					statusCode = GHN(thePCB,io,ssas);
				}
				else
				if (function.equals("GHNP")) {
					statusCode = GHNP(thePCB,io,ssas);
				}
				else	
				if (function.equals("ISRT")) {
					statusCode = ISRT(thePCB,io,ssas);
				}
				else
				if (function.equals("DLET")) {
					statusCode = DLET(thePCB,io,ssas);
				}
				else
				if (function.equals("REPL")) {
					statusCode = REPL(thePCB,io,ssas);
				}
				else
				if (function.equals("RLSE")) {
					statusCode = RLSE(thePCB);
				}
				else
				if (function.equals("CHKP")) {
					statusCode = CHKP(thePCB);
				}
				else
				if (function.equals("XRST")) {
					statusCode = XRST(thePCB);
				}
				else {
					if (listing!=null)
						listing.println("CBLTDLI: Invalid function '"+function+"'.");
					statusCode = "AD";
				}
				thePCB.setStatusCode(statusCode);
				setMaskFromPCB(pcb);
			}
		} else System.err.println("CBLTDLI: Minimum number of parameters not passed to function.");
	}
	
	/**
	 * Mask layout written here: bytes 0-7 hold the DBD name, padded with spaces. Bytes 8-9 hold
	 * the level as two binary digits, 10-11 the status, and 21-28 the segment name.
	 */
	private void setMaskFromPCB(Variable v) {
		String statusCode = null;
		if (thePCB.getStatusCode()==null)
			statusCode = "  ";
		else
			statusCode = thePCB.getStatusCode();
		if (statusCode==null)
			statusCode="  ";
		else
		if (statusCode.length()<2)
			statusCode=statusCode+"  ";
		
		int a = v.getAddress();
		Memory m = v.getMemory();
		m.setChar(a+10,statusCode.charAt(0));
		m.setChar(a+11,statusCode.charAt(1));	
		
		//First 8 bytes are the dbd name
		String dBDName = thePCB.getDbdName()+"        ";
		for (int i=0;i<8;i++) m.setChar(a+i, dBDName.charAt(i));
		//Segment name at offset 21
		String segmentName = thePCB.getSegName()+"        ";
		for (int i=0;i<8;i++) m.setChar(a+21+i, segmentName.charAt(i));
		
		Integer level = thePCB.getSegLevel();
		byte[] bbcd = {0x00,0x00};
		try {
			if (level!=null) {
				// Level 12 is written as bytes 0x01,0x02 and level 3 as 0x00,0x03. Levels above 99
				// keep only their last two digits.
				bbcd[0] = (byte)((level.intValue() / 10) % 10);
				bbcd[1] = (byte)((level.intValue() % 10));
			}
		} catch (NumberFormatException nfe) {}
		for (int i=0;i<2;i++) m.setByte(a+8+i, bbcd[i]);
	}
	
	public void setStatusCodeInPCBMask(Variable pcb,String statusCode) {
		if (pcb==null) return;
		if (statusCode==null)
			statusCode="  ";
		else
		if (statusCode.length()<2)
			statusCode=statusCode+"  ";
		
		Memory m = pcb.getMemory();
		int a = pcb.getAddress();
		m.setChar(a+10,statusCode.charAt(0));
		m.setChar(a+11,statusCode.charAt(1));
	}

	@Override
	public void cancel() {}

	@Override
	public String redirectCall() {
		return null;
	}
	
	/**
	 * Walks the key prefix of a record. Each segment's part starts with its segment-number byte.
	 * The walk continues while levels strictly increase and stays inside the key, minus the 4-byte
	 * uniqueness suffix when the DBD is not unique. With a key size of 20 and a non-unique DBD,
	 * only the first 16 bytes are scanned.
	 */
	private void setSegNameLevel(PCB pcb,byte[] record) {
		//Segment numbers in the key are either printable characters (SEGM.Printable) or binary bytes
		int k = theDBD.getSSAKeySize()-(theDBD.getUniqueSSA()?0:4);
		int i = -1;
		int seglvl = -1;
		SEGM s=null;
		
		//Treat the key as printable characters when there are fewer than 62 child segments and it starts with a digit
		boolean charTree = theDBD.getChildSegs().size()<62 && record[0]>='0' && record[0]<='9';
		int seglvl_last = -2;
		for (int j=0;seglvl_last<seglvl && j<k;j+=s.getKeyBytes()) {
			i++;
			seglvl_last = seglvl;
			if (charTree) {
				// In character mode, a space ends the path.
				if (record[j]==32) {
					i--;
					break;
				}
				seglvl = Arrays.binarySearch(SEGM.Printable, record[j]);
			}
			else
				seglvl = record[j];
			if (seglvl==0)
				s = theDBD.getRootSeg();
			else
				s = theDBD.getChildSegs().get(seglvl-1);
		}
		
		// The prior record may have been set by another instance.
		if (priorRecord==null) priorRecord = globalPriorRecord;
		
		// Same parent means every key byte before the found segment's key offset matches the prior
		// record; a root has no parent.
		if (priorRecord!=null) {
			int l = s.getKeyOffset();
			priorRecordIsSameParent = l > 0;
			for (int j=0;j<l;j++)
				if (priorRecord[j]!=record[j]) {
					priorRecordIsSameParent = false;
					break;
				}
		} else
			priorRecordIsSameParent = false;
		
		pcb.setSegName(s.getName());
		pcb.setSegLevel(i);
	}
	
	// ISRT Support
	private byte[] buildUniqueness(SSA[] s,byte[] record) {
		byte[] b = {0x00,0x00,0x00,0x00};
		if (record==null || record.length==0) return b;
		
		{
			SEGM.InsertRule rule = SEGM.InsertRule.HERE;
			SEGM seg = theDBD.getRootSeg();
			Iterator<SEGM> it = theDBD.getChildSegs().iterator();
			
			int i = 0;
			if (s!=null) for (SSA ssa1 : s) {
				i = seg.getSegLvl();
				switch (seg.getRules()) {
				case FIRST:
					rule = SEGM.InsertRule.FIRST;
					break;
				case LAST:
					rule = SEGM.InsertRule.LAST;
					break;
				default:
					break; // Default SEGM.InsertRule.HERE
				}
				if (it.hasNext()) seg = it.next();
				else break;
			}
			int k=0;
			switch(rule) {
			case FIRST:
				k=Rand.nextInt();
				break;
			case LAST:
				k=Rand.nextInt();
				break;
			case HERE:
				k=Rand.nextInt();
				break;
			default:
				break;
			}
			
			b[0] = (byte)((k>>24)&0xff);
			b[1] = (byte)((k>>16)&0xff);
			b[2] = (byte)((k>> 8)&0xff);
			b[3] = (byte)((k    )&0xff);
		}
		
		return b;
	}
	
	/**
	 * Builds a full key. At each segment's key offset go its segment number, then its sequence
	 * fields cut off at the key's end, then an optional 4-byte uniqueness suffix. The suffix is
	 * copied from the prior record when there is one, otherwise zero digits. Segment numbers are
	 * zoned when there are fewer than 62 child segments.
	 */
	private byte[] buildKeys(SSA[] s,byte[] data,String segName) {
		byte key[] = new byte[theDBD.getSSAKeySize()];
		int o = 0;
		boolean zoned = theDBD.getChildSegs().size()<62;
		if (zoned) Arrays.fill(key, (byte)' '); // A zoned key path ends at a space (setSegNameLevel)
		
		if (s!=null) for(SSA s1:s) {
			SEGM segment = theDBD.find(s1.getSegName());
			if (segment==null) continue;
			int i = segment.getKeyOffset();
			key[i++] = segment.getSegmentNumber(zoned);
			for (FIELD field:segment.getFields()) {
				if (!field.isSequence()) continue;
				int k = field.getBytes();
				if (i+k>key.length) k=key.length-i;
				byte[] b = s1.getFieldValue(field.getName());
				if (b==null) continue;
				if (k>b.length) k=b.length;
				System.arraycopy(b, 0, key, i, k);
				i += field.getBytes();
				if (i>key.length) break;
			}
			if (segment.hasUniquenessIndicator())
				if (priorRecord==null) {
					for(int p=0;p<4;p++)
						key[i++]=(byte)(zoned?'0':0x00);
				} else {
					System.arraycopy(priorRecord, i, key, i, 4);
					i += 4;
				}
		}
		
		if (data==null || segName==null) return key;
		
		SEGM segment = theDBD.find(segName);
		if (segment==null) return key;
		
		int i = segment.getKeyOffset();
		key[i++] = segment.getSegmentNumber(zoned);
		for (FIELD field:segment.getFields()) {
			if (!field.isSequence()) continue;
			int k = field.getBytes();
			if (i+k>key.length) k=key.length-i;
			// FIELD start positions are 1-based.
			System.arraycopy(data, field.getStart()-1, key, i, k);
			i += field.getBytes();
			if (i>key.length) break;
		}
		
		if (segment.hasUniquenessIndicator())
			if (priorRecord==null) {
				for(int p=0;p<4;p++)
					key[i++]=(byte)(zoned?'0':0x00);
			} else {
				System.arraycopy(priorRecord, i, key, i, 4);
				i += 4;
			}
		
		return key;
	}

	/**
	 * Rewrites an existing key in place. Unlike buildKeys, the SSA part starts at offset 0, and a
	 * missing prior record fills the suffix with spaces in zoned mode.
	 */
	private void updateKeys(SSA[] s,byte[] data,String segName, byte[] key) {
		int i = 0;
		boolean zoned = theDBD.getChildSegs().size()<62;
		
		if (s!=null) for(SSA s1:s) {
			SEGM segment = theDBD.find(s1.getSegName());
			if (segment==null) continue;
			key[i++] = segment.getSegmentNumber(zoned);
			for (FIELD field:segment.getFields()) {
				if (!field.isSequence()) continue;
				int k = field.getBytes();
				if (i+k>key.length) k=key.length-i;
				byte[] b = s1.getFieldValue(field.getName());
				if (b==null) continue;
				if (k>b.length) k=b.length;
				System.arraycopy(b, 0, key, i, k);
				i += field.getBytes();
				if (i>key.length) break;
			}
			if (segment.hasUniquenessIndicator())
				if (priorRecord==null) {
					for(int p=0;p<4;p++)
						key[i++]=(byte)(zoned?' ':0x00);
				} else {
					System.arraycopy(priorRecord, i, key, i, 4);
					i += 4;
				}
		}
		
		if (data==null || segName==null) return;
		
		SEGM segment = theDBD.find(segName);
		if (segment==null) return;
		i = segment.getKeyOffset();
		
		key[i++] = segment.getSegmentNumber(zoned);
		for (FIELD field:segment.getFields()) {
			if (!field.isSequence()) continue;
			int k = field.getBytes();
			if (i+k>key.length) k=key.length-i;
			System.arraycopy(data, field.getStart()-1, key, i, k);
			i += field.getBytes();
			if (i>key.length) break;
		}
		
		if (segment.hasUniquenessIndicator())
			if (priorRecord==null) {
				for(int p=0;p<4;p++)
					key[i++]=(byte)(zoned?' ':0x00);
			} else {
				System.arraycopy(priorRecord, i, key, i, 4);
				i += 4;
			}
	}

	/**
	 * True when the record is the segment the SSAs name, with the sequence field values they give:
	 * its key has the SSA key's segment number and qualified field bytes at each SSA's segment.
	 */
	private boolean qualifies(SSA[] s,byte[] key,byte[] record) {
		for (SSA s1:s) {
			SEGM segment = theDBD.find(s1.getSegName());
			if (segment==null) continue;
			int i = segment.getKeyOffset();
			if (record[i]!=key[i++]) return false;
			for (FIELD field:segment.getFields()) {
				if (!field.isSequence()) continue;
				int e = Math.min(i+field.getBytes(), key.length);
				if (s1.getFieldValue(field.getName())!=null && !Arrays.equals(key, i, e, record, i, e)) return false;
				i += field.getBytes();
				if (i>=key.length) break;
			}
		}
		return true;
	}

	// DB calls
	private String GU(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		locked=null; // This is a GET UNIQUE, so do not lock extra records
		byte[] record=null;
		if (s==null) {
			byte key[] = new byte[theDBD.getSSAKeySize()];
			if (cobolFile.start(1, key)) // Start GREATER THAN TO FIRST KEY
				record = cobolFile.read(); // READ and return -- NULL if at END
		} else {
			byte key[] = buildKeys(s,null,null);
			if (cobolFile.start(1, key)) // Start GREATER THAN TO NEXT KEY
				record = cobolFile.read(); // READ and return -- NULL if at END
			if (record!=null && !qualifies(s,key,record)) return "GE"; // Not the segment the SSAs ask for
		}
		
		if (record==null || record.length == 0) return "GE";
		
		setSegNameLevel(pcb,record);
		
		if (segmentIO!=null) {
			// A stored record is the key prefix followed by the segment data. Only the data goes
			// to the I/O area.
			segmentIO.getVariable().move(record, theDBD.getSSAKeySize(), record.length-theDBD.getSSAKeySize());
			priorRecord = record; globalPriorRecord = record;
		} else
			return "AB";
		return "  ";
	}
	
	private String GHU(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		String rc = GU(pcb, segmentIO, s);
		if (rc.equals("  ")) // If successful
			locked = priorRecord; // GET HOLD roughly equates to a COBOL read with lock
		return rc;
	}
	
	private String GN(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		locked=null; // This is not a hold, do not lock extra records
		byte[] record=null;
		if (s==null)
			record = cobolFile.read(); // READ and return -- NULL if at END
		else {
			byte key[] = buildKeys(s,null,null);
			if (cobolFile.start(1, key)) // Start GREATER THAN TO FIRST KEY
				record = cobolFile.read(); // READ and return -- NULL if at END
		}

		if (record==null || record.length==0) return "GB"; // End of the database
		
		setSegNameLevel(pcb,record);
		
		if (segmentIO!=null) {
			segmentIO.getVariable().move(record, theDBD.getSSAKeySize(), record.length-theDBD.getSSAKeySize());
			priorRecord = record; globalPriorRecord = record;
		} else
			return "AB";
		return "  ";
	}

	private String GHN(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		String rc = GN(pcb, segmentIO, s);
		if (rc.equals("  ")) // If successful
			locked = priorRecord; // GET HOLD roughly equates to a COBOL read with lock
		return rc;
	}

	/**
	 * The I/O area is copied first so it can be restored when the next record belongs to another
	 * parent. GN runs on a copy of the PCB, so the caller's PCB changes only on a same-parent hit.
	 * The file position still advances either way.
	 */
	private String GNP(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		locked=null; // This is not a hold, do not lock extra records
		byte[] b = null;
		byte[] d = null;
		if (segmentIO!=null) {
			d = segmentIO.getVariable().getBytes();
			b = new byte[d.length];
			System.arraycopy(d, 0, b, 0, d.length);
		}
		
		PCB temp = new PCB(pcb);
		
		String st = GN(temp, segmentIO, s);
		if (st.equals("GB")) st="GE"; // No more children
		if (st.equals("  ")) { // If read is successful
			if (priorRecordIsSameParent)
				pcb.copy(temp);
			else {
				if (segmentIO!=null)
					segmentIO.getVariable().move(b, 0, b.length); // getBytes() gave a copy
				st="GE";
			}
		}
		return st;
	}
	
	private String GHNP(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		String rc = GNP(pcb, segmentIO, s);
		if (rc.equals("  ")) // If successful
			locked = priorRecord; // GET HOLD roughly equates to a COBOL read with lock
		return rc;
	}

	/**
	 * An I/O area is required. The segment inserted is the one the last SSA names, under the parents
	 * the SSAs before it qualify (without SSAs, the one named in the PCB). The stored record is the
	 * key followed by the data.
	 */
	private String ISRT(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		byte[] data = segmentIO.getVariable().getBytes();
		
		byte[] key = (s==null || s.length==0) ? buildKeys(s,data,pcb.getSegName())
				: buildKeys(Arrays.copyOf(s,s.length-1),data,s[s.length-1].getSegName()); // Insert last segment
		
		byte[] record = new byte[key.length+data.length];
		System.arraycopy(key,0,record,0,key.length);
		System.arraycopy(data,0,record,key.length,data.length);

		if (cobolFile.write(record)) {
			priorRecord = record; globalPriorRecord = record;
			return "  ";
		} else if (cobolFile.getStatus().equals("22")) { // ISAM DUPLICATE RECORD
			// A duplicate in a unique DBD is reported as II without retrying.
			if (theDBD.getUniqueSSA())
				return "II";
			byte[] b;
			int k=1024*1024*16;
			// Retry with random uniqueness suffixes until the key is unique
			// or the attempts run out.
			do {
				b = buildUniqueness(s,record);
				// The random suffix overwrites the last 4 bytes of the key part.
				System.arraycopy(b, 0, record, key.length-b.length, b.length);
			} while (!cobolFile.write(record) && cobolFile.getStatus().equals("22") && k-->0);
			if (cobolFile.getStatus().equals("00")) {
				priorRecord = record; globalPriorRecord = record;
				return "  ";
			}
			// k reaches -1 only after about 16M retries that all hit duplicates.
			if (k<0) return "TM";
			return "AO";
		}
		return "AO";
	}

	private String DLET(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		if (locked!=null && s!=null)
			if (locked.equals(s));
		
		// Without SSAs, the current record is deleted. File status 21 maps to GE.
		if (s==null)
			if (cobolFile.delete())
				return "  ";
			else {
				if (cobolFile.getStatus().equals("21"))
					return "GE";
			}
		else {
			byte[] key = buildKeys(s,null,null);
			// Positions past the SSA key and deletes the first record read there.
			if (!cobolFile.start(1, key)) return "GE"; // Start to first key
			byte[] record = cobolFile.read();
			if (record==null || !qualifies(s,key,record)) return "GE"; // Expect it to be in front of us
			if (cobolFile.delete()) // Delete it
				return "  "; // Done
		}

		locked = null;
		return "AO";
	}
	
	/**
	 * Requires a prior read. The new data is copied into the prior record's own array, which
	 * globalPriorRecord and locked may also hold. Its key is then refreshed from the new data.
	 */
	private String REPL(PCB pcb,SegmentIO segmentIO,SSA[]s) {
		if (locked!=null && s!=null) {
			if (locked.equals(s));
		}
		if (priorRecord==null || priorRecord.length==0) return "AC";
		if (segmentIO==null) return "AB";
		byte[] b1 = priorRecord;
		byte[] b2 = segmentIO.getVariable().getBytes();
		int k = theDBD.getSSAKeySize();
		// Copies the smaller of the two lengths. With a 100-byte prior record, a 20-byte key and a
		// 50-byte I/O area, 50 bytes go to offset 20. With a 120-byte I/O area, 80 bytes go.
		int l = ((priorRecord.length-k)<b2.length)?(priorRecord.length-k):b2.length;
		System.arraycopy(b2, 0, b1, k, l);
		updateKeys(null,b2,pcb.getSegName(),b1);

		if (s==null) {
			if (cobolFile.rewrite(b1))
				return "  ";
			final String ms = cobolFile.getStatus();
			if (ms.equals("21")) return "GE";
			if (ms.equals("23")) return "DA";
		} else {
			byte[] key = buildKeys(s,null,null);
			// With SSAs, the file is positioned on an equal key, not a greater one.
			if (!cobolFile.start(0, key)) return "GE"; // Start EQUAL to first key
			if (cobolFile.read()==null) return "GE"; // Make sure it's in front of us
			if (cobolFile.rewrite(b1)) // Write it
				return "  "; // Done 
			if (cobolFile.getStatus().equals("23")) return "DA";
		}
		locked = null;
		return "AO";
	}
	
	private String RLSE(PCB pcb) {
		locked = null;
		return "  ";
	}

	/**
	 * Checkpoint and restart are reported as NI.
	 */
	private String CHKP(PCB pcb) {
		return "NI";
	}

	private String XRST(PCB pcb) {
		return "NI";
	}

	private String PCB(Variable pcb) {
		setMaskFromPCB(pcb);
		return "  ";
	}

}
