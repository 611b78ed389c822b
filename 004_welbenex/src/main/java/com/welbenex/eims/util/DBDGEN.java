package com.welbenex.eims.util;

import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.VDB;
import com.welbenex.eims.dli.DBD;
import com.welbenex.eims.dli.FIELD;
import com.welbenex.eims.dli.SEGM;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  DBDGEN utility program for the IMS API <br>
 *
 * <p>
 * The DBDGEN utility converts IMS DBD statements to a DMB file representing
 * a logical database structure, and creates the matching indexed dataset.<br>
 * <br>
 * OUTPUT<br>
 * ======<br>
 * <br>
 * DMB file containing the IMS database in serialized form.<br>
 * Indexed dataset with the specified protocol. <br>
 * <br>
 */
public class DBDGEN { 

    private static final Boolean DEBUG = Boolean.TRUE; 
    private static State state = State.START; 
    private static Boolean listing = null; 
    private static String listfile = null; 
    private static String outfile = null; 
    private static String outdir = null; 
    private static String outpath = null; 
    private static String protos = null; 
    private static PrintStream liststream = null; 
    private static DBD Dbd = null; 
    private static SEGM rootSegment = null; 
    private static SEGM currentSegment = null; 
    private static byte totalSegments = 0;
    
    /**
     * Convert a string to an integer number
     * 
     * @param str - The string to convert
     * @return The converted number. 0 if the string is invalid.
     */
    public static int str2int(String str) {
        if (str == null)
            return (0);
        int num = 0;
        try {
            num = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            num = 0;
        }
        return (num);
    }

    /**
     * Process one parsed DBD statement.
     * 
     * @param op - The operation.
     * @param attrs - The attributes associated with the operation.
     * @return boolean   True if an error was detected. Otherwise, False.
     */
    private static boolean process(String op, HashMap<String, String> attrs) {
        
        if (state == State.START && "PRINT".equals(op)) {
            // PRINT only takes effect while the listing mode is still undecided. A LISTING or
            // PRINT command-line argument, or setListing, therefore overrides it.
            if (listing == null) {
                if (attrs.size() == 0 || attrs.get("GEN") != null)
                    listing = Boolean.TRUE;
                else
                    listing = Boolean.FALSE;
                headerFooter();
            }
            state = State.START;
            
        } else if (state == State.START && "DBD".equals(op)) {
            Dbd = new DBD(attrs.get("NAME"), attrs.get("ACCESS"), null, null);
            state = State.DBD;
            
        } else if (state == State.DBD && "DATASET".equals(op)) {
            Dbd.setDD(attrs.get("DD1"));
            Dbd.setDevice(attrs.get("DEVICE"));
            state = State.DATASET;
            
        } else if (state == State.DATASET && "SEGM".equals(op)) {
            rootSegment = currentSegment = new SEGM(totalSegments++,
                    attrs.get("NAME"), null, 
                    str2int(attrs.get("BYTES")), 
                    attrs.get("RULES"));
            Dbd.setRootSegment( rootSegment );
            state = State.SEGM;
            
        } else if (state == State.SEGM && "SEGM".equals(op)) {
            currentSegment = new SEGM(totalSegments++, 
                    attrs.get("NAME"), attrs.get("PARENT"), 
                    str2int(attrs.get("BYTES")), attrs.get("RULES"));
            Dbd.add( currentSegment );
            state = State.SEGM;
            
        } else if (state == State.SEGM && "FIELD".equals(op)) {
            // A FIELD always belongs to the most recent SEGM. Missing or non-numeric BYTES and
            // START become 0, and analyze later corrects START.
            FIELD newField = new FIELD(attrs.get("NAME"), new Integer(str2int(attrs.get("BYTES"))),
                    new Integer(str2int( attrs.get("START") ) ),
                    FIELD.str2type(attrs.get("TYPE")) );
            currentSegment.add( newField );
            state = State.SEGM;
            
        } else if (state == State.SEGM && "DBDGEN".equals(op)) {
            state = State.DBDGEN;
            
        } else if (state == State.DBDGEN && "FINISH".equals(op)) {
            state = State.FINISH;
            
        } else if ((state == State.FINISH || state == State.DBDGEN) && "END".equals(op)) {
            state = State.END;
            
        } else {
            String msg = "invalid DBD operation '" + op + "' while in state '"
                    + state.toString() + "'";
            System.err.println("DBD File processing error: " + msg);
            if (listing == Boolean.TRUE)
                liststream.println("DBDGEN ERROR: " + msg);
            return(true);
        }
        return(false);
    }

