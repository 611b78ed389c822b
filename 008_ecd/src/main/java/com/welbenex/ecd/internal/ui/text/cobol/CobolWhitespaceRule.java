/*
 * Matches a run of whitespace only inside a column window, and needs a CobolRuleBasedScanner to
 * learn columns; any other scanner gets no match. With no start column set it uses the base
 * whitespace rule, otherwise it reads whitespace until a non-whitespace character or the window's
 * edge, then steps back one character.
 */
package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class CobolWhitespaceRule extends WhitespaceRule {

    private static final int UNDEFINED = -1;

    /**
     * Creates a rule.
     *
     * @param detector the whitespace detector used by this rule, may not be
     *            <code>null</code>
     */
    public CobolWhitespaceRule(IWhitespaceDetector detector) {

        super(detector);
    }

    private int myColStart = UNDEFINED;
    private int myColEnd = UNDEFINED;

    public void setColumnConstraint(int colStart, int colEnd) {

        myColStart = colStart;
        myColEnd = colEnd;
    }

    @Override
    public IToken evaluate(ICharacterScanner scanner) {

        if (!(scanner instanceof CobolRuleBasedScanner)) {
            return Token.UNDEFINED;
        }
        return evaluate((CobolRuleBasedScanner) scanner);
    }

    public IToken evaluate(CobolRuleBasedScanner scanner) {

        if (myColStart == UNDEFINED) {
            return super.evaluate(scanner);
        }

        int col = scanner.getColumn();
        // A bound of -1 leaves that side open; with start 7 and end 71, column 6 fails here before
        // anything is read.
        if (((myColStart >= 0) && (col < myColStart)) || ((myColEnd >= 0) && (col > myColEnd))) {
            return Token.UNDEFINED;
        }

        int ch = scanner.read();

        if (fDetector.isWhitespace((char) ch)) {
            do {
                ch = scanner.read();
                // After read, this is the column of the next unread position, so the run stops
                // once that moves past the window.
                int nextCol = scanner.getRealColumn();

                if (((myColStart >= 0) && (nextCol < myColStart))
                        || ((myColEnd >= 0) && (nextCol > myColEnd))) {
                    break;
                }

            } while (fDetector.isWhitespace((char) ch));

            // The last character read ended the run, so it is returned to the scanner.
            scanner.unread();

            return Token.WHITESPACE;
        }

        // Restores the one character read, leaving the offset unchanged for later rules.
        scanner.unread();
        return Token.UNDEFINED;
    }
}
