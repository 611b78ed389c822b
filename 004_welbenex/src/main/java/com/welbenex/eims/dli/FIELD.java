/*
 * Describes one named field of a segment by byte length, start position and a data type from a
 * fixed set of six codes, plus sequence and unique flags derived from the name. The constructor
 * parses the name through setName, which accepts either a plain name or a parenthesised form and
 * sets both flags; the copy constructor copies every value as is.
 */
package com.welbenex.eims.dli;

import java.io.Serializable;

/*
 * Mutable.
 * 
 * Named field of a segment: name (optionally given as "(NAME,SEQ,U)"),
 * length in bytes, start position and field type = C,X,P,Z,H,F
 */

@SuppressWarnings("javadoc")
public class FIELD implements Serializable
{
	private static final long serialVersionUID = 2737605021207309738L;

	public enum Types
    {
        C,
        P,
        Z,
        X,
        H,
        F
    } ;

    private String Name ;
    private Integer Bytes ;
    private Integer Start ;
    private Types Type ;
    private boolean Sequence ;
    private boolean Unique ;

    // Constructor
    public FIELD(String n, Integer l, Integer o, Types t)
    {
        Name = null ;
        Bytes = null ;
        Start = null ;
        Type = null ;
        setName(n) ;
        Bytes = l ;
        Start = o ;
        Type = t ;
    }
    
    public FIELD(FIELD retField)
    {
        Name = retField.Name;
        Bytes = retField.Bytes;
        Start = retField.Start;
        Type = retField.Type;
        Sequence = retField.Sequence;
        Unique = retField.Unique;
    }
    
    public String getName() {
        return Name;
    }

    public void setBytes(Integer bytes) {
        Bytes = bytes;
    }

    public Integer getBytes() {
        return Bytes;
    }

    public void setStart(Integer start) {
        Start = start;
    }

    public Integer getStart() {
        return Start;
    }
    
    public void setType(Types type) {
        Type = type;
    }
    
    public Types getType() {
        return Type;
    }
    
    public boolean isSequence () {
        return Sequence;
    }
    
    public boolean isUnique () {
        return Unique;
    }
    
    @Override
    public String toString() {
        return "FIELD: " + Name + "," + Bytes + "," + Start + "," + Type;
    }    
    
    /**
     * Maps a one-letter code to its enum constant by exact, case-sensitive match; any other
     * string, including null or lowercase, yields null.
     */
    public static Types str2type(String s)
    {
        Types t = null;
        
        if("C".equals(s))
            t=Types.C; 
        else if("P".equals(s))
            t=Types.P; 
        else if("Z".equals(s))
            t=Types.Z; 
        else if("X".equals(s))
            t=Types.X; 
        else if("H".equals(s))
            t=Types.H; 
        else if("F".equals(s))
            t=Types.F;
        
        return t;
    } 

    // Set name - extrnl records have field names as "(NAME," - remove paran/comma
    private void setName(String n) {
        int i;
        
        // Null or empty input becomes FILLER with both flags false; null skips the flag scan
        // below, while empty runs it and still finds nothing.
        if (n == null || n.isEmpty()) {
            Name = "FILLER" ;
            Sequence = false ;
            Unique = false ;
        }
        else if (n.charAt(0) != '(')
            Name = n ;
        else {
            // The name ends at the first comma, else at the closing parenthesis, else at the end
            // of the string: "(CUSTNO,SEQ,U)" gives CUSTNO and "(KEY)" gives KEY.
            i = n.indexOf(',') ;
            if (i < 0)
                i = n.indexOf(')') ;
            
            if (i < 0)
                i = n.length() ;

            Name = n.substring(1, i) ;
        }
        
        // Flags are read from the raw input, so "(CUSTNO,SEQ,U)" sets both Sequence and Unique
        // while "(CUSTNO,SEQ)" sets only Sequence; a plain name sets either flag only if it
        // contains that marker after its first character.
        if (n != null) {
            Sequence = n.indexOf(",SEQ") > 0 ;
            Unique = n.indexOf(",U)") > 0 ;
        }
    }
 
}
