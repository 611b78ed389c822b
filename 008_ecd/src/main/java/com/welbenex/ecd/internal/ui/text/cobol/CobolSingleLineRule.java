package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * An extension of the SingleLineRule, that adds column-based constraints to
 * the beginning/end of the token.
 */
public class CobolSingleLineRule extends SingleLineRule {

	public CobolSingleLineRule(String startSeq, String endSeq, IToken result) {

		super(startSeq, endSeq, result);
	}

	/**
	 * Creates a single line rule with an escape character.
	 *
	 * @param startSeq -
	 *            the character sequence that starts the token
	 * @param endSeq -
	 *            the character sequence that ends the token
	 * @param result -
	 *            the token which will be returned on success
	 * @param escapeCharacter -
	 *            the character that can be used to escape a nested end character
	 */
	public CobolSingleLineRule(String startSeq, String endSeq, IToken result, char escapeCharacter) {

		super(startSeq, endSeq, result, escapeCharacter);
	}
	
	
	/**
	 * Last column the token may occupy; -1 means there is no end constraint.
	 */
	private int myColEnd = -1;
	private boolean mustBeAtStartColumn = false;
	
	/**
	 * If matching detection should start necessarily at the column start position
	 * @param val true/false (def=false)
	 */
	public void setMustBeAtStartColumn(boolean val)
	{
		mustBeAtStartColumn = val;
	}
	
	
	public void setColumnConstraint(int column, int colEnd) {

		super.setColumnConstraint(column);
		myColEnd = colEnd; // -1 if don't bother
	}

	public IToken evaluate(ICharacterScanner scanner) {

		if (fColumn == UNDEFINED)
			return doEvaluate(scanner);
		
		if ( !(scanner instanceof CobolRuleBasedScanner))
			return Token.UNDEFINED;
		
		return evaluate((CobolRuleBasedScanner)scanner);
	}
	
	public IToken evaluate(CobolRuleBasedScanner scanner) {

		if (fColumn == UNDEFINED)
			return doEvaluate(scanner);
		
		int col = scanner.getColumn();
		
		// With mustBeAtStartColumn set, the token has to begin exactly at fColumn and not just at
		// or after it.
		if (mustBeAtStartColumn && col != fColumn)
		{
			return Token.UNDEFINED;
		}
		
		if (col < fColumn)			
		{
			return Token.UNDEFINED;
			
		} else
		{
			// The first character is peeked and pushed back at once, so that doEvaluate starts at
			// the original offset.
			int first = scanner.read();
			scanner.unread();

			if (first != fStartSequence[0]) {

				return Token.UNDEFINED;
			} else {

				// The offset is captured after the unread, so rolling back stops once the offset
				// drops below this value.
				int tokenPos = scanner.getOffset() + 1;

				IToken token = doEvaluate(scanner);

				// Check if token continues beyond columns, and if so, ignore it
				if (token != Token.UNDEFINED && myColEnd >= 0) {

					int newCol = scanner.getRealColumn();
					// The real column after the token is one past its last character, so a token
					// ending exactly on myColEnd gives myColEnd + 1.
					if (newCol > (myColEnd + 1))
					{
						// Unread until tokenPos
						
						while (scanner.getOffset() >= tokenPos)
						{
							scanner.unread();
						}
						
						return Token.UNDEFINED;
					}
				}

				return token;
			}
		}
	}	
}
