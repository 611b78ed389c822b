package com.welbenex.ecd.internal.ui.text.cobol;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * <code>CobolWordSequenceRule</code> looks for occurrences of specific sequences of
 * words. It is designed to be used with CobolRuleBasedScanner.  
 * Like org.eclipse.jface.text.rules.WordRule, but with support for:
 * <ul>
 * <li> Specifying a sequence of several words to be matched.
 * <li> Requiring that a match starts in a particular column on line.
 * <li> Requiring that a match be part of a line only consisting of whitespace ignoring the column match rules.
 * That is, the first word being checked must be the first non-column area word on the line.
 * </ul>
 */
public class CobolWordSequenceRule implements IRule {
	/**
	 * Constant used for column and column end when no constraints are used.
	 */
	protected static final int UNDEFINED= -1;

	/** The end column that a word must start in or before */
	private int myColEnd= UNDEFINED;

	/** True iff words must start exactly at the start column */
	private boolean mustBeAtStartColumn=false;

	/** The buffer used for word evaluation */
	private StringBuffer fBuffer= new StringBuffer();

	/** The word detector used by this rule */
	protected IWordDetector fDetector;
	
	/** The white space detector used by this rule */
	protected IWhitespaceDetector fWhitespaceDetector;

	/** The default token to be returned on success and if nothing else has been specified. */
	protected IToken fDefaultToken;

	/**
	 * The column that a word must start in.
	 * UNDEFINED, if there is no column constraint.
	 *@see #setColumnConstraint(int)
	 */
	protected int fColumn = UNDEFINED;

	/** The table of predefined sequences to look for. */
	protected Map<String[], IToken> wordSequences = new HashMap<String[], IToken>();
	
	/**
	 * The precedence for a given sequence equals the sequence's place in the
	 * the Vector starting with 0. (order matters)
	 */
	protected Vector<String[]> wordSequencesVector= new Vector<String[]>();
	
	/**
	 * True iff first word follows comments and only whitespace on line
	 * @see #setMustBeFirstWordOnLine(boolean)
	 */
	protected boolean mustBeFirstWordOnLine = false;
	
	/**
	 * Returns an instance of CobolWordSequenceRule that uses the specified word and default tokens.
	 * 
	 * @param detector the word detector to use
	 * @param whitespaceDetector the white space detector to use
	 */
	public CobolWordSequenceRule(IWordDetector detector, IWhitespaceDetector whitespaceDetector) {
		// The public constructor always supplies a non-undefined default token, so evaluate_word
		// never unreads the matched word.
		this(detector, whitespaceDetector, new Token("__dftl_partition_content_type")); //$NON-NLS-1$
	}
	
	/**
	 * Returns an instance of CobolWordSequenceRule that uses the specified word and default tokens.
	 * 
	 * @param detector the word detector to use
	 * @param whitespaceDetector the white space detector to use
	 * @param defaultToken the default token to use
	 */
	private CobolWordSequenceRule(IWordDetector detector, IWhitespaceDetector whitespaceDetector, IToken defaultToken) {
		Assert.isNotNull(detector);
		Assert.isNotNull(defaultToken);

		fDetector= detector;
		fWhitespaceDetector= whitespaceDetector;
		fDefaultToken= defaultToken;
	}

	/**
	 * Adds a set of words to the rule.
	 * 
	 * @param wordSequence an array of individual words that comprise the sequence
	 * @param token the token to be returned on success
	 */
	public void addWordSequence(String[] wordSequence, IToken token) {
		Assert.isNotNull(wordSequence);
		Assert.isNotNull(token);

		// Keys are array identities, so two equal arrays added separately are separate entries;
		// the Vector order decides which sequence is tried first.
		wordSequences.put(wordSequence, token);
		wordSequencesVector.addElement(wordSequence);
	}
	
	/**
	 * Only allow words that start in the same column
	 * as set by setColumnConstraint().
	 * 
	 * @param bool whether a word must be at the start column position
	 */
	public void setMustBeAtStartColumn(boolean bool) {
		mustBeAtStartColumn = bool;
	}
	
	/**
	 * Shall we match on words that start in the same column
	 * as set by setColumnConstraint().
	 */
	public boolean getMustBeAtStartColumn() {
		return mustBeAtStartColumn;
	}


