/*
 * Parses a segment search argument held in a Variable: the first 8 bytes give the segment name,
 * the characters after them up to '(' give command codes, and the parenthesised part becomes a
 * Qual tree. The tree holds either one comparison or two comparisons joined by one connector.
 * Callers read the name, codes and qualified values, or call evaluate to test the qualification
 * against a SEGM's fields.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.Variable;

import java.util.HashSet;

public class SSA {
	
	private Variable		SsaVar			= null;
	private String  		segmentName		= null;
	private Qual	   		qualifications	= null;
	/**
	 * Stays null only when the constructor gets a null variable, which hasCommand treats as no
	 * codes.
	 */
	private HashSet<CmdOp>	setCmdOps		= null;
	
	public SSA(Variable var) {
		SsaVar = var;
		if (SsaVar != null) {
			byte[] bytes = SsaVar.getBytes();
			// A name is taken only when at least 8 bytes exist, else segmentName stays null; trim
			// drops padding, so "PARTS   " gives "PARTS".
			if (bytes.length >= 8) {
				byte[] B = new byte[8];
				System.arraycopy(bytes, 0, B, 0, 8);
				segmentName = (new String(B)).trim();
			}
			// Codes start right after the name and the scan stops at '(' or the end; unknown
			// characters are skipped and repeats collapse in the set, so "PARTS   *D*(" gives
			// {STAR, D}.
			int pos = 8;
			setCmdOps = new HashSet<CmdOp>();
			while (pos < bytes.length && bytes[pos] != '(') {
				switch (bytes[pos]) {
				case '*':
					setCmdOps.add(CmdOp.STAR);
					break;
				case 'C':
					setCmdOps.add(CmdOp.C);
					break;
				case 'D':
					setCmdOps.add(CmdOp.D);
					break;
				case 'F':
					setCmdOps.add(CmdOp.F);
					break;
				case 'L':
					setCmdOps.add(CmdOp.L);
					break;
				case 'N':
					setCmdOps.add(CmdOp.N);
					break;
				case 'P':
					setCmdOps.add(CmdOp.P);
					break;
				case 'Q':
					setCmdOps.add(CmdOp.Q);
					break;
				case 'U':
					setCmdOps.add(CmdOp.U);
					break;
				case 'V':
					setCmdOps.add(CmdOp.V);
					break;
				}
				pos++;
			}
			//Foo*C.Q
			//Foo*C*D.Q
			qualifications = new Qual(SsaVar);
		}
	}
	
	public boolean hasCommand(CmdOp cmd) {
		if (setCmdOps == null) 
			return false;
		else
			return setCmdOps.contains(cmd);
	}
	
	/**
	 * Passes when no qualification was parsed, because an empty Qual evaluates to true.
	 */
	public boolean evaluate(SEGM seg) {
		return qualifications.evaluate(seg);
	}
	
	
	public enum CmdOp { STAR, C, D, F, L, N, P, Q, U, V } 
	
	public enum MulOp { AND, OR, NOT }
	
	public enum RelOp { GT, LT, GE, LE, EQ, NE }
    
    
	/**
	 * Operators are always two characters, so one-character forms carry a trailing space ("> " is
	 * GT, ">" followed by another character is not); an unknown pair gives null, and a leaf with a
	 * null operator evaluates to true.
	 */
	private RelOp getRelOp(String s) {
		if (s.equals("= ") || s.equals("==") || s.equals("EQ")) return RelOp.EQ;
		else if (s.equals("!=") || s.equals("~=") || s.equals("NE")) return RelOp.NE;
		else if (s.equals("> ") || s.equals("GT")) return RelOp.GT;
		else if (s.equals("< ") || s.equals("LT")) return RelOp.LT;
		else if (s.equals(">=") || s.equals("GE")) return RelOp.GE;
		else if (s.equals("<=") || s.equals("LE")) return RelOp.LE;
		else return null;
	}
	
	/**
	 * Looks at the single character after a comparison's ')'; null means no connector follows, so
	 * the qualification is a single comparison.
	 */
	private MulOp getMulOp(char c) {
		if (c == '&') return MulOp.AND;
		else if (c == '|') return MulOp.OR;
		else if (c == '!' || c == '~') return MulOp.NOT;
		else return null;
	}
	
	/**
	 * A node is either a leaf (fieldName, relOp, fieldValue) or a connector with mulOp and
	 * left/right children.
	 */
	private class Qual {
		private Qual left;
		private Qual right;
		private MulOp mulOp;
		private String fieldName;
		private byte[] fieldValue;
		private RelOp relOp;

		public Qual(String field, RelOp relOp, byte[] fieldValue) {
			this.relOp = relOp;
			fieldName = field;
			this.fieldValue = fieldValue;
		}
		
		// Parses the qualification that follows the 8-byte segment name:
		// 8-byte field name, 2-byte operator, value up to ')'
		public Qual(Variable ssa) {
			String ssaStr = ssa.toText();
			// Positions found in the text are used as indexes into this byte form, from which
			// values are copied.
			byte[] ssaBytes = ssa.toByteArray();
			// Layout after the '(' that ends the command codes: field name in the next 8 bytes,
			// operator in the next 2, value up to the first ')'.
			int open = ssaStr.indexOf('(', 8);
			// Without a '(' at or after offset 8 followed by at least one character, the Qual
			// stays empty.
			if (open >= 8 && ssaStr.length() > open + 1) {
				int pos = open + 1;
				String fieldName1 = ssaStr.substring(pos, pos+8).trim();  //...(SEASON...
				pos += 8;
				RelOp relOp1 = getRelOp(ssaStr.substring(pos, pos+2)); //(SEASON  ==...
				pos += 2;
				// Example "PARTS   (PARTNO  = 123)": '(' at 8, field "PARTNO" from 9, "= " at 17,
				// value "123" from 19, ')' at 22, so 3 value bytes.
				int end = ssaStr.indexOf(')');
				if (end > 0) {
					byte[] fieldValue1 = new byte[end-pos];
					System.arraycopy(ssaBytes, pos, fieldValue1, 0, fieldValue1.length);
					pos = end+1;
					// A connector right after the first ')' turns this node into a branch, moves
					// the first comparison into a left leaf and parses a second one after the
					// connector.
					if (pos < ssaStr.length() &&
						getMulOp(ssaStr.charAt(pos)) != null) {
						
						mulOp = getMulOp(ssaStr.charAt(pos));
						left = new Qual(fieldName1, relOp1, fieldValue1);
						pos++;
						
						String fieldName2 = ssaStr.substring(pos, pos+8).trim();
						pos += 8;
						RelOp relOp2 = getRelOp(ssaStr.substring(pos, pos+2));
						pos += 2;
						// indexOf searches from the second value, so it returns the ')' that
						// ends it.
						end = ssaStr.indexOf(')', pos);
						// If the second value has no ')', right stays null.
						if (end > 0) {
							byte[] fieldValue2 = new byte[end-pos];
							System.arraycopy(ssaBytes, pos, fieldValue2, 0, fieldValue2.length);
							right = new Qual(fieldName2, relOp2, fieldValue2);
						}
						
					} else {
						//Single qual
						fieldName = fieldName1;
						relOp = relOp1;
						fieldValue = fieldValue1;
					}
				}
			}
		}
		
		/**
		 * A connector node combines its children, and NOT uses only right; a leaf compares the
		 * field named in seg with its value.
		 */
		public boolean evaluate(SEGM seg) {
			if (mulOp != null) {
				switch (mulOp) {
				case AND:
					return left.evaluate(seg) && right.evaluate(seg);
				case OR:
					return left.evaluate(seg) || right.evaluate(seg);
				case NOT:
					return ! right.evaluate(seg);
				}
				
			} else if (relOp != null) {
				FIELD field = seg.find(fieldName);
				if (field != null) {
					Variable var = find(field.getStart(), field.getBytes());
					switch (field.getType()) {
					// Text comparison in string order between the field and the value.
					case C: //Foo*C.Q(Name==value)
						return matches((var.toText()).compareTo(new String(fieldValue)));
					case F:
                        // Four value bytes form an int, big-endian when the field variable is a
                        // DisplayMVS and little-endian otherwise; bytes 00 00 01 02 give 258
                        // big-endian.
                        int value = 0;
                        if (var instanceof DisplayMVS) {
                                value |= ((fieldValue[0] & 0xFF) <<  24);
                                value |= ((fieldValue[1] & 0xFF) <<  16);
                                value |= ((fieldValue[2] & 0xFF) <<  8);
                                value |= (fieldValue[3] & 0xFF);
                        } else {
                                value |= ((fieldValue[3] & 0xFF) <<  24);
                                value |= ((fieldValue[2] & 0xFF) <<  16);
                                value |= ((fieldValue[1] & 0xFF) <<  8);
                                value |= (fieldValue[0] & 0xFF);
                        }
						return matches(Integer.compare(var.toInt(), value));
					// Same byte-order rule on two bytes, and the sign of the short difference
					// decides; 01 00 gives 256 big-endian.
					case H:
						value = 0;
                        if (var instanceof DisplayMVS) {
                                value |= ((fieldValue[0] & 0xFF) <<  8);
                                value |= (fieldValue[1] & 0xFF);
                        } else {
                                value |= ((fieldValue[1] & 0xFF) <<  8);
                                value |= (fieldValue[0] & 0xFF);
                        }
						return matches(var.toShort() - (short)value);
					// The value bytes are read as a packed decimal and compared numerically.
					case P:
						PackedDecimalP fieldValueP = new PackedDecimalP();
						fieldValueP.declare(new Memory(fieldValue), 0, fieldValue.length, null, null, null, null, null, null, 0);
						return matches(var.toBigDecimal().compareTo(fieldValueP.toBigDecimal()));
					case X:
						// Unequal lengths match only NE; otherwise the first differing byte
						// decides, compared unsigned, so 0x80 against 0x7F gives 1.
						if (fieldValue.length != var.length()) return relOp == RelOp.NE;
						else {
							for (int i=0; i<var.length(); i++) {
								if (var.getMemory().getByte(i) != fieldValue[i]) {
									return matches((var.getMemory().getByte(i) & 0xFF) - (fieldValue[i] & 0xFF));
								}
							}
						}
						return matches(0);
					case Z:
						// The value is read as the same display class as the field variable, then
						// compared numerically.
						Display fieldValueZ = var instanceof DisplayMVS ? new DisplayMVS() : new Display();
						fieldValueZ.declare(new Memory(fieldValue), 0, fieldValue.length, null, null, null, null, null, null, 0);
						return matches(var.toBigDecimal().compareTo(fieldValueZ.toBigDecimal()));
					}
				}
				
			}
			
			// Reached when there is no operator, the field is not found, or its type has no case
			// here, so the test passes.
			return true;
		}
		
		private Variable find(Integer start, Integer length) {
			return null;
		}
		
		/**
		 * Turns a comparison sign into the operator's result, and EQ falls to the default; relOp
		 * must be non-null here.
		 */
		private boolean matches(int cmp) {
			switch (relOp) {
			case GT: return cmp > 0;
			case LT: return cmp < 0;
			case GE: return cmp >= 0;
			case LE: return cmp <= 0;
			case NE: return cmp != 0;
			default: return cmp == 0;
			}
		}
		
		/**
		 * Depth-first search for a leaf naming the field; null when none matches.
		 */
		public byte[] equalValue(String field) {
			byte[] value = null;
			if (field.equals(fieldName)) value = fieldValue;
			if (value == null && left != null) value = left.equalValue(field);
			if (value == null && right != null) value = right.equalValue(field);
			return value;
		}
                
		/**
		 * Leaves print their field and value joined by "==" whatever the operator; branches wrap
		 * children and connector in parentheses.
		 */
		public String toString() {
			String buff = "(";
			if (left != null) buff += left.toString();
			if (mulOp != null) buff += mulOp.toString();
			if (right != null) buff += right.toString();
			if (fieldName != null && fieldValue != null) buff += fieldName + "==" + (new String(fieldValue));
			buff += ")";
			return buff;
		}
		
	}
	
	public Variable getVariable() {
		return SsaVar;
	}
	
	public String getSegName() {
		return segmentName;
	}
	
	/**
	 * The value the qualification gives the field, or null when it names no such field (an
	 * unqualified SSA names none).
	 */
	public byte[] getFieldValue(String fieldName) {
		if (qualifications == null) return null;
		else return qualifications.equalValue(fieldName);
	}

	
	public String toString() {
		return "SSA: " + SsaVar;
	}

}
