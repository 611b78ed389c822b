package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * A rule to detect a sequence that runs to the end of a cobol line
 * <br>
 * The rule matches the start sequence (optionally case-insensitive)
 * and then consumes the rest of the line, stopping at a line
 * delimiter or past the end column.
 * <br>
 * For example, an unterminated string such as "MOVE 'A String"
 * is matched from the quote to the end of the line.
 */
public class CobolEndOfLineRule extends EndOfLineRule {

    //~ Private fields ................................................................................................................

    private int myColEnd = UNDEFINED;
    private boolean mustBeAtStartColumn = false;
    /**
     * This upper-case copy of the start sequence is compared against upper-cased input when
     * caseSensitive is false. It stays null for a null start sequence.
     */
    private char fStartSequenceUpper[];
	private boolean caseSensitive = true;

    //~ Methods ......................................................................................................................

    /**
     * Constructor
     * @param startSequence the sequence that starts the match
     * @param token the token returned on a match
     * @param escapeCharacter the escape character
     */
    public CobolEndOfLineRule(
        String startSequence,
        IToken token,
        char escapeCharacter) {
        super(startSequence, token, escapeCharacter);
        // The copy is built once here, so a case-insensitive compare never has to convert the
        // sequence.
        if (startSequence != null)
        	fStartSequenceUpper = startSequence.toUpperCase().toCharArray();
    }

    /**
     * Constructor
     * @param startSequence the sequence that starts the match
     * @param token the token returned on a match
     */
    public CobolEndOfLineRule(String startSequence, IToken token) {
        super(startSequence, token);
        if (startSequence != null)
        	fStartSequenceUpper = startSequence.toUpperCase().toCharArray();
    }

    /**
     * @return whether the start sequence is matched case-sensitively
     */
    public boolean getCaseSensitive() {
		return caseSensitive;
	}

    /**
     * @param b whether the start sequence is matched case-sensitively
     */
    public void setCaseSensitive(boolean b) {
		caseSensitive = b;
	}

    /**
     * Set this rule to apply only if starting at the column specified
     */
    public void setMustBeAtStartColumn(boolean b) {
        mustBeAtStartColumn = b;
    }

    /**
     * Set a column constraint for this rule
     * <br>
     * All strings must <b>start</b> here and 
     * can end in the same column or anywhere after
     */
    public void setColumnConstraint(int startCol, int endCol) {
        // The start column goes to the inherited fColumn. The end column is kept here and limits
        // only how far a match runs, not where it may start.
        super.setColumnConstraint(startCol);
        myColEnd = endCol;
    }

    /**
     * Read and compare the rest of the starting sequence
     * <br>
     * The first character has already been matched
     */
    protected boolean startSequenceDetected(CobolRuleBasedScanner scanner, boolean bUseEof) {
    	// Already got the first character
    	for (int i = 1; i < fStartSequence.length; i++) {
            // On a mismatch at index i, i characters are unread here and the caller unreads the
            // first. Example: ">>D" against ">>X" fails at i = 2. The "X" and the second ">" go
            // back here, then doEvaluate returns the first ">".
            int c = scanner.read();
            // End of input counts as a match when allowed
            if (c == ICharacterScanner.EOF && bUseEof) {
                return true;
            }
            // An EOF cast to char never equals a sequence character, so with bUseEof false, end of
            // input is a mismatch.
            if (!caseSensitive) {
            	// Uc it, compare it
            	char up = Character.toUpperCase((char)c);
            	if (up != fStartSequenceUpper[i]) {
                    scanner.unread();
                    for (int j = i - 1; j > 0; j--) {
                        scanner.unread();
                    }
                    return false;
            	}
            }else if (c != fStartSequence[i]) {
                scanner.unread();
                for (int j = i - 1; j > 0; j--) {
                    scanner.unread();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Consume characters up to a line delimiter, or until past the end column
     * 
     * Always returns true
     */
    protected boolean endSequenceDetected(CobolRuleBasedScanner scanner) {
        char[][] delimiters = scanner.getLegalLineDelimiters();

        int c;
        while ((c = scanner.read()) != ICharacterScanner.EOF) {
            // An escaped character is consumed without any checks, so an escaped delimiter does
            // not end the match.
            if (c == fEscapeCharacter) {
                // Read the next character which is escaped
                scanner.read();
            } else if (fBreaksOnEOL) {
                // If we are at end of the column region
                // we have a success
                if (myColEnd >= 0) {
                    // Example: with myColEnd 71, the match stops once the real column passes 72,
                    // and the character read there is put back below.
                    if (scanner.getRealColumn() > (myColEnd + 1)) {
                        break;
                    }
                }
                // Does it match any eol delimiter start pattern?
                for (int i = 0; i < delimiters.length; i++) {
                    if (c == delimiters[i][0]){ 
                        // A matched delimiter is consumed and becomes part of the token.
                        if (sequenceDetected(scanner, delimiters[i], false)) {
                            return true;
                        }
                    }
                }
            }
        }

        // Put the last character back so the token
        // doesn't absorb it, and report a success
        scanner.unread();
        return true;
    }

    /**
     * Evaluate/match the rule once the column constraint is met
     */
    protected IToken doEvaluate(CobolRuleBasedScanner scanner) {
        // Read the first character
        int c = scanner.read();

        // In case-insensitive mode the first character is upper-cased before it is compared with
        // fStartSequenceUpper.
        if (!caseSensitive) {
			// Case-insensitive; convert to uc
	        c = Character.toUpperCase((char)c);
			if (c == fStartSequenceUpper[0]) {
				if (startSequenceDetected(scanner, false)) {
	            	if (endSequenceDetected(scanner)) {
	            		return fToken;
	            	}
	            }
			}
        }else if (c == fStartSequence[0]) {
            // Start character matched
            if (startSequenceDetected(scanner, false)) {
            	if (endSequenceDetected(scanner)) {
            		return fToken;
            	}
            }
        }

        // Only the first character is left to restore here, because startSequenceDetected has
        // already put back the rest.
        scanner.unread();
        return Token.UNDEFINED;
    }

    /**
     * @see org.eclipse.jface.text.rules.IRule#evaluate(ICharacterScanner)
     */
    public IToken evaluate(ICharacterScanner scanner) {
        // Any other scanner type never matches, since the column checks need a
        // CobolRuleBasedScanner.
        if (!(scanner instanceof CobolRuleBasedScanner)) {
            return Token.UNDEFINED;
        }

        return evaluate((CobolRuleBasedScanner) scanner);
    }

    /**
     * Evaluate/match the rule. Basically, check the column constraint and send on
     */
    public IToken evaluate(CobolRuleBasedScanner scanner) {
        // Without a column constraint, the rule may match in any column.
        if (fColumn == UNDEFINED) {
            return doEvaluate(scanner);
        }

        int c = scanner.getColumn();
        // Example: with fColumn 6 and mustBeAtStartColumn set, only a match starting in column 6
        // is tried. Without that flag, any column from 6 on is tried.
        if (mustBeAtStartColumn && (c != fColumn)) {
            return Token.UNDEFINED;
        }

        if (c < fColumn) {
            return Token.UNDEFINED;
        }

        return doEvaluate(scanner);
    }

}