	/**
	 * Specifies the column that only word sequences starting in this column are considered.
	 * @param column the start column of sequences considered by this rule
	 * @see #setColumnConstraint(int, int)
	 */
	public void setColumnConstraint(int column) {
		if (column < 0)
			column= UNDEFINED;
		fColumn= column;
	}
	
	/**
	 * Specifies the column range that only word sequences starting in this column are considered.
	 * @param is the start column of sequences considered by this rule
	 * @param ie the end column of sequences considered by this rule
	 * @see #setColumnConstraint(int)
	 */
	public void setColumnConstraint(int is, int ie) {
		setColumnConstraint(is);
		myColEnd= ie;
	}

	/**
	 * <code>true</code> iff first word follows comments and only whitespace on lines.
	 * @param bool
	 */
	public void setMustBeFirstWordOnLine(boolean bool) {
		mustBeFirstWordOnLine= bool;
	}
	
	/**
	 * <code>true</code> iff first word follows comments and only whitespace on lines.
	 */
	public boolean getMustBeFirstWordOnLine() {
		return mustBeFirstWordOnLine;
	}
	
	/*
	 * @see IRule#evaluate(ICharacterScanner)
	 */
	public IToken evaluate(ICharacterScanner scanner) {
		if (! (scanner instanceof CobolRuleBasedScanner))
			return Token.UNDEFINED;
		return evaluate((CobolRuleBasedScanner)scanner);
	}
	
	/*
	 * @see IRule#evaluate(ICharacterScanner)
	 */
	private IToken evaluate(CobolRuleBasedScanner scanner) {
		int i,j;

		String[] currentSequence = null;
		Object currentTokenList = null;
		String[] currentSubSequence = null;

		int start = scanner.getOffset();

		int num = this.wordSequencesVector.size();

		int next=0;

		// Check whether this is the first token on the line
		if(mustBeFirstWordOnLine && scanner.getRulesDependOnRealColumns()) {
			int col= scanner.getRealColumn();
			if (col < 0) return Token.UNDEFINED;
			// 0<=col<=fColumn
			if(col== 0 && col <=fColumn )
			{
				// Skip to start column
				while(col<fColumn) {
					int tempc=scanner.read();
					if(tempc==ICharacterScanner.EOF) {
						scanner.setOffset(start);
						return Token.UNDEFINED;
					}
					col= scanner.getRealColumn();
				}
				
				IToken token;
				do {
					// Consumes every run of whitespace after the start column so the first word
					// checked is the first non-whitespace text on the line.
					token= evaluate_whitespace(scanner);
				} while (token != null && token.isWhitespace());

				col=scanner.getRealColumn();
				if(col==UNDEFINED) {
					return Token.UNDEFINED;
				}
				
				// We could be BEFORE the token valid columns because of
				// white-space
				if(col<fColumn) {
					// Whitespace crossed a line break and landed before the start column, so the
					// line held no word in the allowed area; rewind the whole attempt.
					scanner.setOffset(start);
					return Token.UNDEFINED;
				}		
			}
			else {
				return Token.UNDEFINED;
			}
		}		

		// Finds first sequence that matches start of input stream
		int wordStart = scanner.getOffset();
		// Sequences are tried in insertion order and the first that matches wins, so earlier
		// sequences take precedence over later ones starting with the same words.
		for(j=0;j<num;j++) {
			currentSequence = wordSequencesVector.elementAt(j);
			IToken token=evaluate_sequence(scanner,currentSequence);
			if(token != null && !token.isUndefined()) {
				break;
			}
			// A failed sequence may have consumed characters even though evaluate_sequence rewinds
			// on mismatch, so the offset is reset before the next candidate.
			scanner.setOffset(wordStart);
		}	

		// Fails to find first sequence
		if(j==num)
		{
			scanner.setOffset(start);
			return Token.UNDEFINED;
		}
		
		// The token comes from the map, not from evaluate_sequence, which only signals success
		// with the default token.
		IToken token = wordSequences.get(currentSequence);

		// Only sequences registered after the matched one can close the span; earlier ones are
		// ignored as terminators.
		next = j+1;
		// No later sequence can end the token, so it runs to the end
		if(next>=num) {
			scanner.setOffsetToEnd();
			return token;
		}
		
		// Scans forward line by line until a later sequence starts, consuming everything before it
		// as part of this token; EOF also ends the token.
		for(;;) {		
			start = scanner.getOffset();

			// Position where the token ends if a later sequence starts this line
			int realstart = start;
			
			if(mustBeFirstWordOnLine && scanner.getRulesDependOnRealColumns()) {
				int col = scanner.getRealColumn();
				// A negative real column ends the span here rather than failing, because the
				// opening sequence has already matched.
				if (col < 0) return token;

				if (col == 0 && col <= fColumn) {
					// Skip to start column
					while(col<fColumn) {
						int tempc=scanner.read();
						if(tempc==ICharacterScanner.EOF) {
							scanner.setOffsetToEnd();
							return token;
						}
						col= scanner.getRealColumn();
					}
				
					IToken whitespace;
					do {
						whitespace= evaluate_whitespace(scanner);
					} while (whitespace != null && whitespace.isWhitespace());
					
					col=scanner.getRealColumn();
					if(col==UNDEFINED) {
						return token;
					}
					
					// We could be BEFORE the token valid
					// columns because of white-space
					if(col<fColumn) {
						// The next line has no word in the allowed columns, so move on to another
						// line instead of ending the span.
						if (!skip(scanner)) {
							return token;
						}
						else {
							continue;
						}
					}
				}
				else {
					if (!skip(scanner)) {
						return token;
					}
					continue;
				}
			}
				
			// Check for any word sequence
			start = scanner.getOffset();
			for(i=next; i<num; i++) {
				currentSubSequence = wordSequencesVector.elementAt(i);
				scanner.setOffset(start);
				IToken token2=evaluate_sequence(scanner,currentSubSequence);
				if(token2 != null && !token2.isUndefined()) {
					if(mustBeFirstWordOnLine && scanner.getRulesDependOnRealColumns()) {
						// When the terminator was found after skipping to the start column, rewind
						// to the line start so the terminating line is left wholly for the next
						// token.
						start = realstart;
					}
					scanner.setOffset(start);
					return token;	
				}	
				scanner.setOffset(start);
			}

			if (!skip(scanner)) {
				return token;
			}
		}
	}

