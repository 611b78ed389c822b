/*
 * Keeps a store of job classes, initiators, job inputs, job groups and job outputs, one object per
 * line, in two alternating XML files under the EBP home directory. Init opens the newer non-empty
 * file for reading and the other for writing. Each restore call then reads one stored object,
 * while save appends each object as one tagged line. Finish closes both files and deletes the one
 * that was read, so the next Init reads what was written. Nothing runs until TurnOn is called, and
 * the first subclass constructor opens the store lazily.
 */
package com.welbenex.ebp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Stack;

public abstract class EBPPersistent {
    /**
     * Every entry point checks this first; while it is true, save reports true and restore returns
     * null without touching any file.
     */
    private static boolean          PersistenceDisabled = true;    // default until explicitly turned on
	private static boolean          StoreIsOpen         = false;
	private static BufferedReader   StoreFileIn         = null;    // read at startup
	private static PrintStream      StoreFileOut        = null;    // written throughout execution
    private static String           StoreFileNameIn     = null;
	
    public static void TurnOn() {
    	PersistenceDisabled = false;
    }
    
    public static void TurnOff() {
    	PersistenceDisabled = true;
    }

	/**
	 * The class lock keeps two threads that both see a closed store from opening it twice.
	 */
	protected EBPPersistent() {
		if (PersistenceDisabled) return;
		synchronized (EBPPersistent.class) {
			if (!StoreIsOpen)    Init();
		}
	}
	
	public static synchronized void Init() {
		if (PersistenceDisabled) return;
		// Calling Init on an open store closes it first, which deletes the file just read, so a
		// second call rotates the pair.
		if (StoreIsOpen) Finish();
		
        try {
            String work = EBP.getHome();
            String storepathname = work + File.separator + EBP.getPropertyString("storefilename");
            File inFile    = null;
            File outFile   = null; 
            String name1 = storepathname + "1.xml";
        	String name2 = storepathname + "2.xml";
        	File swap1 = new File(name1);
        	File swap2 = new File(name2);
        	// Example: if both files are non-empty and file 1 was modified later, file 1 is read
        	// and file 2 is rewritten; equal timestamps select file 2 for reading.
        	if (swap1.exists() && swap2.exists() &&
        			(swap1.length() > 0) && (swap2.length() > 0)) {
        		if (swap1.lastModified() > swap2.lastModified()) {
        			inFile = swap1;
        			outFile = swap2;
        			StoreFileNameIn = name1;
        		} else {
        			inFile = swap2;
        			outFile = swap1;
        			StoreFileNameIn = name2;
        		}
        	} else {
        		// With one non-empty file, that file is read and the other is created; with
        		// neither, both are created and the empty file 2 is read.
        		if (swap1.exists() && (swap1.length() > 0)) {
        			inFile = swap1;
        			outFile = swap2;
        			StoreFileNameIn = name1;
        			outFile.createNewFile();
        		} else {
        			if (swap2.exists() && (swap2.length() > 0)) {
            			inFile = swap2;
            			outFile = swap1;
            			StoreFileNameIn = name2;
            			outFile.createNewFile();
        			} else {            		
            			inFile = swap2;
            			outFile = swap1;
            			StoreFileNameIn = name2;
            			inFile.createNewFile();
            			outFile.createNewFile();
        			}
        		}
        	}
 
        	StoreFileIn  =
                    new BufferedReader(
                        new InputStreamReader(
                            new FileInputStream(inFile), Charset.forName("UTF-8")));
            // PrintStream truncates outFile, so the old contents of the file not chosen for
            // reading are discarded here.
            StoreFileOut = new PrintStream(outFile);
            StoreIsOpen = true;
        } catch (IOException e) {
		}
	}
	
