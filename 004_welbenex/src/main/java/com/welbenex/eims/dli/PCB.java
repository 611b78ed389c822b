/*
 * Models a program communication block for database access, together with its tree of sensitive
 * segments and their sensitive fields. A PCB is built either from an explicit type, DBD name,
 * options and key length, or by parsing the fixed-width byte image of a Variable. Sensitive
 * segments are added in order with addSENSEG, and each one is recorded in a static
 * MostRecentSENSEG shared by all PCB instances, so addSENFLD attaches fields to whichever segment
 * any PCB added last. The copy constructor copies the segment list deeply, while copy overwrites
 * header values only.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.Variable;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("javadoc")
public class PCB implements Serializable
{   
	private static final long serialVersionUID = 7068688420195135481L;
	
	/**
	 * Static, so a run of addSENSEG then addSENFLD calls must not be interleaved with calls on
	 * another PCB if the fields are to land on the intended segment.
	 */
	private static SENSEG MostRecentSENSEG = null;
    private String Type = null;
    private String DbdName = null;
    private String ProcOpts = null;
    private Integer KeyLen = null;
    private Integer SegLevel = null;
    private String StatusCode = null;
    private Integer ReservedDLI = null;
    private String SegName = null;
    private Integer NumbSensSegs = null;
    private String KeyFbArea = null;
    private ArrayList<SENSEG> SenSegs = null;
    
    // Constructor
    public PCB(String t, String b, String o, Integer l) {
       Type = t;
       DbdName = b;
       ProcOpts = o;
       KeyLen = l;
    }
    
    /**
     * Reads the block as fixed-width slices: 0-8 DBD name, 8-10 segment level, 10-12 status code,
     * 12-16 processing options, 16-21 reserved, 21-29 segment name, 29-34 key length, 34-39
     * sensitive segment count, and from 39 on the key feedback area. Each value is set only when
     * the byte image reaches the end of its slice, so a short image leaves the later values null;
     * Type is always DB.
     */
    public PCB(Variable rblk) {

        String record = null;
        byte[] bytes = rblk.toByteArray();
        // The bytes are decoded with the platform default charset.
        record = new String(bytes);

        // PCB
        Type = "DB";
        if (bytes.length < 8)
            ;
        else
            DbdName = record.substring(0, 8).trim();
        // 2 bytes
        if (bytes.length < 10)
            ;
        else {
            String segLevelStr = record.substring(8, 10).trim();
            try 
            {
                if (segLevelStr.trim().length() == 0) 
                {
                    SegLevel = 0;
                } else 
                {
                    SegLevel = Integer.parseInt(segLevelStr.trim());
                }
            } catch (NumberFormatException e) {
                // A non-numeric level is built from the first character cast to a byte, as
                // byte*256+byte; a first character of value 2 gives 514.
                SegLevel = (((byte) segLevelStr.charAt(0) * 256) + (byte) segLevelStr
                        .charAt(0));
            }
        }
        // 2 bytes
        if (bytes.length < 12)
            ;
        else
            try {
                StatusCode = record.substring(10, 12);
            } catch (NumberFormatException e) {
                StatusCode = "  ";
            }
        // 4 bytes
        if (bytes.length < 16)
            ;
        else
            ProcOpts = record.substring(12, 16);
        // 5 bytes
        if (bytes.length < 21)
            ;
        else 
        {
            // The five reserved bytes are not read, and ReservedDLI stays null.
            ReservedDLI = null;
        }
        // 8 bytes
        if (bytes.length < 29)
            ;
        else
            SegName = record.substring(21, 29).trim();
        // 5 bytes
        if (bytes.length < 34)
            ;
        else {
            try {
                // parseInt rejects embedded spaces, so "00012" gives 12, while "   12" or letters
                // fall back to 0.
                KeyLen = Integer.parseInt(record.substring(29, 34));
            } catch (NumberFormatException e) {
                KeyLen = 0;
            }
        }
        // 5 bytes
        if (bytes.length < 39)
            ;
        else {
            try {
                NumbSensSegs = Integer.parseInt(record.substring(34, 39));
            } catch (NumberFormatException e) {
                NumbSensSegs = 0;
            }
        }
        // Remainder
        if (bytes.length < 39)
            ;
        else
            KeyFbArea = record.substring(39); // Variable length
    }
    

    public PCB(PCB retp) {
        this.Type = retp.Type;
        this.DbdName = retp.DbdName;
        this.ProcOpts = retp.ProcOpts;
        this.KeyLen = retp.KeyLen;
        this.SegLevel = retp.SegLevel;
        this.StatusCode = retp.StatusCode;
        this.ReservedDLI = retp.ReservedDLI;
        this.SegName = retp.SegName;
        this.NumbSensSegs = retp.NumbSensSegs;
        this.KeyFbArea = retp.KeyFbArea;
        
        this.SenSegs = null;
        if (retp.getSenSegs() != null) {
            this.SenSegs = new ArrayList<PCB.SENSEG>();
            for (PCB.SENSEG senseg : retp.getSenSegs()) {
                // Each copied SENSEG loses its parent link, because SENSEG's copy constructor sets
                // Parent to null.
                this.SenSegs.add(new PCB.SENSEG(senseg));
            }
        }
    }
    
    public String getType() {
        return Type;
    }
    
    public String getDbdName() {
        return DbdName;
    }
    
    public Integer getSegLevel() {
        return SegLevel;
    }
    
    public String getStatusCode() {
        return StatusCode;
    }
    
    public String getProcOpts() {
        return ProcOpts;
    }
    
    public Integer getReservedDLI() {
        return ReservedDLI;
    }
    
    public String getSegName() {
        return SegName;
    }

    public Integer getLengthFbKey() {
        return KeyLen;
    }
    
    public Integer getNumbSensSegs() {
        return NumbSensSegs;
    }
    
    public String getKeyFbArea() {
        return KeyFbArea;
    }
    
    
    public ArrayList<SENSEG> getSenSegs() {
        return SenSegs;
    }
    
    @Override
    public String toString() {
        return "PCB: " + Type + "," + DbdName + "," + SegLevel + "," + StatusCode + "," + ProcOpts + "," + ReservedDLI + "," + SegName + "," + KeyLen + "," + NumbSensSegs + "," + KeyFbArea;
    }
    
    /**
     * The parent is found by name among the segments already added, taking the first match; a
     * null, unknown or not-yet-added parent gives a segment with no parent, which is how a root is
     * entered. The count is reset to the list size after each add.
     */
    public void addSENSEG(String name, String parent, String pcptr) {
        SENSEG temp = null;

        if (SenSegs == null) 
        {            
            SenSegs = new ArrayList<SENSEG>();        
        }
    
        for (SENSEG segp : SenSegs) 
        {
            if (segp.getName().equals(parent)) 
            {
                temp = segp;
                break;
            }
        }
        MostRecentSENSEG = new SENSEG(name, temp, pcptr);
        SenSegs.add(MostRecentSENSEG);
        NumbSensSegs = SenSegs.size();
    }
    
    // Add SENSEG record
    public void addSENSEG(SENSEG senseg) {
     
        // Unlike the other overload, this one leaves NumbSensSegs unchanged, so the count can
        // differ from the list size.
        MostRecentSENSEG = senseg;
        if (SenSegs == null)
            SenSegs = new ArrayList<SENSEG>();
        SenSegs.add(senseg);
    }

    // Add SENFLD record
    public void addSENFLD(String fl, Integer le, String pp) {
        // Fields added before any segment exists are dropped without notice.
        if (MostRecentSENSEG != null)
            MostRecentSENSEG.addSENFLD(new SENFLD(fl,le,pp));
    }
   
    public void setSegLevel(int level) {
        SegLevel = level;
    }
    
    // Set methods
    public void setSegName(String name) {
        SegName = name;
    }
    
    public void setStatusCode(String code) {
        StatusCode = code;
    }
  
    // Copy
    public void copy(PCB pcb) {      
    // Overwrites every header value but leaves SenSegs and NumbSensSegs as they were in this PCB.
    Type = pcb.Type;
    DbdName = pcb.DbdName;
    ProcOpts = pcb.ProcOpts;
    KeyLen = pcb.KeyLen;
    SegLevel = pcb.SegLevel;
    StatusCode = pcb.StatusCode;
    ReservedDLI = pcb.ReservedDLI;
    SegName = pcb.SegName;
    KeyFbArea = pcb.KeyFbArea;
    }
    
    // SENSEG record: if this is root, parent is null
    public static class SENSEG implements Serializable
    {
		private static final long serialVersionUID = 1830611533422073739L;
		private String Name;
        /**
         * Points to the enclosing SENSEG object; it is null for a root or when the named parent
         * was not found.
         */
        private SENSEG Parent;
        private String ProcOpt;
        private ArrayList<SENFLD> SenFlds = null;
        
        // Constructor
        public SENSEG(String name, SENSEG p, String pcptr) {
             Name = name;
             Parent = p;
             ProcOpt = pcptr;
        }
        
        public SENSEG (SENSEG retss) {
            Name=retss.Name;
            Parent=null;
            ProcOpt=retss.ProcOpt;
            SenFlds=null;
            if (retss.getSenFlds() != null) 
            {        
                SenFlds=new ArrayList<SENFLD>();
                for (SENFLD senf : retss.getSenFlds()) 
                {
                    SenFlds.add(new SENFLD (senf));
                }
            }
        }
        
        public String getName() {
            return Name;
        }
        
        public SENSEG getParent() {
            return Parent;
        }
        
        public String getProcOpt() {
            return ProcOpt;
        }
        
        public ArrayList<SENFLD> getSenFlds() {
            return SenFlds;
        }
        
        public void addSENFLD(SENFLD senfld) {
            
            // The field list is created lazily, so getSenFlds returns null until the first field
            // is added.
            if(SenFlds == null)
                SenFlds = new ArrayList<SENFLD>();
            
            SenFlds.add(senfld);
        }

        
    }  
    
    public static class SENFLD implements Serializable
    {
		private static final long serialVersionUID = 2429519314566903259L;
		private String Name;
        private Integer Start;
        private String Repl;
        
        // Constructor
        public SENFLD(String fl, Integer le, String pp) {
            Name = fl;
            Start = le;
            Repl = pp;
        }

        public SENFLD(SENFLD retsf) {
            Name = retsf.Name;
            Start = retsf.Start;
            Repl = retsf.Repl;
        }
        
        public String getName() {
            return Name;
        }
        
        public Integer getStart() {
            return Start;
        }
        
        public String getRepl() {
            return Repl;
        }
        
    }
}