	/**
	 * <code>skip</code> scans input for the next line start that matches the column constraints.
	 * 
	 * @param scanner the scanner that reads the stream to check
	 * @return <code>true</code> iff skip successfully finds a hit
	 */
	private boolean skip(CobolRuleBasedScanner scanner) {
		int tempc=scanner.read();

		// Handle multi-lines as single lines
		if(tempc!=ICharacterScanner.EOF
				&& scanner.getRealColumn()==0) {
			return true;
		}
		
		// Scanning from one CRLF to the next
		boolean foundCRLF = false;
		while(tempc!=ICharacterScanner.EOF
				&& fWhitespaceDetector.isWhitespace((char)tempc)) {
			foundCRLF = true;
			tempc=scanner.read();

			// Handle multi-lines as single lines
			if(tempc!=ICharacterScanner.EOF
					&& scanner.getRealColumn()==0) {
				return true;
			}
		}

		// The read began inside a word: finish that word, then its trailing whitespace, before a
		// line break can be accepted.
		if(!foundCRLF) {
			// Lines don't break on the very same token char
			while(tempc!=ICharacterScanner.EOF
					&& ! (fWhitespaceDetector.isWhitespace((char)tempc))) {
				tempc=scanner.read();

				// Handle multi-lines as single lines
				if(tempc!=ICharacterScanner.EOF
						&& scanner.getRealColumn()==0) {
					return true;
				}
			}
		
			// Move to next CRLF

			// Lines must have some white space between offending tokens
			while(tempc!=ICharacterScanner.EOF
					&& fWhitespaceDetector.isWhitespace((char)tempc)) {
				tempc=scanner.read();

				// Handle multi-lines as single lines
				if(tempc!=ICharacterScanner.EOF
						&& scanner.getRealColumn()==0) {
					return true;
				}
			}
		}

		// Must undo the last character to be able to continue the scanning process
		scanner.unread();
		if(tempc==ICharacterScanner.EOF) {
			return false;
		}
		return true;
	}