	public static synchronized void Finish() {
		if (PersistenceDisabled) return;
		try {
			if (StoreFileIn != null) {
				StoreFileIn.close();
				StoreFileIn = null;
				try {
					// Deleting the read file leaves the written file as the only non-empty one,
					// which the next Init then picks as its input.
					new File(StoreFileNameIn).delete();
				} catch (SecurityException ex) {
				}
			}
			if (StoreFileOut != null) {
				StoreFileOut.close();
				StoreFileOut = null;
			}			
			StoreIsOpen = false;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns false only when a record was written; disabled persistence, a closed store or an
	 * unrecognised subclass all give true.
	 */
	public boolean save() {
		if (PersistenceDisabled) return true;
		if (StoreIsOpen) {
			// Locking on the stream keeps concurrent saves from interleaving within one line, so
			// each readLine in restore gets a whole record.
			synchronized (StoreFileOut) {
				if ((this instanceof JobClass) == true) {
					StoreFileOut.print("<jobclass>");
					JobClass aJobClass = (JobClass)this;
					StoreFileOut.print(aJobClass.repr());
					StoreFileOut.println("</jobclass>");
				} else {
					if ((this instanceof Initiator) == true) {
						StoreFileOut.print("<initiator>");
                        Initiator anInitiator = (Initiator)this;
                        StoreFileOut.print(anInitiator.repr());
                        StoreFileOut.println("</initiator>");
                    } else {
                        if ((this instanceof JobInput) == true) {
                            StoreFileOut.print("<jobinput>");
                            JobInput aJobInput = (JobInput)this;
                            StoreFileOut.print(aJobInput.repr());
                            StoreFileOut.println("</jobinput>");
                        } else {
                            if ((this instanceof JobGroup) == true) {
    					        StoreFileOut.print("<jobgroup>");
    					        JobGroup aJobGroup = (JobGroup)this; 
                                StoreFileOut.print(aJobGroup.repr(true));
                                StoreFileOut.println("</jobgroup>");
    				        } else {
                                if ((this instanceof JobOutput) == true) {
                                    StoreFileOut.print("<joboutput>");
                                    JobOutput aJobOutput = (JobOutput)this;
                                    StoreFileOut.print(aJobOutput.repr(""));
                                   	StoreFileOut.println("</joboutput>");
                                } else {
                                    EBP.log(true, "HCI001E", new Object[]{"EBPPersistent.save() unknown object"});
                                    return true;
                                }
                            }
                        }
                    }
			    }
			    StoreFileOut.flush();
  	 	    }
		} else
			return true;
		return false;
	}
	
	
    /**
     * Reads the single-line XML that save writes. nextTag consumes one element from the front of
     * _xml. It leaves plain content in _text, or, when the content starts with a tag, pushes that
     * content as a nested XMLDoc for nextXMLDoc.
     */
    public class XMLDoc {
        String _xml;
        String _text;
        /**
         * A stack, so nextXMLDoc returns the most recently pushed element content first.
         */
        Stack<XMLDoc> _containedXmlDoc;
        
        public XMLDoc(String xml) {
            _xml = xml;
            _containedXmlDoc = new Stack<> ();
        }
        
        public boolean moreTags() {
            return (_xml != null) && (!_xml.isEmpty());
        }
        
        public String nextTag() {
            int gt = _xml.indexOf('>');
            // A remainder that does not start with '<' or has no tag name clears _xml, so moreTags
            // turns false and parsing stops.
            if (gt < 2 || _xml.charAt(0) != '<') {
                _xml = null;
                return null;
            } else {
                // skip pair  <tag/>
                if (_xml.charAt(gt-1) == '/') {
                    _xml = _xml.substring(gt+1);
                    // The recursion moves on to the next element, so an empty element never yields
                    // a tag name.
                    return nextTag();
                }
            }
            String tagname = _xml.substring(1,gt);
            String starttag = "<" + tagname + ">";
            int starttaglen = starttag.length();
            String endtag   = "</" + tagname + ">";
            int endtaglen   = endtag.length();
            int nextStartTag = _xml.substring(starttaglen).indexOf(starttag);
            if (nextStartTag >= 0) nextStartTag += starttaglen;
            // If the closing tag appears nowhere in the remainder, the parse fails at once.
            int endTag = _xml.indexOf(endtag);
            if (endTag < 0) {
                // no well-formed tail, identify failure to the caller
                _xml = null;
                return null;
            }
            // matching end tag
            int nest = 0;
            // Same-named start and end tags are counted in order until the end tag that closes
            // this element is reached.
            int pos = starttaglen;
            // Example: for <a><a>x</a></a> the inner start tag at 3 raises nest to 1, the </a> at
            // 8 lowers it to 0, and the </a> at 12 closes the element.
            while (true) {
                int s = _xml.indexOf(starttag, pos);
                int e = _xml.indexOf(endtag, pos);
                if (e < 0) break;
                if (s >= 0 && s < e) {
                    nest++;
                    pos = s + starttaglen;
                } else {
                    endTag = e;
                    if (nest == 0) break;
                    nest--;
                    pos = e + endtaglen;
                }
            }
            // For <a><b>1</b></a>, _text becomes <b>1</b> and _xml becomes empty; because _text
            // starts with '<' it is pushed and _text is cleared.
            _text = _xml.substring(starttaglen, endTag);
            _xml = _xml.substring(endTag + endtaglen);
            if (_text.length() > 0 && _text.charAt(0) == '<') {
                _containedXmlDoc.push(new XMLDoc(_text));
                _text = null;
            }
            return tagname;

        }
        
        public XMLDoc nextXMLDoc() {
            // must include contained <tag>string</tag> or <tag>(...)</tag> inline
            // In other words, string must be first or nothing
            if (_containedXmlDoc.empty()) return null;
            return _containedXmlDoc.pop();
        }
        
        public String nextString() {
            return _text;
        }
        
        public char nextChar() {
            // careful, need to catch empty string
            return (_text == null || _text.isEmpty()) ? ' ' : _text.charAt(0);
        }
        
        public Integer nextInteger() {
            if (_text == null || _text.isEmpty()) return null;
            try {
                return Integer.parseInt(_text);
            } catch (NumberFormatException ex) {
                // Text that is not a number gives null instead of an exception.
                return null;
            }
        }
        
        public Date nextTimestamp() {
            // careful, need to catch empty string
            if (_text == null || _text.isEmpty()) return null;
            return EBP.parseTimestamp(_text);
        }
        
        public Boolean nextBoolean() {
            // careful, need to catch empty string
            if (_text == null || _text.isEmpty()) return null;
            // Any text other than true, in any case, gives false.
            return _text.equalsIgnoreCase("true");
        }
    }

	/**
	 * Reads one stored line per call and rebuilds the object named by its outer tag from the
	 * nested element content. It returns null at end of store, when disabled or closed, on an
	 * unknown tag, or when rebuilding throws.
	 */
	public static Object restore() {
		if (PersistenceDisabled) return null;
        
		if (StoreIsOpen) {
			synchronized (StoreFileIn) {
			    try {
			    	String restoredLine = StoreFileIn.readLine();
			    	if (restoredLine == null) return null;
			        Initiator initiator = (new Initiator((XMLDoc)null)); // null ok here
			        // XMLDoc is an inner class and needs an enclosing instance, which a throwaway
			        // Initiator supplies.
			        XMLDoc xmlDoc = initiator.new XMLDoc(restoredLine);
			        if (xmlDoc == null) return null;
			        if (xmlDoc.moreTags() == false) return null;
			        String aClassName = xmlDoc.nextTag();
                    // A malformed first tag returns a marker string, unlike the null returned at
                    // end of store.
                    if (aClassName == null) return new String("broken object");
			        if (aClassName.equals("jobinput")) {
			        	return new JobInput(xmlDoc.nextXMLDoc());
			        } else 
		        	if (aClassName.equals("joboutput")) {
			        	return new JobOutput(xmlDoc.nextXMLDoc());
                    } else 
                    if (aClassName.equals("jobgroup")) {
                        return new JobGroup(xmlDoc.nextXMLDoc());
                    } else 
                    if (aClassName.equals("initiator")) {
                        return new Initiator(xmlDoc.nextXMLDoc());
                    } else 
                    if (aClassName.equals("jobclass")) {
		        	   return new JobClass(xmlDoc.nextXMLDoc());
                    } else 
                    	return null;
				} catch (Exception ex) {
				}
			}
		}
        return null;
    }
}
