/*
 * Defines one segment of a database: a small segment number, its name, parent name, byte length,
 * key length and offset, level, uniqueness flag, insert rule and an ordered list of FIELDs. The
 * constructor takes the number, names, length and an insert rule string; key values, level and
 * uniqueness are filled in later through setters and stay null until then. Fields are appended
 * with add or addAll and looked up by name with find, and the copy constructor copies each field,
 * so the copy's list is independent.
 */
package com.welbenex.eims.dli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * Mutable.
 * 
 * Segment definition: segment name, parent name (null if root), length in
 * bytes, insert rule (FIRST, LAST, HERE) and fields.
 */

@SuppressWarnings("javadoc")
public class SEGM implements Serializable
{
	private static final long serialVersionUID = 5660871550513752833L;
	public enum InsertRule
    {
        FIRST,
        LAST,
        HERE
    } ;
    
    /**
     * Sixty-two characters, digits then uppercase then lowercase, used to show a segment number as
     * one printable character.
     */
    static public byte[] Printable =
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
    		'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z' } ;
    
    private byte SegmentNumber ;
    private String Name = null ;
    private String Parent = null ;
    private Integer Bytes = null ;
    private Integer KeyBytes = null ;
    private Integer KeyOffset = null ;
    private Integer SegLevel = null ;
    private Boolean HasUniquenessIndicator = null ;
    private InsertRule Rules = InsertRule.HERE ;
    private ArrayList<FIELD> Fields = new ArrayList<FIELD>() ;
    
    // Constructor
    public SEGM(byte number, String n, String p, Integer b, String r)
    {
        SegmentNumber = number ;
        Name = n ;
        Parent = p ;
        Bytes = b ;

        // HERE is the default and stays in place when the constructor gets null or any string
        // other than HERE, FIRST or LAST.
        if (r != null) {
            if (r.equals("HERE"))
                Rules = InsertRule.HERE;
            else if (r.equals("FIRST"))
                Rules = InsertRule.FIRST;
            else if (r.equals("LAST"))
                Rules = InsertRule.LAST;
        }
    }
    
    public SEGM(SEGM retSegm)
    {
        SegmentNumber = retSegm.SegmentNumber;
        Name = retSegm.Name;
        Parent = retSegm.Parent;
        Bytes = retSegm.Bytes;
        KeyBytes = retSegm.KeyBytes;
        KeyOffset = retSegm.KeyOffset;
        SegLevel = retSegm.SegLevel;
        HasUniquenessIndicator = retSegm.HasUniquenessIndicator;
        Rules = retSegm.Rules;
        
        Fields = new ArrayList<>();
        
        for (FIELD fld : retSegm.Fields) {
            Fields.add(new FIELD(fld));
        }
        
    }
    
    public void setSegmentNumber(byte seqn) {
        SegmentNumber=seqn;
    }

    // With logical set, returns the printable character for the segment number
    public byte getSegmentNumber(boolean logical) {
        // With logical set, numbers 0 to 61 index the table: 5 gives '5', 10 gives 'A' and 36
        // gives 'a'; 62 or more, or logical false, returns the raw number.
        if (logical && SegmentNumber<Printable.length) return Printable[SegmentNumber];
        return SegmentNumber;
    }

    public void setName(String name) {
        Name=name;
    }
    
    public String getName() {
        return Name;
    }

    public void setParent(String parent) {
        Parent=parent;
    }
    
    public String getParent() {
        return Parent;
    }

    // Methods
    public void setBytes(Integer i) {
        Bytes = i;
    }
    
    public Integer getBytes() {
        return Bytes;
    }
    
    public void setKeyBytes(int kb) {
        KeyBytes=Integer.valueOf(kb);
    }
    
    public Integer getKeyBytes() {
        return KeyBytes;
    }
    
    public void setSegLvl(int lvl) {
        SegLevel=Integer.valueOf(lvl);
    }
    
    public Integer getKeyOffset() {
        return KeyOffset;
    }

    public void setKeyOffset(Integer ko) {
        KeyOffset=ko;
    }
    
    public Integer getSegLvl() {
        return SegLevel;
    }

    public void setRules(InsertRule type)
    {
        Rules = type;
    }
    
    public InsertRule getRules() {
        return Rules;
    }

    public void addAll(FIELD[] f) {
        // Appends the array's elements in order; the FIELD objects themselves are shared with the
        // caller's array.
        Fields.addAll(Arrays.asList(f));
    }

    public ArrayList<FIELD> getFields() {
        return Fields;
    }
    
    // toString override
    @Override
    public String toString()
    {
        // Uses the printable form of the segment number and shows 0 in place of a null parent.
        return "SEGM: " + getSegmentNumber(true) + "," +
            Name + "," +
            Bytes + "," +
            ((Parent == null) ? "0" : Parent) + "," +
            Fields ;
    }

    public FIELD find(String name)
    {
        // Returns the first field, in insertion order, whose name equals the given one, or null if
        // none matches.
        for (FIELD f : Fields) {
            if (name.equals(f.getName()))
                return f;
        }
        return null;
    }

    public void add(FIELD field) {
        Fields.add(field);
    }

    public Boolean hasUniquenessIndicator() {
        return HasUniquenessIndicator;
    }

    public void hasUniquenessIndicator(Boolean v) {
        HasUniquenessIndicator = v;
    }

}
