package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.Token;

/**
 * An extension of the NumberRule, that adds column-based constraints to the beginning/end of the
 * token.
 */
public class CobolStringNumberRule extends NumberRule {

    /**
     * Creates a rule for the given token.
     *
     * @param token the token to be returned on success, may not be <code>null</code>
     */
    public CobolStringNumberRule(IToken token) {
        super(token);
    }

    private int myColEnd = -1;
    private boolean mustBeAtStartColumn = false;

    /**
     * If matching detection should start necessarily at the column start position
     *
     * @param val true/false (def=false)
     */
    public void setMustBeAtStartColumn(boolean val) {
        mustBeAtStartColumn = val;
    }

    public void setColumnConstraint(int column, int colEnd) {

        super.setColumnConstraint(column);
        myColEnd = colEnd; // -1 if don't bother
    }

    private boolean isHexDigit(char c) {
        return ((c >= '0') && (c <= '9'))
                || ((c >= 'a') && (c <= 'f'))
                || ((c >= 'A') && (c <= 'F'));
    }

    private boolean isOctalDigit(char c) {
        return (c >= '0') && (c <= '7');
    }

    private boolean isBinaryDigit(char c) {
        return (c >= '0') && (c <= '1');
    }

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

    /**
     * Matches H"..", Q".." or B".." literals with hexadecimal, octal or binary digits. Either
     * quote may close a literal, whichever one opened it.
     */
    public IToken evaluate(CobolRuleBasedScanner scanner) {
        if (fColumn != UNDEFINED) {
            int col = scanner.getColumn();

            if (mustBeAtStartColumn && col != fColumn) {
                return Token.UNDEFINED;
            }

            if (col < fColumn) {
                return Token.UNDEFINED;
            } else {
                // Rollback target: after a failed match the scanner unreads back to this offset.
                int tokenPos = scanner.getOffset();

                // Read the next character
                int ch = scanner.read();
                int newCol;

                if ((ch != 'h') && (ch != 'H')) {
                    // Not hexadecimal; check for the octal form Q"nnnn"
                    if ((ch != 'q') && (ch != 'Q')) {
                        if ((ch != 'b') && (ch != 'B')) {
                            // Only the prefix letter has been read, so a single unread restores
                            // the scanner.
                            scanner.unread();
                            return Token.UNDEFINED;
                        }
                        ch = scanner.read();
                        newCol = scanner.getRealColumn();
                        // Must check for binary now...

                        if (((myColEnd >= 0) && (newCol > myColEnd))
                                || ((ch != '\"') && (ch != '\''))) {
                            // Two unreads undo the prefix letter and the opening quote.
                            scanner.unread();
                            scanner.unread();
                            return Token.UNDEFINED;
                        }

                        do {
                            ch = scanner.read();
                            newCol = scanner.getRealColumn();
                            // Stop once past the end column
                            if ((myColEnd >= 0) && (newCol > myColEnd)) {
                                break;
                            }

                        } while (isBinaryDigit((char) ch));

                        // Any character other than a quote after the digits, including EOF,
                        // rejects the literal. An empty literal such as B"" is accepted.
                        if ((ch != '\"') && (ch != '\'')) {
                            while (scanner.getOffset() > tokenPos) {
                                scanner.unread();
                            }
                            return Token.UNDEFINED;
                        }
                        return fToken;
                    }

                    // If we got here, rule is Qdd, where d is between 0 and 7
                    ch = scanner.read();
                    newCol = scanner.getRealColumn();

                    if (((myColEnd >= 0) && (newCol > myColEnd))
                            || ((ch != '\"') && (ch != '\''))) {
                        scanner.unread();
                        scanner.unread();
                        return Token.UNDEFINED;
                    }

                    do {
                        ch = scanner.read();
                        newCol = scanner.getRealColumn();
                        // Stop once past the end column
                        if ((myColEnd >= 0) && (newCol > myColEnd)) {
                            break;
                        }

                    } while (isOctalDigit((char) ch));

                    if ((ch != '\"') && (ch != '\'')) {
                        while (scanner.getOffset() > tokenPos) {
                            scanner.unread();
                        }
                        return Token.UNDEFINED;
                    }
                    return fToken;
                }

                // If we got here, rule is Hdd, where d is hex 0-f
                ch = scanner.read();
                newCol = scanner.getRealColumn();

                if (((myColEnd >= 0) && (newCol > myColEnd)) || ((ch != '\"') && (ch != '\''))) {
                    scanner.unread();
                    scanner.unread();
                    return Token.UNDEFINED;
                }

                do {
                    ch = scanner.read();
                    newCol = scanner.getRealColumn();
                    // Stop once past the end column
                    if ((myColEnd >= 0) && (newCol > myColEnd)) {
                        break;
                    }

                } while (isHexDigit((char) ch));

                if ((ch != '\"') && (ch != '\'')) {
                    while (scanner.getOffset() > tokenPos) {
                        scanner.unread();
                    }
                    return Token.UNDEFINED;
                }
                return fToken;
            }
        }
        // Otherwise column not defined - test using the base class
        return super.evaluate(scanner);
    }
}
