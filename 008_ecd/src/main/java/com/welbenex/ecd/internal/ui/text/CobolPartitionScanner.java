package com.welbenex.ecd.internal.ui.text;

import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.internal.ui.text.cobol.CobolRuleBasedScanner;
import com.welbenex.ecd.internal.ui.text.cobol.CobolWordSequenceRule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.Token;

public class CobolPartitionScanner extends CobolRuleBasedScanner {

    /**
     * Values for type; neither init method runs for any other value.
     */
    public static final int DIVISIONS = 1;
    public static final int COMMENTS  = 2;

    /**
     * Partition content type names, returned as token data when a rule matches.
     */
    public static final String COBOL_MULTI_LINE_COMMENT = "__cobol_multi_line_comment"; //$NON-NLS-1$
    public static final String COBOL_IDENTIFICATION_DIVISION = "__cobol_id_division"; //$NON-NLS-1$
    public static final String COBOL_ENVIRONMENT_DIVISION = "__cobol_env_division"; //$NON-NLS-1$
    public static final String COBOL_DATA_DIVISION = "__cobol_data_division"; //$NON-NLS-1$
    public static final String COBOL_PROCEDURE_DIVISION = "__cobol_proc_division"; //$NON-NLS-1$

    private CobolWhitespaceDetector whitespaceDetector;
    private int type; // the type of scanner this is

    /**
     * Default is for divisions
     */
    public CobolPartitionScanner() {
	this(DIVISIONS);
    }
    public CobolPartitionScanner(int type) {
	super();
	this.type=type;
	switch (type) {
	case DIVISIONS: initDivisionRules(); break;
	case COMMENTS:  initCommentRules();  break;
	}
    }

    public void setSourceViewer(CobolSourceViewer viewer) {
	// The base call comes first, then the rules are rebuilt so initDivisionRules can read the new
	// viewer's area columns.
	super.setSourceViewer(viewer);
	switch (type) {
	case DIVISIONS: initDivisionRules(); break;
	case COMMENTS:  initCommentRules();  break;
	}
    }

    public int getType() { return type; }

    /**
     * Rules for multiline comments
     */
    private void initCommentRules() {
	List<IRule> list = new ArrayList<IRule> ();
	IToken mlct=new Token(COBOL_MULTI_LINE_COMMENT);

	list.add(new MultiLineRule("/*","*/",mlct)); //$NON-NLS-1$ //$NON-NLS-2$

	// how convert the list to a array
	IRule[] rules = new IRule[list.size()];
	list.toArray(rules);

	setRules(rules);
    }

    /**
     * Inititialize the scanner partitions that recognizes the divisions
     */
    private void initDivisionRules() {

	List<IRule> list = new ArrayList<IRule> ();
	IToken idt=new Token(COBOL_IDENTIFICATION_DIVISION);
	IToken edt=new Token(COBOL_ENVIRONMENT_DIVISION);
	IToken ddt=new Token(COBOL_DATA_DIVISION);
	IToken pdt=new Token(COBOL_PROCEDURE_DIVISION);

	String[] id_division={"IDENTIFICATION","DIVISION"}; //$NON-NLS-2$ //$NON-NLS-1$
	// The short form ID DIVISION yields the same token as IDENTIFICATION DIVISION.
	String[] id_division2={"ID","DIVISION"}; //$NON-NLS-2$ //$NON-NLS-1$
	String[] e_division={"ENVIRONMENT","DIVISION"}; //$NON-NLS-2$ //$NON-NLS-1$
	String[] d_division={"DATA","DIVISION"}; //$NON-NLS-2$ //$NON-NLS-1$
	String[] p_division={"PROCEDURE","DIVISION"}; //$NON-NLS-2$ //$NON-NLS-1$

	CobolWordDetector wd=new CobolWordDetector();
	whitespaceDetector=new CobolWhitespaceDetector();
	CobolWordSequenceRule cwsr = new CobolWordSequenceRule(wd,whitespaceDetector);

	// Without a viewer no column or first-word limits are set on the rule.
	if (viewer != null) {
	    // The viewer's columns are converted to 0-based: if getAreaAStart returns 8 and
	    // getAreaBEnd returns 72, the constraint becomes 7 to 71.
	    int startColumn = viewer.getAreaAStart()-1; // 0-based
	    int endColumn   = viewer.getAreaBEnd()-1;   // 0-based
	    setRulesDependOnRealColumns(true);
	    cwsr.setColumnConstraint(startColumn, endColumn);
	    // A header must also be the first word on its line to match.
	    cwsr.setMustBeFirstWordOnLine(true);
	}

	// add all the word sequences
	cwsr.addWordSequence(id_division,idt);
	cwsr.addWordSequence(id_division2,idt);
	cwsr.addWordSequence(e_division,edt);
	cwsr.addWordSequence(d_division,ddt);
	cwsr.addWordSequence(p_division,pdt);
	// add it to the list
	list.add(cwsr);

	// how convert the list to a array
	IRule[] rules = new IRule[list.size()];
	list.toArray(rules);

	setRules(rules);
    }
}