    /**
     * Validate the internal consistency of the DBD.
     * 
     * @return boolean   True if warnings were found
     */
    private static boolean analyze() {
        int warnings = 0;
        int segCount = 1;
        int fieldCount = 0;
        
        if (listing == Boolean.TRUE)
            liststream.println();
        if (listing == Boolean.TRUE)
            liststream.println("DBDGEN ANALYSIS PHASE");
        boolean hasUnique = true;
        int ssaKeySize = 0;
        int minSegBytes = 1000000;
        int maxSegBytes = 0;
        
        // The root is visited first, then the children in the order they were added.
        Iterator<SEGM> itSeg = Dbd.getChildSegs().iterator();
        SEGM seg = Dbd.getRootSeg();
        
        // Process all the segments
        while (seg != null) {
            int segTotalBytes = 0;
            // A segment key is one byte plus its sequence fields, plus 4 uniqueness bytes when the
            // key is not unique. For example, a unique 5-byte sequence field gives 6, and a
            // non-unique one gives 10.
            int segKeyBytes = 1;
            // START is 1-based and fields are laid end to end. With fields of 5 and 10 bytes, the
            // starts become 1 and 6 and the segment total becomes 15.
            int start = 1;
            int segSeqCnt = 0;
            boolean segHasUnique = true;
            
            segCount++;
            // Each segment's key offset is the largest concatenated key size seen among the
            // segments visited before it.
            seg.setKeyOffset(ssaKeySize);
            
            // Process all the segment fields
            for (FIELD fld : seg.getFields()) {
                if (start != fld.getStart()) {
                    if (listing == Boolean.TRUE)
                        liststream.println("DBDGEN WARNING: SEGMENT '"
                            + seg.getName() + "' FIELD '" + fld.getName()
                            + "' START CORRECTED TO '" + start + "'");
                    fld.setStart(start);
                    warnings++;
                }
                if (fld.isSequence()) {
                    segSeqCnt++;
                    segKeyBytes += fld.getBytes();
                    if (!fld.isUnique()) {
                        hasUnique = false;
                        segHasUnique = false;
                    }
                }
                segTotalBytes += fld.getBytes();
                start += fld.getBytes();
                fieldCount++;
            }
            if (segTotalBytes != seg.getBytes()) {
                if (listing == Boolean.TRUE)
                    liststream.println("DBDGEN WARNING: SEGMENT '" + seg.getName()
                    + "' TOTAL BYTES CORRECTED TO '" + segTotalBytes + "'");
                seg.setBytes(segTotalBytes);
                warnings++;
            }
            
            // Calculate segment stats
            if (seg.getBytes() > maxSegBytes)
                maxSegBytes = seg.getBytes();
            if (seg.getBytes() < minSegBytes)
                minSegBytes = seg.getBytes();
            if (segSeqCnt == 0) {  // No sequence field means the key is not unique
                segHasUnique = false;
                hasUnique = false;
            }
            seg.hasUniquenessIndicator(!segHasUnique);
            // Segments without a unique key get 4 uniqueness bytes in the key
            if (!segHasUnique)
                segKeyBytes += 4;
            seg.setKeyBytes(segKeyBytes);
    
            // Verify parent exists and determine segment level and total key bytes
            int limit = 256;
            int segLvl = 0;
            String segParentName = seg.getParent();
            SEGM segParent;
            int totalSegKeyBytes = seg.getKeyBytes();
            // Walks up the parent chain to count the level and add the ancestor key bytes. The
            // limit of 256 steps ends the walk if the parents form a loop.
            while (limit > 0 && segParentName != null) {
                segLvl++;
                segParent = Dbd.find(segParentName);
                if (segParent == null) {
                    if (listing == Boolean.TRUE)
                        liststream.println("DBDGEN WARNING: SEGMENT '" + seg.getName()
                        + "' PARENT '" + segParentName + "' NOT FOUND"
                        + ". CHANGING TO ROOT SEMENT");
                    // An unknown parent is replaced by the root, and the walk continues from the
                    // root.
                    seg.setParent(Dbd.getRootSeg().getName());
                    warnings++;
                    segParent = Dbd.getRootSeg();
                } else {
                    if (segParent.getKeyBytes() > 0)
                        totalSegKeyBytes += segParent.getKeyBytes();
                }
                limit--;
                segParentName = segParent.getParent();
            }
            if (limit <= 0 && segParentName != null) {
                if (listing == Boolean.TRUE)
                    liststream.println("DBDGEN WARNING: SEGMENT '" + seg.getName()
                    + "' PARENT HIERARCHY LOOPS"
                    + ". CHANGING PARENT TO ROOT SEMENT");
                // The level and key bytes already summed along the looping chain are kept; only
                // the parent name is reset.
                seg.setParent(Dbd.getRootSeg().getName());
                warnings++;
            }
            
            if (totalSegKeyBytes > ssaKeySize)
                ssaKeySize = totalSegKeyBytes;
            seg.setSegLvl(segLvl);
    
            // Get next segment
            if (itSeg.hasNext())
                seg = itSeg.next();
            else
                seg = null;
        }
        
        // Post process all the database stats
        if (hasUnique && ssaKeySize>0)
            Dbd.setUniqueSSA(true);
        else
            Dbd.setUniqueSSA(false);
        Dbd.setSSAKeySize(ssaKeySize);
        // For example, a 16-byte key with segments of 20 and 50 bytes gives records of 36 to 66
        // bytes.
        Dbd.setMinRecSize(ssaKeySize + minSegBytes);
        Dbd.setMaxRecSize(ssaKeySize + maxSegBytes);
        // segCount starts at 1 and also counts the root, so the warning fires once 256 segments
        // are defined.
        if (segCount > 256) {
            if (listing == Boolean.TRUE)
                liststream.println("DBDGEN WARNING: MORE THAN 256 SEGMENTS DEFINED");
            warnings++;
        }
        if (fieldCount > 1000) {
            if (listing == Boolean.TRUE)
                liststream.println("DBDGEN WARNING: MORE THAN 1000 FIELDS DEFINED");
            warnings++;
        }
        // Print the analysis phase results
        if (listing == Boolean.TRUE)
            liststream.println("DBDGEN ANALYSIS PHASE " + warnings + " WARNINGS DETECTED");
        else if (warnings > 0)
            System.err.println("DBD CONTAINS " + warnings
            + " INCONSISTENCIES, USE 'PRINT GEN' FOR DETAILS");
        if (listing == Boolean.TRUE) {
            liststream.println();
            liststream.println("DBDGEN DATABASE SCHEMA");
            liststream.println("                RECORD SIZE: (" + Dbd.getMinRecSize()
            + " MINIMUM; " + Dbd.getMaxRecSize() + " MAXIMUM)");
            liststream.println("                KEY: (0 START; " + Dbd.getSSAKeySize()
            + " LENGTH)");
            
            // Figure out how the segment numbers should be shown
            boolean forDigits=(Dbd.getChildSegs().size()<62);
    
            // Print the root segment, then loop on child segments
            String numberS = forDigits
                    ? String.format("'%c'",rootSegment.getSegmentNumber(forDigits))
                    : String.format("0x%02x",rootSegment.getSegmentNumber(forDigits));
            liststream.println("                ROOT SEGMENT: " + numberS
                + " " + rootSegment.getName() + " (" + rootSegment.getBytes()
                + " TOTAL BYTES; "
                + rootSegment.getKeyBytes() + " KEY BYTES)");
            for (SEGM segX : Dbd.getChildSegs()) {
                numberS = forDigits ? String.format("'%c'",segX.getSegmentNumber(forDigits))
                                    : String.format("0x%02x",segX.getSegmentNumber(forDigits));
                liststream.println("                CHILD SEGMENT: " + numberS
                    + " " + segX.getName()
                + " (PARENT " + segX.getParent() + "; " + segX.getBytes()
                + " TOTAL BYTES; "
                + segX.getKeyBytes() + " KEY BYTES)");
            }
            liststream.println("                KEYS: DUPLICATES "
                    + (Dbd.getUniqueSSA() ? "NOT ALLOWED" : "ALLOWED (4 UNIQUENESS KEY BYTES)"));
        }
        return(warnings!=0);
    }

