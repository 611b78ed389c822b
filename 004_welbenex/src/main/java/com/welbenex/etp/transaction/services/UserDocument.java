package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A document of the DOCUMENT commands: a list of parts (text as String, binary data as byte[],
 * bookmarks) and a symbol table. Text inserted from a template has its symbols (&amp;name;)
 * replaced by their values. AT and TO name bookmarks; TOP and BOTTOM (the default) are the ends.
 * Text is encoded on RETRIEVE in the client code page.
 */
public class UserDocument
{
	/**
	 * The name is trimmed and matched exactly, case included.
	 */
	private static final class Bookmark
	{
		final String name;

		Bookmark(String name)
		{
			this.name = name.trim();
		}
	}

	private final String token;
	private final List<Object> parts = new ArrayList<Object>();
	private final Hashtable<String, String> symbols = new Hashtable<String, String>();

	public UserDocument(String token)
	{
		this.token = token;
	}

	public void put(String symbol, String value)
	{
		// A null value is stored as "" because Hashtable takes no null values.
		symbols.put(symbol, value == null ? "" : value);
	}

	private static byte[] cut(byte[] data, int length)
	{
		// A negative length, or one not shorter than the data, returns the same array uncut.
		if (data == null || length < 0 || length >= data.length)
		{
			return data;
		}
		byte[] result = new byte[length];
		System.arraycopy(data, 0, result, 0, length);
		return result;
	}

	private static String cut(String text, int length)
	{
		return text == null || length < 0 || length >= text.length() ? text : text.substring(0, length);
	}

	public void from(byte[] data, int length)
	{
		insert(null, null, data, length);
	}

	public void fromText(String text, int length, String codePage)
	{
		insertText(null, null, text, length, codePage);
	}

	public void fromBinary(byte[] data, int length)
	{
		insertBinary(null, null, data, length);
	}

	public void fromDocument(UserDocument doc)
	{
		insertDocument(null, null, doc);
	}

	public void fromTemplate(TransactionEnvironment env, String name, String codePage)
	{
		insertTemplate(env, null, null, name, codePage);
	}

	/** The part index just after bookmark at (TOP: 0, null or BOTTOM: the end). */
	private int position(String at)
	{
		// Inserting at a bookmark places the part right after it. Repeated inserts at one bookmark
		// therefore come out in reverse: [B, x] with y inserted at B gives [B, y, x].
		if (at == null || at.trim().equals("BOTTOM"))
		{
			return parts.size();
		}
		if (at.trim().equals("TOP"))
		{
			return 0;
		}
		for (int i = 0; i < parts.size(); i++)
		{
			if (parts.get(i) instanceof Bookmark && ((Bookmark)parts.get(i)).name.equals(at.trim()))
			{
				return i + 1;
			}
		}
		// An unknown bookmark raises code 13.
		throw new TransactionException("Bookmark " + at.trim() + " not found in " + token, 13, 2);
	}

	/** Removes what lies between bookmarks at and to (when to is given); returns where to insert. */
	private int replace(String at, String to)
	{
		int from = position(at);
		if (to != null)
		{
			// until is the index of the TO bookmark. For example [A, p, q, B] AT A TO B removes p
			// and q and keeps both bookmarks.
			int until = position(to) - 1;
			if (to.trim().equals("BOTTOM"))
			{
				until = parts.size();
			}
			// Removing from the top down keeps the lower indices valid.
			for (int i = until - 1; i >= from; i--)
			{
				parts.remove(i);
			}
		}
		return from;
	}

	private void insertPart(String at, String to, Object part)
	{
		parts.add(replace(at, to), part);
	}

	public void insertBookmark(String at, String to, String name)
	{
		insertPart(at, to, new Bookmark(name));
	}

	public void insertSymbol(String at, String to, String symbol, String codePage)
	{
		// The value is inserted as is; symbols inside it are not replaced.
		String value = symbols.get(symbol.trim());
		if (value == null)
		{
			throw new TransactionException("Symbol " + symbol.trim() + " not found", 13, 1);
		}
		insertPart(at, to, value);
	}

	public void delete(String at, String to)
	{
		// Without TO, everything after the AT bookmark is removed.
		replace(at, to == null ? "BOTTOM" : to);
	}

	public void insertTemplate(TransactionEnvironment env, String at, String to, String name, String codePage)
	{
		byte[] data;
		try
		{
			data = Template.obtainTemplate(env, name, codePage).toByteArray();
		}
		catch (FileNotFoundException e)
		{
			throw new TransactionException(e, 13, 3);
		}
		// Decoded with codePage, and symbols are replaced now. A later change to a symbol does not
		// alter text already inserted.
		insertPart(at, to, substitute(decode(data, codePage)));
	}

	/** Replaces each &amp;name; whose name is a symbol by the symbol's value. */
	private String substitute(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		// With x set to 1, "a&x;b" gives "a1b". An unknown "&y;" or a lone "&" stays literal.
		// Scanning resumes after the "&" or ";", so inserted values are not scanned again.
		for (int amp; (amp = text.indexOf('&', i)) >= 0;)
		{
			int semi = text.indexOf(';', amp);
			String value = semi < 0 ? null : symbols.get(text.substring(amp + 1, semi));
			sb.append(text, i, amp);
			if (value != null)
			{
				sb.append(value);
				i = semi + 1;
			}
			else
			{
				sb.append('&');
				i = amp + 1;
			}
		}
		return sb.append(text.substring(i)).toString();
	}

	public void insertDocument(String at, String to, UserDocument doc)
	{
		if (doc == null)
		{
			throw new TransactionException("Document not found", 13, 1);
		}
		// Copies the other document's part list, not the parts themselves, so byte[] parts are
		// shared.
		parts.addAll(replace(at, to), new ArrayList<Object>(doc.parts));
	}

	public void insertBinary(String at, String to, byte[] data, int length)
	{
		insertPart(at, to, cut(data, length));
	}

	public void insertText(String at, String to, String text, int length, String codePage)
	{
		insertPart(at, to, cut(text, length));
	}

	public void insert(String at, String to, byte[] data, int length)
	{
		insertPart(at, to, cut(data, length));
	}

	private static String decode(byte[] data, String codePage)
	{
		try
		{
			// A null codePage decodes with the platform charset.
			return codePage == null ? new String(data) : new String(data, codePage);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new TransactionException(e, 16, 2);
		}
	}

	/**
	 * The document's data: text encoded in codePage (the platform's when null), binary parts as
	 * they are. Bookmarks hold no data. The whole document is returned; the caller cuts it to max.
	 */
	public byte[] retrieve(boolean dataOnly, int max, String codePage)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
		{
			try
			{
				if (part instanceof String)
				{
					out.write(codePage == null ? ((String)part).getBytes() : ((String)part).getBytes(codePage));
				}
				else if (part instanceof byte[])
				{
					out.write((byte[])part);
				}
			}
			catch (java.io.IOException e)
			{
				throw new TransactionException(e, 16, 2);
			}
		}
		return out.toByteArray();
	}

	public int getDocSizeInBytes()
	{
		// Measured in the platform charset, so the size in a client code page can differ.
		return retrieve(true, -1, null).length;
	}
}
