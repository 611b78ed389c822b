package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.Token;

/*
 * A cobol-specific number rule
 * <br>
 * Because in cobol, the "." can either terminate a cobol sentence
 * or represent a decimal point
 */
public class CobolNumberRule extends NumberRule {

    //~ Private fields ................................................................................................................

    private int myColEnd = UNDEFINED;
    private boolean mustBeAtStartColumn = false;

    //~ Methods ......................................................................................................................

    /**
     * Creates a rule for the given token
     */
    public CobolNumberRule(IToken token) {
        super(token);
    }

    /**
     * Set this rule to apply only if starting at the column specified
     */
    public void setMustBeAtStartColumn(boolean b) {
        mustBeAtStartColumn = b;
    }

    /**
     * Set a column constraint for this rule
     */
    public void setColumnConstraint(int startCol, int endCol) {
        super.setColumnConstraint(startCol);
        myColEnd = endCol;
    }

    /**
     * Can the character start a number?
     */
    private boolean isStartDigit(char c) {
        // A leading sign starts a number, so a lone "+" or "-" followed by a non-digit still
        // returns the number token.
        return (c >= '0' && c <= '9') || c == '+'|| c == '-';
    }

    /**
     * Can the character continue a number?
     */
    private boolean isDigit(char c) {
        return (c >= '0' && c <= '9') || c == '.' || c == ',' || c == 'E' || c == 'e' || c == 'V' || c == 'v' || c == 'B' || c == 'b';
    }

    /**
     * @see org.eclipse.jface.text.rules.IRule#evaluate(ICharacterScanner)
     */
    public IToken evaluate(ICharacterScanner scanner) {
        // Without a column constraint the plain NumberRule is used, and it handles digits only.
        if (fColumn == UNDEFINED) {
            return super.evaluate(scanner);
        }

        if (!(scanner instanceof CobolRuleBasedScanner)) {
            return Token.UNDEFINED;
        }

        return evaluate((CobolRuleBasedScanner) scanner);
    }

    /**
     * Evaluate/match the rule. Basically, check the column constraint and send on
     */
    public IToken evaluate(CobolRuleBasedScanner scanner) {
        if (fColumn == UNDEFINED) {
            return super.evaluate(scanner);
        }

        int c = scanner.getColumn();
        if (mustBeAtStartColumn && (c != fColumn)) {
            return Token.UNDEFINED;
        }

        if (c < fColumn) {
            return Token.UNDEFINED;
        }

        c = scanner.read();
        if (isStartDigit((char) c)) {
        	StringBuffer buf = new StringBuffer();
        	int col;
            do {
            	buf.append((char) c);
                c = scanner.read();
                // The loop stops at the first character that cannot continue a number, or once the
                // real column passes myColEnd. A negative myColEnd sets no limit.
                col = scanner.getRealColumn();
            } while (((myColEnd < 0) || (col <= myColEnd)) && isDigit((char) c));

            // Dont swallow the . at the end of a sentence
            if ((myColEnd < 0) || (col <= myColEnd)) {
                int l = buf.length();
                if (l > 0) {
                	char lc = buf.charAt(l - 1);
                    if (lc == '.' || lc == ',' || lc == 'e' || lc == 'E') {
                        scanner.unread();
                        scanner.unread();
                        return fToken;
                    }
                }
            }
            
            // This puts back the character that ended the loop.
            scanner.unread();
            return fToken;
        } else {
            scanner.unread();
        }

        return Token.UNDEFINED;
    }

}
