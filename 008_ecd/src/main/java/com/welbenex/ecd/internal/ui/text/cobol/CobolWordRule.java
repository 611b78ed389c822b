package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * An extension of the WordRule that adds in column-based constraints. A word rule, as opposed to a
 * word pattern rule, detects words and matches the each detected word to a predefined list.
 *
 * @see IWordDetector
 */
public class CobolWordRule extends WordRule {

    /**
     * Creates a rule which, with the help of an word detector, will return the token associated
     * with the detected word.
     *
     * @param detector the word detector to be used by this rule, may not be <code>null</code>
     */
    public CobolWordRule(IWordDetector detector) {
        this(detector, Token.UNDEFINED);
    }

    /**
     * Creates a rule which, with the help of an word detector, will return the token associated
     * with the detected word. If no token has been associated, the specified default token will be
     * returned.
     *
     * @param detector the word detector to be used by this rule, may not be <code>null</code>
     * @param defaultToken the default token to be returned on success if nothing else is specified,
     *            may not be <code>null</code>
     */
    public CobolWordRule(IWordDetector detector, IToken defaultToken) {

        super(detector, defaultToken);
    }

    private int myColEnd = UNDEFINED;
    private boolean mustBeAtStartColumn = false;

    /**
     * If matching detection should start necessarily at the column start position
     *
     * @param val true/false (def=false)
     */
    public void setMustBeAtStartColumn(boolean val) {
        mustBeAtStartColumn = val;
    }

    /**
     * Specifies the column range in which the rule should operate. -1 implies there is no
     * constraint.
     */
    public void setColumnConstraint(int colStart, int colEnd) {

        super.setColumnConstraint(colStart);
        myColEnd = colEnd;
    }

    /**
     * Reused for every word to avoid an allocation per token; it is cleared before each word.
     */
    private StringBuffer fBuffer = new StringBuffer();

    @Override
    public IToken evaluate(ICharacterScanner scanner) {

        if (fColumn == UNDEFINED) {
            return super.evaluate(scanner);
        }

        if (!(scanner instanceof CobolRuleBasedScanner)) {
            return Token.UNDEFINED;
        }

        return evaluate((CobolRuleBasedScanner) scanner);
    }

    public IToken evaluate(CobolRuleBasedScanner scanner) {

        if (fColumn == UNDEFINED) {
            return super.evaluate(scanner);
        }

        int col = scanner.getColumn();

        if (mustBeAtStartColumn && col != fColumn) {
            return Token.UNDEFINED;
        } else if (col < fColumn) {
            return Token.UNDEFINED;
        }

        int c = scanner.read();
        if (fDetector.isWordStart((char) c)) {
            fBuffer.setLength(0);
            do {
                // Words are upper-cased before lookup, so keywords match whatever their case and
                // the fWords keys have to be upper case.
                fBuffer.append(Character.toUpperCase((char) c));
                c = scanner.read();
                int nextCol = scanner.getRealColumn();

                // The column after a read is one past the character just read, so myColEnd + 1
                // still allows a word ending on myColEnd.
                if (((myColEnd >= 0) && (nextCol > myColEnd + 1))) {
                    // Since we're reading forward, if we were to read the next character and it's
                    // beyond the required column
                    // the last character read is actually included.
                    break;
                }

            } while (fDetector.isWordPart((char) c));

            // The character that stopped the loop is not part of the word and goes back to the
            // scanner.
            scanner.unread();

            IToken token = fWords.get(fBuffer.toString());
            if (token != null) {

                return token;
            }

            if (fDefaultToken.isUndefined()) {

                // With no default token the whole word is pushed back, so the next rule sees the
                // original position.
                unreadBuffer(scanner);
            }

            return fDefaultToken;
        }

        scanner.unread();
        return Token.UNDEFINED;
    }

    protected void unreadBuffer(ICharacterScanner scanner) {
        for (int i = fBuffer.length() - 1; i >= 0; i--) {
            scanner.unread();
        }
    }
}