    /**
     * Create a DCB object from a DBD representation for an IMS DMB file
     * 
     * @param dbd   Logical Database Descriptor
     * @return DCB with settings to match the ISAM serialization format needed
     */
    private static DCB createDCB(DBD dbd) {
        DCB dcb = new DCB();
        // The protocol is taken from the command line first, then from the DBD ACCESS operand.
        if (protos == null) protos = Dbd.getAccess();
        // A system property named after the DD name supplies the dataset name when DATASET was not
        // given. Otherwise the DBD name is used.
        String dir = System.getProperty( dbd.getDD() );

        // Setup the dataset to open
        if (outfile == null && dir != null) outfile = dir;
        if (outfile == null) outfile = dbd.getName();
        int colon = outfile.lastIndexOf(":");
        // Requiring the colon past index 2 keeps a drive letter such as "C:\..." from being taken
        // as a protocol prefix.
        if (colon>2) {
            protos = outfile.substring(0,colon);
            outfile = outfile.substring(colon+1);
        }
        // DIRECTORY only applies when the dataset name holds no path separator.
        if (outdir != null && !outfile.contains(File.separator))
            outpath = outdir + File.separator + outfile;
        File dataset;
        if (outpath == null)
            dataset = new File( outfile );
        else
            dataset = new File( outpath );

        // Determine path and file name
        String dname = dataset.getName();
        String dnamePath;
        try {
            dnamePath = dataset.getCanonicalPath();
        } catch (IOException e) {
            // If the canonical path cannot be resolved, the bare name is used and placed in the
            // current directory.
            dnamePath = dname;
        }
        if (!dnamePath.contains(File.separator))
            dnamePath = "." + File.separator + dnamePath;
        dcb.setDatasetName( dname );
        dcb.setDatasetNamePath( dnamePath );
        try {
            if (protos != null)
                dcb.setProtocol( protos );
        } catch (DCB.InvalidDCBException e) {
        }
        dcb.setOrganization( DCB.Organization.VS );
        dcb.setOrientation( DCB.Orientation.INDEXED );
        dcb.setRecordFormat( DCB.RecordFormat.V );
        // The key is the concatenated segment key at offset 0 of each record, matching the record
        // sizes set by analyze.
        dcb.setKeyOffset(  new Integer[] { 0 } );
        dcb.setKeyLength(  new Integer[] { Dbd.getSSAKeySize() } );
        dcb.setRecordMinimum( Dbd.getMinRecSize() );
        dcb.setRecordMaximum( Dbd.getMaxRecSize() );
        return(dcb);
    }

