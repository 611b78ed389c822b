/*
 * Keeps user documents in a token-keyed table and runs the document transaction commands against
 * it. create builds a UserDocument from the tagged sources, gives it a new token, writes that
 * token back into the DOCTOKEN parameter and stores the document. insert, retrieve, set and
 * destroy then look the document up by that token, so create must run first. Each command finds an
 * input by its tag's position in TransactionTags and reads or writes the parameter at the same
 * index. Symbol lists are '&'-separated name=value entries with URL-encoded values; the protected
 * set helpers decode them before they reach UserDocument.put.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Hashtable;

public class Document extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Document {

	/**
	 * Counter behind generated tokens; it only grows, so each create on this instance gets a token
	 * not used before.
	 */
	private int generated = 0;
	/**
	 * Live documents by token; Hashtable rejects null keys and values, which is why the setter and
	 * remover below return early on null.
	 */
	private Hashtable<String, UserDocument> documents = new Hashtable<String, UserDocument>();

	public UserDocument getUserDocument(String token) {
		return documents.get(token);
	}

	public void setUserDocument(String token, UserDocument doc) {
		// A null document is ignored rather than stored, because Hashtable.put would throw on a
		// null value.
		if (doc == null) {
			return;
		}
		documents.put(token, doc);
	}

	public void removeUserDocument(String token) {
		// Hashtable.remove throws on a null key, so null returns early; a token that is not stored
		// is simply a no-op.
		if (token == null) {
			return;
		}
		documents.remove(token);
	}

	public void destroy(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
		int idx = 0;
		idx = tags.indexOf("DOCTOKEN");
		if (idx < 0) {
			throw new TransactionException("Document token not specified", 13, 0);
		}
		String docToken = ParameterParser.toString(parameters[idx]);
		// Destroying the same token twice does not fail, because the second remove finds nothing.
		removeUserDocument(docToken);
	}

	public void create(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
		int idx = 0;
		int idx2 = 0;
		int i = 0;
		idx = tags.indexOf("DOCTOKEN");
		if (idx < 0) {
			throw new TransactionException("Document token not specified", 13, 0);
		}
		// A token is DOCUMENT followed by the counter in lowercase hex, so the 11th create yields
		// DOCUMENTb.
		String docToken = "DOCUMENT" + Integer.toHexString(++generated);
		((IDatatype) parameters[idx]).fromText(docToken);
		// The token is read back after being written into the parameter, so the map key is exactly
		// the value the caller will pass back later.
		docToken = ParameterParser.toString(parameters[idx]);
		UserDocument doc = new UserDocument(docToken);
		String codepage = null;
		idx = tags.indexOf("HOSTCODEPAGE");
		if (idx >= 0) {
			String cpage = ParameterParser.toString(parameters[idx]);
			// The resolved codepage is used only by the TEXT and TEMPLATE sources below.
			codepage = NationalLanguage.iso(cpage);
		}
		idx = tags.indexOf("SYMBOLLIST");
		if (idx >= 0) {
			String list = ParameterParser.toString(parameters[idx]);
			if (list != null) {
				idx2 = tags.indexOf("LISTLENGTH");
				if (idx2 >= 0) {
					i = ParameterParser.toInt(parameters[idx2]);
				}
				// LISTLENGTH truncates only when it is positive and shorter than the list; 0 or a
				// larger value keeps the whole list.
				if (i > 0 && i < list.length()) {
					list = list.substring(0, i);
				}
				// split the list on '&' into name=value entries
				idx2 = -1;
				i = 0;
				// Each '&' ends an entry and the text after the last '&' is the final entry, so
				// "a=1&b=2" gives "a=1" then "b=2"; a list with no '&' is one entry.
				do {
					idx2 = list.indexOf('&', idx2 + 1);
					if (idx2 < 0) {
						set(doc, list.substring(i));
					} else {
						set(doc, list.substring(i, idx2));
					}
					i = idx2 + 1;
				} while (idx2 >= 0);
			}
		}
		// The DOCSIZE position stays in idx while idx2 walks the other tags, so the size can be
		// written back after every source is loaded.
		idx = tags.indexOf("DOCSIZE");
		// Stays -1 when no LENGTH tag is given, and is passed unchanged to the loaders.
		int length = -1;
		idx2 = tags.indexOf("LENGTH");
		if (idx2 >= 0) {
			length = ParameterParser.toInt(parameters[idx2]);
		}
		// Sources are applied in this fixed order when several are given: FROM, TEXT, BINARY,
		// FROMDOC, TEMPLATE.
		idx2 = tags.indexOf("FROM");
		if (idx2 >= 0) {
			doc.from(ParameterParser.toByteArray(parameters[idx2]), length);
		}
		idx2 = tags.indexOf("TEXT");
		if (idx2 >= 0) {
			doc.fromText(ParameterParser.toString(parameters[idx2]), length, codepage);
		}
		idx2 = tags.indexOf("BINARY");
		if (idx2 >= 0) {
			doc.fromBinary(ParameterParser.toByteArray(parameters[idx2]), length);
		}
		idx2 = tags.indexOf("FROMDOC");
		if (idx2 >= 0) {
			// FROMDOC names another stored document by its token, which must already be in the
			// table.
			doc.fromDocument(getUserDocument(ParameterParser.toString(parameters[idx2])));
		}
		idx2 = tags.indexOf("TEMPLATE");
		if (idx2 >= 0) {
			doc.fromTemplate(env, ParameterParser.toString(parameters[idx2]).trim(), codepage);
		}
		// The document is stored only after every loader returns, so a loader that throws leaves
		// no entry under the new token.
		setUserDocument(docToken, doc);
		if (idx >= 0) {
			((IDatatype) parameters[idx]).fromInt(doc.getDocSizeInBytes());
		}
	}

	public void insert(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
		int idx = 0;
		int idx2 = 0;
		idx = tags.indexOf("DOCTOKEN");
		if (idx < 0) {
			throw new TransactionException("Document token not specified", 13, 1);
		}
		UserDocument doc = getUserDocument(ParameterParser.toString(parameters[idx]));
		if (doc == null) {
			throw new TransactionException("Document not found", 13, 1);
		}
		String codepage = null;
		idx = tags.indexOf("HOSTCODEPAGE");
		if (idx >= 0) {
			codepage = NationalLanguage.iso(ParameterParser.toString(parameters[idx]));
		}
		// As in create, idx keeps the DOCSIZE position so the size written at the end reflects
		// every edit below.
		idx = tags.indexOf("DOCSIZE");
		String after = null;
		String before = null;
		// AT and TO become the after and before positions handed to every edit; either may stay
		// null.
		idx2 = tags.indexOf("AT");
		if (idx2 >= 0) {
			after = ParameterParser.toString(parameters[idx2]);
		}
		idx2 = tags.indexOf("TO");
		if (idx2 >= 0) {
			before = ParameterParser.toString(parameters[idx2]);
		}
		int length = -1;
		idx2 = tags.indexOf("LENGTH");
		if (idx2 >= 0) {
			length = ParameterParser.toInt(parameters[idx2]);
		}
		// Edits run in this fixed order, each on the result of the one before: BOOKMARK, SYMBOL,
		// DELETE, TEMPLATE, FROMDOC, BINARY, TEXT, FROM.
		idx2 = tags.indexOf("BOOKMARK");
		if (idx2 >= 0) {
			doc.insertBookmark(after, before, ParameterParser.toString(parameters[idx2]));
		}
		idx2 = tags.indexOf("SYMBOL");
		if (idx2 >= 0) {
			doc.insertSymbol(after, before, ParameterParser.toString(parameters[idx2]), codepage);
		}
		idx2 = tags.indexOf("DELETE");
		if (idx2 >= 0) {
			doc.delete(after, before);
		}
		idx2 = tags.indexOf("TEMPLATE");
		if (idx2 >= 0) {
			doc.insertTemplate(env, after, before, ParameterParser.toString(parameters[idx2]), codepage);
		}
		idx2 = tags.indexOf("FROMDOC");
		if (idx2 >= 0) {
			doc.insertDocument(after, before, getUserDocument(ParameterParser.toString(parameters[idx2])));
		}
		idx2 = tags.indexOf("BINARY");
		if (idx2 >= 0) {
			doc.insertBinary(after, before, ParameterParser.toByteArray(parameters[idx2]), length);
		}
		idx2 = tags.indexOf("TEXT");
		if (idx2 >= 0) {
			doc.insertText(after, before, ParameterParser.toString(parameters[idx2]), length, codepage);
		}
		idx2 = tags.indexOf("FROM");
		if (idx2 >= 0) {
			doc.insert(after, before, ParameterParser.toByteArray(parameters[idx2]), length);
		}
		if (idx >= 0) {
			((IDatatype) parameters[idx]).fromInt(doc.getDocSizeInBytes());
		}
	}

	public void retrieve(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
		int idx = 0;
		int max = -1;
		idx = tags.indexOf("DOCTOKEN");
		if (idx < 0) {
			throw new TransactionException("Document token not specified", 13, 1);
		}
		UserDocument doc = getUserDocument(ParameterParser.toString(parameters[idx]));
		if (doc == null) {
			throw new TransactionException("Document not found", 13, 1);
		}
		String codepage = null;
		idx = tags.indexOf("CLNTCODEPAGE");
		if (idx >= 0) {
			codepage = NationalLanguage.iso(ParameterParser.toString(parameters[idx]));
		}
		boolean onlyData = tags.contains("DATAONLY");
		IDatatype data = null;
		idx = tags.indexOf("INTO");
		if (idx >= 0) {
			data = (IDatatype) parameters[idx];
			// An INTO target limits output to its own length unless MAXLENGTH replaces that limit;
			// max stays -1 when neither tag is given.
			max = data.getLength();
		}
		idx = tags.indexOf("MAXLENGTH");
		if (idx >= 0) {
			max = ParameterParser.toInt(parameters[idx]);
			if (max <= 0) {
				throw new TransactionException("MAXLENGTH is less than or equal to 0", 22, 1);
			}
		}
		// A null result is turned into an empty array so the length and copy steps below always
		// have an array.
		byte[] out = doc.retrieve(onlyData, max, codepage);
		if (out == null) {
			out = new byte[0];
		}
		int length = out.length;
		// LENGTH reports the full retrieved size, even when the copy into INTO is cut short.
		idx = tags.indexOf("LENGTH");
		if (idx >= 0) {
			((IDatatype) parameters[idx]).fromInt(length);
		}
		if (max >= 0 && data != null) {
			// Only the first max bytes are copied, so 100 bytes into a 40-byte target copies bytes
			// 0 to 39 while LENGTH still reports 100.
			if (max < length) {
				data.fromByteArray(out, 0, max);
			} else {
				data.fromByteArray(out);
				if (length > max) {
					throw new TransactionException("Document length exceeds allocated space", 22, 2);
				}
			}
		} else if (data != null) {
			data.fromByteArray(out);
		} else if ((idx = tags.indexOf("SET")) >= 0) {
			// With no INTO, a SET tag has the raw byte array placed straight into its parameter
			// slot, replacing the object there.
			parameters[idx] = out;
		}
	}

	public void set(TransactionEnvironment env, TransactionTags tags, Object[] parameters) {
		int idx = 0;
		int i = 0;
		int length = -1;
		idx = tags.indexOf("DOCTOKEN");
		if (idx < 0) {
			throw new TransactionException("Document token not specified", 13, 1);
		}
		UserDocument doc = getUserDocument(ParameterParser.toString(parameters[idx]));
		if (doc == null) {
			throw new TransactionException("Document not found", 13, 1);
		}
		String symbol = null;
		String name = null;
		// SYMBOL sets one symbol; otherwise a SYMBOLLIST is required.
		idx = tags.indexOf("SYMBOL");
		if (idx >= 0) {
			name = ParameterParser.toString(parameters[idx]);
			idx = tags.indexOf("NAMELENGTH");
			if (idx >= 0) {
				int nameLength = ParameterParser.toInt(parameters[idx]);
				// NAMELENGTH can only shorten the name; a larger value leaves it whole.
				if (nameLength != name.length()) {
					if (nameLength < name.length()) {
						name = name.substring(0, nameLength);
					}
				}
			}
			idx = tags.indexOf("VALUE");
			if (idx >= 0) {
				symbol = ParameterParser.toString(parameters[idx]);
				if (symbol != null) {
					idx = tags.indexOf("LENGTH");
					if (idx >= 0) {
						length = ParameterParser.toInt(parameters[idx]);
					}
					// Unlike LISTLENGTH in create, a LENGTH of 0 here truncates to an empty value;
					// a missing VALUE tag or a null value stores nothing.
					if (length >= 0 && length < symbol.length()) {
						symbol = symbol.substring(0, length);
					}
					set(doc, name, symbol);
				}
			}
		} else {
			idx = tags.indexOf("SYMBOLLIST");
			if (idx < 0) {
				throw new TransactionException("Neither SYMBOL nor SYMBOLLIST was specified", 116, 0);
			}
			String list = ParameterParser.toString(parameters[idx]);
			if (list != null) {
				idx = tags.indexOf("LENGTH");
				if (idx >= 0) {
					length = ParameterParser.toInt(parameters[idx]);
				}
				// A LENGTH of 0 empties the list, which still yields one empty entry.
				if (length >= 0 && length < list.length()) {
					list = list.substring(0, length);
				}
				// split the list on '&' into name=value entries
				idx = -1;
				i = 0;
				do {
					idx = list.indexOf('&', idx + 1);
					if (idx < 0) {
						set(doc, list.substring(i));
					} else {
						set(doc, list.substring(i, idx));
					}
					i = idx + 1;
				} while (idx >= 0);
			}
		}
	}

	// parses a "name=value" entry with a URL-encoded value; without '=' the value is null
	protected void set(UserDocument doc, String line) {
		String key = null;
		String value = null;
		int idx = line.indexOf('=');
		if (idx >= 0) {
			key = line.substring(0, idx);
			value = line.substring(idx + 1);
			StringBuffer buff = new StringBuffer(value.length());
			int i = 0;
			int len = value.length();
			char c;
			// A '+' becomes a space and %hh becomes the character with that hex value, so "x%41+y"
			// decodes to "xA y".
			while (i < len) {
				c = value.charAt(i);
				switch (c) {
				case '+':
					buff.append(' ');
					break;
				case '%':
					// Each '%' consumes the next two characters; a character that is not a hex
					// digit counts as 0 through hexValue.
					int a = hexValue(value.charAt(++i));
					int b = hexValue(value.charAt(++i));
					buff.append((char) (a * 16 + b));
					break;
				default:
					buff.append(c);
					break;
				}
				i++;
			}
			value = buff.toString();
		} else {
			key = line;
		}
		set(doc, key, value);
	}

	protected void set(UserDocument doc, String key, String value) {
		// Only the key is trimmed; leading and trailing spaces in the value are kept.
		key = key.trim();
		doc.put(key, value);
	}

	/**
	 * Case-insensitive hex digit value; any other character gives 0 rather than an error.
	 */
	private int hexValue(char c) {
		c = Character.toUpperCase(c);
		if (c >= '0' && c <= '9') {
			return (c - '0');
		}
		if (c >= 'A' && c <= 'F') {
			return (c - 'A' + 10);
		}
		return 0;
	}

	/**
	 * Decodes URL-encoded text into bytes: a '+' becomes a space and %hh becomes one character,
	 * then each character is cut to its low 8 bits, so "a%2Fb" becomes the bytes 'a', '/', 'b'.
	 */
	public static byte[] toURLEncodedString(String tlstring) {
		StringBuffer buff = new StringBuffer();
		if (tlstring != null) {
			for (int i = 0; i < tlstring.length(); i++) {
				if (tlstring.charAt(i) == '+') {
					buff.append(' ');
				} else if (tlstring.charAt(i) != '%') {
					buff.append(tlstring.charAt(i));
				} else {
					int b1 = 0;
					int b2 = 0;
					char c1 = tlstring.charAt(i + 1);
					char c2 = tlstring.charAt(i + 2);
					i += 2;
					if (c1 >= '0' && c1 <= '9') {
						b1 = c1 - '0';
					} else if (c1 >= 'a' && c1 <= 'f') {
						b1 = c1 - 'a' + 10;
					} else if (c1 >= 'A' && c1 <= 'F') {
						b1 = c1 - 'A' + 10;
					}
					if (c2 >= '0' && c2 <= '9') {
						b2 = c2 - '0';
					} else if (c2 >= 'a' && c2 <= 'f') {
						b2 = c2 - 'a' + 10;
					} else if (c2 >= 'A' && c2 <= 'F') {
						b2 = c2 - 'A' + 10;
					}
					// The high digit is shifted left by 4 and joined with the low digit; a
					// character that is not a hex digit counts as 0.
					buff.append((char) (b1 << 4 | b2));
				}
			}
		}

		byte[] result = new byte[buff.length()];
		for (int i = 0, for_end = result.length; i < for_end; i++) {
			result[i] = (byte) buff.charAt(i);
		}
		return result;
	}

	/**
	 * Encodes bytes: ASCII letters and digits pass through, a space becomes '+', and every other
	 * byte becomes '%' plus two lowercase hex digits, high nibble first, so 0x2F gives "%2f".
	 */
	public static String toURLEncodedString(byte[] chars) {
		StringBuffer buf = new StringBuffer();
		if (chars != null) {
			int length = 0;
			for (byte e : chars) {
				// Masking with 0xff keeps bytes above 0x7F positive, so they encode as %80 to %ff.
				char c = (char) (e & 0xff);
				if ((c >= '0') && (c <= '9') || (c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z')) {
					buf.append(c);
				} else if (c == ' ') {
					buf.append('+');
				} else {
					int c1 = c & 15;
					int c2 = (c >> 4) & 15;
					buf.append('%');
					if (c2 <= 9) {
						buf.append((char) ((int) '0' + c2));
					} else {
						buf.append((char) ((int) 'a' + (c2 - 10)));
					}
					if (c1 <= 9) {
						buf.append((char) ((int) '0' + c1));
					} else {
						buf.append((char) ((int) 'a' + (c1 - 10)));
					}
				}
			}
		}
		return buf.toString();
	}

}
