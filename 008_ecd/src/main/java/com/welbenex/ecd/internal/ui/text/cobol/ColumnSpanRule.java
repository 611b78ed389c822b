package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * ColumnSpanRule
 *  Will lock onto a Token any characters starting from the start column
 *  and ending at the end column. 
 */
public class ColumnSpanRule implements IRule 
{
	/** Internal setting for undefined values */
	private static final int UNDEFINED= -1;

	/**  First column to look for the token */
	private int myColStart = UNDEFINED;

	/** Last column to look for token */
	private int myColEnd = UNDEFINED;

	/** The token returned for the column span */
	private IToken myToken = null;
	
	/**
	 * Constructs and returns a ColumnSpanRule with the given columns wrapping
	 * the given token
	 * 
	 * @param is the start column for the token
	 * @param ie the end column for the token
	 * @param token the token to switch to
	 */
	public ColumnSpanRule(int is, int ie, IToken token) {

		Assert.isTrue(is>=0 && ie>=0);
		Assert.isNotNull(token);

		myColStart = is;
		myColEnd = ie;
		myToken = token;
	}
	
	/**
	 * This function is executed every time this scanner rule is used to check the
	 * next characters in the IDocument.
	 * @see ColumnSpanRule
	 * @see IRule#evaluate(ICharacterScanner)
	 */
	public IToken evaluate(ICharacterScanner scanner) { 
		if (! (scanner instanceof CobolRuleBasedScanner))
			return Token.UNDEFINED;
		return evaluate((CobolRuleBasedScanner)scanner);
	}

	/**
	 * This function is executed every time this scanner rule is used to check the
	 * next characters in the IDocument.
	 * @see ColumnSpanRule
	 */
	public IToken evaluate(CobolRuleBasedScanner scanner) { 
		// Only reachable if fields were unset; the constructor already rejects negative columns
		// and a null token.
		if(myColStart < 0 || myColEnd <0 || myToken == null)
			return Token.UNDEFINED;
	    
		int start, col;
	    start = col = scanner.getColumn();

	    int eof = 0;

	    if (start >= myColStart && start <= myColEnd) {

	    	do {
	    		int c = scanner.read();

				if (c != ICharacterScanner.EOF) {

		    		// Indicator column: '-' marks a continuation line, blank is whitespace
	    			if(myToken.getData() == "COBOL_INDICATOR") {
	    					
	    				if(c=='-') {
	    					// A hyphen in the indicator column marks a continuation line; only
	    					// that one character is consumed.
	    					return new Token("COBOL_CONTINUE");
	    				}
	    				else if (c==' ') {
	    					return Token.WHITESPACE; 
	    				}
	    				else {
	    					// Any other indicator character is pushed back so other rules can
	    					// classify it.
	    					scanner.unread();
	    					return Token.UNDEFINED;
	    				}
	    			}
	    			col = scanner.getRealColumn();
				} else {
		    		break;
				}

			} while (col >= myColStart && col <= myColEnd);

	    	// The column did not move, so nothing was claimed; push back the read character and
	    	// report no match.
	    	if(start==col) {
				scanner.unread();
		    	return Token.UNDEFINED;
	    	}

	    	return myToken;
	    }

		return Token.UNDEFINED;
	}
}