    /**
     * Create a DMB file for the IMS dataabase
     * 
     * @param path  Output dataset path
     * @return boolean  False indicates success. Otherwise, failure occurred
     */
    private static boolean createDMB(String path) {
        File dataset = new File(path);
        try {
            // Returns true on failure. The message goes to stderr as well, unless the listing is
            // already going to System.out.
            dataset.createNewFile();
            ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(dataset));
            stream.writeObject(Dbd);
            stream.close();
        } catch (Exception e) {
            String msg = "CANNOT CREATE DMB FILE '" + path + "'";
            if (listing == Boolean.TRUE)
                liststream.println("DBDGEN:  " + msg);
            if (liststream != System.out) 
                System.err.println( msg );
            return(true);
        }
        return(false);
    }

    /**
     * Read a DMB file and reconstruct the original DBD
     * 
     * @param path  Input dataset path
     * @return DBD  null if enything goes wrong. Otherwise, return the DBD.
     */
    public static DBD ReadDMB(String path) {
        DBD dbdX = null;
        SEGM segX = null;
        File dataset = new File(path);
        try {
            Object obj;

            // Reads objects until end of file or a null object. A DBD starts a database, SEGM
            // objects attach to it, the first becoming the root, and FIELD objects attach to the
            // latest SEGM.
            ObjectInputStream stream = new ObjectInputStream(new FileInputStream(dataset));
            obj = stream.readObject();
            while (obj != null) {
                if (obj instanceof DBD) {
                    dbdX = (DBD)obj;
                } else if (obj instanceof SEGM) {
                    segX = (SEGM)obj;
                    if (dbdX != null && dbdX.getRootSeg()==null)
                        dbdX.setRootSegment(segX);
                    else
                        dbdX.add(segX);
                } else if (obj instanceof FIELD && segX!=null) {
                    segX.add((FIELD)obj);
                }
                try {
                    obj = stream.readObject();
                } catch (EOFException e) {
                    break;
                }
            }
            stream.close();
            
        } catch (Exception e) {
            String msg = "CANNOT READ DMB FILE '" + path + "'";
            if (listing == Boolean.TRUE)
                liststream.println("READDMB:  " + msg);
            if (liststream != System.out) 
                System.err.println( msg );
            return(null);
        }
        return(dbdX);
    }

    /**
     * Create an end line character and insert indentation
     * 
     * @param numtabs   Number of indentation steps to insert after a newline
     * @return String  containing a newline followed by numtabs groups of eight spaces
     */
    private static String nltab(int numtabs) {
        String rtn = "\n";
        for (int cnt=0; cnt<numtabs; cnt++)
            rtn += "        ";
        return rtn;
    }

    /**
     * Create an Access Method Services command to define the file represented by a given DCB
     * 
     * @param dcb   DCB  Data Control Block representing the ISAM file. For AIX, set the relate field with the base
     * @return String Access Method Services AMS command to define the specified file
     */
    private static String amsDefine(DCB dcb) {
        String rtn;
        String hdr = nltab(2) + "DEFINE ";
        
        // Create different output for an AIX versus a base
        if (dcb.getRelate() == null) {
            // Each continued line ends in " -", the AMS continuation mark.
            rtn = hdr + "CLUSTER (NAME(" + dcb.getDatasetName() + ") -";
            if (!dcb.getProtocol().isEmpty())
                rtn += nltab(4) + "PROTOCOL(" + dcb.getProtocol() + ") -";
            rtn += nltab(4) + dcb.getOrientation().name() + " -";
            rtn += nltab(4) + "RECORDSIZE(" + dcb.getRecordMinimum() + " " + dcb.getRecordMaximum() + ") -";
            rtn += nltab(4) + "KEYS(" + dcb.getKeyLength()[0] + " " + dcb.getKeyOffset()[0] + ") -";
            rtn += nltab(3) + "       )";
        } else {
            rtn = hdr + "AIX     (NAME(" + dcb.getDatasetName() + ") -";
            if (!dcb.getProtocol().isEmpty())
                rtn += nltab(4) + "PROTOCOL(" + dcb.getProtocol() + ") -";
            rtn += nltab(4) + "RELATE(" + dcb.getRelate() + ") -";
            // This is evaluated against the current DBD, not the DCB passed in.
            if (Dbd.getUniqueSSA() == Boolean.TRUE )
                rtn += nltab(4) + "UNIQUEKEY -";
            else
                rtn += nltab(4) + "NONUNIQUEKEY -";
            rtn += nltab(4) + "KEYS(" + dcb.getKeyLength()[0] + " " + dcb.getKeyOffset()[0] + ") -";
            rtn += nltab(3) + "       )";
        }
        return rtn;
    }

    /**
     * Print a header and footer for the DBDGEN listing
     */
    private static void headerFooter() {
        if (listing == Boolean.TRUE) {
            liststream.println();
            liststream.println("DBDGEN            Example Systems DBDGEN Utility            " +
                    new SimpleDateFormat().format(new java.util.Date()));
            liststream.println();
        }
    }

    /**
     * Set the DBDGEN listing mode
     * 
     * @param ps    PrintStream to send the listing data to
     */
    public static void setListing(PrintStream ps) {
        liststream = ps;
        listing = Boolean.TRUE;
    }

    /**
     * Main DBDGEN program
     * 
     * @param args  Command line arguments specifying filenames and modes of operation
     * 
     *          "PROTOCOL=<protocol>"
     *          "DATASET=<output_dataset>"
     *          "DIRECTORY=<output_dataset_location>"
     *          "LISTING=<Listing_filename>"
     *          "PRINT=<1|true|yes|gen>"
     *          "<input_filename>"
     * 
     */
    public static void main(String[] args) {
        
        String inpath = null;
 
        // Process all provided command line args
        for (int argx=0;  argx<args.length; argx++) {
            String argv = null;
            String argt = null;
            // A bare word takes the next argument as its value, so "DATASET out" works like
            // "DATASET=out". For an input file name, this means it is only accepted as the last
            // argument, because only then does argv stay null.
            String args2[] = args[argx].split("=", 2);
            
            // Split arg to "key=value" or "key" and "value" splitting on the '=' as needed 
            if (args2.length==1) {
                argt = args[argx++];
                if (argx<args.length) argv = args[argx];
            } else {
                argt = args2[0];
                if (argx<args.length) argv = args2[1];
            }
            
            // Strip a leading "-D" or "-" from the key
            if (argt.startsWith("-D")) argt = argt.substring(2); 
            if (argt.startsWith("-")) argt = argt.substring(1);
            
            // Process all command line arguments in "key=value" format
            if (argt.equalsIgnoreCase("PROTOCOL")) {
                protos = argv;
            } else if (argt.equalsIgnoreCase("DATASET")) {
                outfile = argv;
            } else if (argt.equalsIgnoreCase("DIRECTORY")) {
                outdir = argv;
            } else if (argt.equalsIgnoreCase("LISTING")) {
                listfile = argv;
                listing = Boolean.TRUE;
            } else if (argt.equalsIgnoreCase("PRINT")) {
                if ("1".equals(argv) || "true".equalsIgnoreCase(argv) || "yes".equalsIgnoreCase(argv) ||
                        "gen".equalsIgnoreCase(argv))
                    listing = Boolean.TRUE;
                else
                    listing = Boolean.FALSE;
            } else if (new File(argt).exists() && inpath==null && argv==null) {
                inpath = argt;
            } else {
                System.err.println("Usage: dbdgen [PROCOCOL=VDB|EC|MF8|MF3] [LISTING=listing-file] DATASET=output-dataset] [DIRECTORY=output-dataset-location] [input-file]");
                System.exit(1);
            }
        }
        
        // Get a printstream for the output listing information
        if (listfile != null) {
            try {
                liststream = new PrintStream(new FileOutputStream(listfile));
            } catch (FileNotFoundException e) {
                System.err.println("Listing file could not be created: " + listfile);
                listing = Boolean.FALSE;
            }
        } else if (liststream == null)
              liststream = System.out;
        headerFooter();
        
        // Open the DBD input file
        BufferedReader br = null;
        if (inpath == null) {
            br = new BufferedReader(new InputStreamReader(System.in));
        } else {
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(inpath)));
            } catch (FileNotFoundException e) {
                System.err.println("File not found or readable: " + inpath);
                System.exit(3);
            }
        }
        
        // Read, process, and print the DBD statements
        String strLine;
        String[] filds;
        HashMap<String, String> attrs;
        boolean err = false;
        try {
            while ((strLine = br.readLine()) != null) {
                filds = strLine.split("\\s+");
                attrs = new HashMap<String, String>();
                // Statements are "label op operands". A line starting with whitespace yields an
                // empty label, so op is still filds[1].
                if (filds.length >= 3) {
                    String[] attrsSplit = filds[2].split(",");
                    String akey = null;
                    String aval = null;
                    for (String attr : attrsSplit) {
                        // An operand without '=' continues the previous value. For example,
                        // "RULES=(L,LAST)" splits into "RULES=(L" and "LAST)" and is rejoined as
                        // "(L,LAST)". A leading operand without '=' becomes both key and value.
                        String[] attrSplit = attr.split("=", 2);
                        if (attrSplit.length==2) {
                            akey = attrSplit[0];
                            aval = attrSplit[1];
                        } else if (aval == null) {
                            aval = akey = attrSplit[0];
                        } else {
                            aval += "," + attrSplit[0];
                        }
                        attrs.put(akey, aval);
                    }
                }
                if (listing == Boolean.TRUE)
                    liststream.println("DBDGEN INPUT: " + strLine);
                // Blank lines, lines with no op and lines whose label starts with '*' are echoed
                // to the listing but not processed. Errors accumulate, so every line is still
                // checked after the first failure.
                if(!strLine.trim().isEmpty() && filds.length > 1 && (filds[0].length()<1 || filds[0].charAt(0)!='*'))
                    err |= process(filds[1], attrs);
            }
        } catch (IOException e) {}

        // A missing END is only reported when no earlier error was found, to avoid a second
        // message for the same cause.
        if (err==false && state != State.END) {
            String msg = "input file did not contain an END statement";
            System.err.println("DBD File processing error: " + msg);
            if (listing == Boolean.TRUE)
                liststream.println("DBDGEN ERROR: " + msg);
            err = true;
        }
        if (err) {
            String msg = "prior error prevents generation of DBD files";
            System.err.println("DBD File processing error: " + msg);
            if (listing == Boolean.TRUE)
                liststream.println("DBDGEN ERROR: " + msg);
        } else {
            
            // Analyze the model and construct the DCB to represent the contents
            analyze();
            DCB dcb;

            dcb = createDCB(Dbd);
            dcb.loadDCB(true);

            // Interface with ISAM to remove any existing files
            VDB.ThrowExceptions(false);
            COBOLFile cobf = new COBOLFile(dcb);
            cobf.open( COBOLFile.Mode.FOR_REMOVAL );
            cobf.deleteFile();
            dcb.deleteDCB();

            // Instantiate the DCB and output the basic structure
            dcb = createDCB(Dbd);
            dcb.loadDCB(true);
            cobf = new COBOLFile(dcb);
            dcb.saveDCB();
            if (cobf.open( COBOLFile.Mode.REMOVEWRITE, true))
                cobf.close();
            
            // Now for DMB file creation
            String indir = new File(dcb.getDatasetNamePath()).getParent();
            String inpathDbd = indir + File.separator + Dbd.getName() + ".DMB";
            if (!createDMB(inpathDbd) && listing == Boolean.TRUE) {
                liststream.println();
                liststream.println("DBDGEN DATABASE CREATED");
                liststream.println("DBDGEN CLUSTER: " + dcb.getDatasetName());
                liststream.println("DBDGEN CLUSTER:   " + dcb.getDatasetNamePath());
                liststream.println("DBDGEN DMB    : " + Dbd.getName() + ".DMB");
                liststream.println("DBDGEN DMB    :   " + inpathDbd);
                liststream.println(amsDefine(dcb));
                liststream.println();
                headerFooter();
            }
            if (DEBUG==Boolean.TRUE) {
                // Reads the DMB straight back; the result is not used.
                ReadDMB(inpathDbd);
            } 
        }
    }

    private enum State {START, DBD, DATASET, SEGM, DBDGEN, FINISH, END}
}
