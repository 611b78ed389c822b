/*
 * Wraps an array of option tag strings and caches each tag's hash code, so a lookup compares cheap
 * ints before calling equals.
 */
package com.welbenex.etp.transaction.api;

public class TransactionTags
{

	/**
	 * Kept by reference, not copied; changing the caller's array after construction would leave
	 * hashCodes stale.
	 */
	private String[] tags;
	private int[] hashCodes;
	private int length;
	
	public String toString()
	{
		
		final int length = tags.length;
		
		StringBuffer sb = new StringBuffer("TAGS (");
		sb.append(length).append("): ");
		for (int i = 0; i < length; i++)
		{
			sb.append(tags[i]).append(" ");
		}
		
		return sb.toString();
	}
	
	public String getTag(int i)
	{
		return tags[i];
	}
	
	private TransactionTags()
	{
		
	}
	
	private TransactionTags(String[] tags)
	{
		this.tags = tags;
		this.length = tags.length;
		
		// Every element must be non-null, since its hashCode is taken here.
		hashCodes = new int[length];
		for (int i = 0; i < length; i++)
		{
			hashCodes[i] = tags[i].hashCode();
		}
		
	}
	
	public static TransactionTags valueOf(String[] tags)
	{
		return new TransactionTags(tags);
	}
	
	/**
	 * Scans in order and returns the first match, so with duplicate tags the lowest index wins;
	 * for tags {"INTO","LENGTH"}, indexOf("LENGTH") gives 1 and indexOf("X") gives -1. A null
	 * argument fails at s.hashCode().
	 */
	public int indexOf(String s)
	{
		final int hash = s.hashCode();
		final int length = tags.length;
		
		for (int i = 0; i < length; i++)
		{
			try
			{
				if (hash == hashCodes[i])
				{
					if (tags[i].equals(s)) return i;
				}
			}
			catch (Throwable t)
			{}
		}
		
		return -1;
	}
	
	public boolean contains(String s)
	{
		return indexOf(s) >= 0;
	}
	
	public int getLength()
	{
		return length;
	}
	
}