	private IToken evaluate_sequence(CobolRuleBasedScanner scanner, String[] cseq) {
		int i;
		String currentword;
		IToken token = null;

		int num = cseq.length;
		int last = num-1;

		int start = scanner.getOffset();
		
		for(i=0; i<num; i++) {
			currentword = cseq[i];
			token= evaluate_word(scanner);
			if(token != null && !token.isUndefined()) {
				// The buffer holds the word in upper case, and the comparison ignores case, so
				// sequence words may be given in any case.
				if(fBuffer.toString().equalsIgnoreCase(currentword))
				{
					if(i != last) {
						// Words inside a sequence must be separated by whitespace within the
						// column limits; the last word needs none after it.
						token=evaluate_whitespace(scanner);
						if(token != null && token.isWhitespace()) {
							// continue scan
						}
						else {
							// end scan
							scanner.setOffset(start);
							return Token.UNDEFINED;	
						}
					}
				}
				else { 
					// end scan
					scanner.setOffset(start);
					return Token.UNDEFINED;	
				}
			}
			else { 
				// end scan
				scanner.setOffset(start);
				return Token.UNDEFINED;	
			}
		}	

		return fDefaultToken;
	}

	
	/*
	 * Valuated the rule for words which may be in any column. Must start at
	 * ColumnStart() and end before ColumnEnd(). Starting at fColumn default is 0.
	 */
	private IToken evaluate_word(CobolRuleBasedScanner scanner)
	{
		int c;

		// An unset column is treated as 0 from here on and the field is overwritten, so later
		// checks never see UNDEFINED.
		if (fColumn  == UNDEFINED)
			fColumn = 0;

		// Make sure we start at the correct column(s)
		int intStartColumn = scanner.getColumn();
		if(mustBeAtStartColumn && intStartColumn != fColumn) {
			return Token.UNDEFINED;
		}
		if(intStartColumn < fColumn) {
			return Token.UNDEFINED;
		}

		c = scanner.read();
		if (fDetector.isWordStart((char) c)) {
			fBuffer.setLength(0);

			int colActual;
			do {
				fBuffer.append(Character.toUpperCase((char)c));
				c = scanner.read();
				colActual = scanner.getRealColumn();
			} while ((myColEnd < 0 || colActual <= myColEnd + 1) && fDetector.isWordPart((char) c));

			// Unread last character not being part of the token
			scanner.unread();

			// Return the word to the scanner when the rule has no token of its own, so it consumes
			// nothing.
			if (fDefaultToken.isUndefined())
				unreadBuffer(scanner);

			return fDefaultToken;
		}

		scanner.unread();
		return Token.UNDEFINED;
	}
	
	/**
	 * Valuates the rule for whitespace which may be in any column. Must start at
	 * ColumnStart() and end before ColumnEnd(). Starting at fColumn default is 0.
	 */
	private IToken evaluate_whitespace(CobolRuleBasedScanner scanner)
	{
		int c;

		if (fColumn  == UNDEFINED)
			fColumn = 0;

		// Make sure we start at the correct (begin) column
		int col = scanner.getColumn();
		if((fColumn >= 0 && col < fColumn) ||
			(myColEnd >= 0 && col > myColEnd)) {
			return Token.UNDEFINED;
		}

		c = scanner.read();
		if (fWhitespaceDetector.isWhitespace((char) c)) {
			do {
				c = scanner.read();

				// Make sure we do not run out of columns
				col = scanner.getRealColumn();
				// Whitespace that reaches before the start column on a new line, or past the end
				// column, stops the run.
				if((fColumn >= 0 && col < fColumn)
					|| (myColEnd >= 0 && col > myColEnd)) {
					break;
				}
			} while (fWhitespaceDetector.isWhitespace((char) c));

			// Unread last -- it wasn't part of token
			scanner.unread();

			return Token.WHITESPACE;
		}

		scanner.unread();
		return Token.UNDEFINED;
	}
	
	/**
	 * Returns the characters in the buffer to the scanner.
	 * 
	 * @param scanner the scanner to be used
	 * @param count the number of characters in the buffer
	 */
	protected void unreadBuffer(ICharacterScanner scanner, int count) {
		for (int i= 0; i < count; i++) {
			scanner.unread();
		}
	}

	/**
	 * Returns the characters in the buffer to the scanner.
	 * 
	 * @param scanner the scanner to be used
	 */
	protected void unreadBuffer(ICharacterScanner scanner) {
		// Unreads exactly as many characters as the last word held in the buffer.
		for (int i= fBuffer.length() - 1; i >= 0; i--) {
			scanner.unread();
		}
	}


}
