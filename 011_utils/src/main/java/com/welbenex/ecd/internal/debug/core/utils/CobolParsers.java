/*
 * Evaluates a COBOL-style breakpoint condition against a suspended debuggee and decides whether
 * the breakpoint should stop. parseConditionalBreak rewrites the condition and splits it into
 * tokens. It then cuts it into single comparisons at AND, OR and parentheses, and hands each one
 * to validateExpr, skipping parts whose outcome is already settled. validateExpr classifies both
 * operands, looking names up by invoking _debug_getCobolHoverVariable on callingObject in the
 * given thread, and uses simplifyExpr and getUnsignedValueOf to turn subscripts into numbers. It
 * compares the operands either in the debuggee or locally and maps the result through parseResult.
 * Most errors it detects show a Swing dialog, set the shared invalidExpr flag and yield true, so a
 * faulty condition still stops.
 */
package com.welbenex.ecd.internal.debug.core.utils;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;

public class CobolParsers
{
	/**
	 * Set by validateExpr and getUnsignedValueOf when a comparison can't be evaluated.
	 * parseConditionalBreak clears it at the start of each evaluation and stops its token loop
	 * once it is set, and simplifyExpr gives up on its replacements after a failed lookup. Being
	 * static, it is shared by every caller of this class.
	 */
	static boolean invalidExpr = false;

	static String breakpointCondTitle = "COBOL Breakpoint Conditional Expression";

	/**
	 * Returns true when the breakpoint should stop: either the condition holds or an error was
	 * reported while compiling or evaluating it. The thread and callingObject are where the COBOL
	 * helper methods are invoked.
	 */
	public static boolean parseConditionalBreak(CDIDebugTarget target, String expression, IJavaThread thread, IJavaObject callingObject)
	{
		boolean  status = false;
		boolean syntaxError = false;
		invalidExpr = false;
		StringBuilder string = new StringBuilder(100);
		// Counts '(' characters turned into '[' that are still open, so only their matching ')'
		// becomes ']' and only spaces inside them are dropped.
		int roundBracketCount = 0;

		String indexName="";

		// Start index of the name currently being read, or -1 between names; indexName keeps the
		// most recent complete name.
		int labelStart = -1;
		//Convert expression with appropriate brackets
		for (int i=0;i<expression.length(); i++)
		{
			char curChar = expression.charAt(i);

			// Letters, digits, '-' and '_' form a COBOL name or number; any other character ends
			// the current one.
			if( (curChar >= '0' && curChar <= '9') ||
					curChar == '-' || curChar == '_' ||
					(curChar >= 'a' && curChar <= 'z')||
					(curChar >= 'A' && curChar <= 'Z'))
			{
				if(labelStart == -1)
					labelStart = i;
			}
			else
			{
				if(labelStart != -1)
				{
					indexName = expression.substring(labelStart, i);
					labelStart = -1;
				}
			}
			if (curChar == '(')
			{
				// A '(' after a name other than AND or OR is taken as a subscript or reference
				// modification and becomes '[', so the tokenizer below doesn't split it; for
				// example "TAB (I)" becomes "TAB [I]" here and "TAB[I]" after the next step.
				if (!indexName.isEmpty()
						&& !indexName.equalsIgnoreCase("OR")
						&& !indexName.equalsIgnoreCase("AND"))
				{
					curChar = '[';
					roundBracketCount++;
				}
			}
			if (curChar == ')' && roundBracketCount > 0 )
			{
				curChar = ']';
				roundBracketCount--;
			}
			//Skip white space inside brackets []
			if (!(curChar == ' ' && roundBracketCount > 0))
				string.append(curChar);
		}

		String savedString = string.toString();

		//Remove whitespace before brackets
		String noSpaceString = savedString.replaceAll("\\s+\\[", "[");
		//Change ( of groups without comparison operators to [, for the error message
		String noSubscriptString = noSpaceString.replaceAll("\\((?=[^><=]*\\))", "[");
		//Space out all tokens and ( ) characters.
		String spaceString = noSpaceString.replaceAll(" (?i)IS ", " ")
			.replaceAll("<|>|=|\\(|\\)", " $0 ")
			.replaceAll("\\s+", " ")
			.replaceAll("> =", " >= ")
			.replaceAll("< =", " <= ")
			.replaceAll("\\s+", " ")
			.replaceAll(" (?i)NOT\\s+< ", " NOT< ")
			.replaceAll(" (?i)NOT\\s+> ", " NOT> ")
			.replaceAll(" (?i)NOT\\s+= ", " NOT= ")
			.replaceAll("\\s+(?i)OF\\s+", "_OF_")
			.replaceAll("\\s+(?i)IN\\s+", "_OF_")
			.trim();
		// Splits on runs of spaces only where an even number of quoted literals follows, so spaces
		// inside '...' or "..." literals stay within one token.
		String tokens[] = spaceString.split(" +(?=(?:[^\"']*(?:\"[^\"]*\"|'[^']*'))*[^\"']*$)");

		//Nesting depth of ( ) groups
		int parenthesisDepth = 0;

		// operand1, operand2 and operator hold the comparison being collected; all three are
		// cleared at each AND, OR or ')' once that comparison is evaluated.
		String operand1="", operand2="";
		int tokenId = 0;
		String operator="";
		for (int i=0; i<tokens.length; i++)
		{
			String token = tokens[i];
			// Names are lower-cased with '-' turned into '_', so "WS-NAME" is looked up as
			// "ws_name". Quoted literals and negative numbers such as -12 or -0.5 keep their text.
			if(token.indexOf('\"') == -1 && token.indexOf('\'') == -1 && !token.matches("-\\d*\\.?\\d+"))
				token = token.toLowerCase().replaceAll("_of_", "_OF_").replaceAll("_in_", "_OF_").replaceAll("\\-", "_");

			// tokenId 1 marks an operand (name, literal or number); tokenId 2 marks a comparison
			// sign, NOT, AND, OR or a parenthesis.
			tokenId = 0;
			if (!(token.equals("(") || token.equals(")") || token.equals(">") || token.equals("<") || token.equals("=") ||
				token.equals(">=") || token.equals("<=") || token.equalsIgnoreCase("AND") || token.equalsIgnoreCase("OR") ||
				token.equalsIgnoreCase("NOT") || token.equalsIgnoreCase("NOT=") || token.equalsIgnoreCase("NOT<") || token.equalsIgnoreCase("NOT>")) )
			{
				tokenId = 1;
			}
			else
				tokenId = 2;

			//Operand - Figure out if this is operand1 or operand2
			if (tokenId == 1)
			{
				// The first operand after a separator fills operand1; every later one replaces
				// operand2.
				if (operand1.isEmpty())
				{
					operand1 = token;
				}
				else
				{
					operand2 = token;
				}
			}
			//Operator, or separator or bracket
			if (tokenId == 2)
			{
				if (token.equals(">") || token.equals("<") ||
					token.equals(">=") || token.equals("<=") || token.equals("=") ||
					token.equalsIgnoreCase("NOT") || token.equalsIgnoreCase("NOT=") || token.equalsIgnoreCase("NOT>") || token.equalsIgnoreCase("NOT<"))
				{
					operator = token;
					// A sign with nothing on its left is a syntax error. A leading NOT is allowed
					// because it negates a level 88 condition name, as in "NOT FLAG-88".
					if (operand1.isEmpty() && !token.equalsIgnoreCase("NOT")){
						syntaxError = true;
						break;
					}
				}
				else if (token.equals("("))
				{
				    parenthesisDepth++;
				}
				else if (token.equals(")") || token.equalsIgnoreCase("AND") || token.equalsIgnoreCase("OR"))
				{
					// A separator closes the current comparison, which is evaluated now. status
					// keeps its result for the AND/OR skipping below, and an invalid comparison
					// ends the loop with status true.
					if (!operand1.isEmpty())
					{
						//Stop loop validate the expression we have here
						status = validateExpr(target, spaceString, operand1, operand2, operator, thread, callingObject);
						if (invalidExpr)
							break;
					}

					operand2 = "";
					operand1 = "";
					operator = "";

					String separator = "";
					if (token.equals(")"))
					{
						parenthesisDepth--;

						// After ')' the next token must be AND or OR (consumed here as the
						// separator) or another ')'; a ')' that is the last token just ends the
						// loop.
						if (i+1 < tokens.length)
						{
							if (tokens[i+1].equalsIgnoreCase("AND") ||
								tokens[i+1].equalsIgnoreCase("OR"))
							{
								separator = tokens[i+1];
								i++;
							}
							else
							{
								// Another ')' follows, so the separator stays empty and the next
								// iteration closes the outer group without any skipping.
								if (tokens[i+1].equals(")"))
									;
								else
								{
									syntaxError = true;
									break;
								}
							}
						}
						else
							continue;
					}
					else
						separator = token;

					//Skip if that preceeds the and is false.
					if (separator.equalsIgnoreCase("AND"))
					{
						// The AND short-circuits: with a false left side, the rest of this AND
						// chain is skipped, up to the next OR at the same level or the ')' that
						// closes the current group. At the top level with no OR left, the whole
						// result is false.
						if (!status)
						{
							// temp tracks groups opened during the scan. For "A = 1 AND B = 2 OR C
							// = 3" with A = 1 false, the scan stops at OR and i is set just before
							// it. The next iteration handles that OR with status false, so C = 3
							// is still evaluated.
							int temp = 0;
							int tempi = i + 1;
							while(tempi < tokens.length)
							{
								token = tokens[tempi];
								if (token.equals("(")) temp++;
								if (token.equals(")"))
								{
									if (temp == 0) break;
									temp--;
								}
								if (temp == 0 && token.equalsIgnoreCase("OR")) break;
								tempi++;
							}
							// Reaching the end or the group's ')' means nothing in this AND chain
							// can be true. At top level the loop stops with status false. Inside a
							// group it leaves the group by dropping one depth level and resumes
							// after its ')', unless the tokens ran out first, which means a ')' is
							// missing.
							if (tempi >= tokens.length || tokens[tempi].equals(")"))
							{
								if (parenthesisDepth == 0)
								{
									break;
								}
								if (tempi >= tokens.length)
								{
									syntaxError = true;
									break;
								}
								parenthesisDepth--;
								i = tempi;
							}
							else
								i = tempi - 1;
						}
					}
					//Skip if that preceeds the or is true.
					else if (separator.equalsIgnoreCase("OR"))
					{
						if (status)
						{
							// A true left side of an OR at top level makes the whole condition
							// true.
							if (parenthesisDepth == 0)
							{
								break;
							}
							// Inside a group the rest of the group is skipped. The scan updates
							// parenthesisDepth as it goes until the depth is one below its
							// starting value, which happens at the ')' closing the current group;
							// i then points at that ')' so the loop resumes after it.
							int temp = parenthesisDepth;
							int tempi = i;
							while(tempi < tokens.length && parenthesisDepth >= 0 && parenthesisDepth != temp-1)
							{
								tempi++;
								if (tempi == tokens.length) break;
								token = tokens[tempi];
								if (token.equals("(")) parenthesisDepth++;
								if (token.equals(")")) parenthesisDepth--;
							}
							// Running out of tokens first means the group's ')' is missing.
							if (tempi >= tokens.length || parenthesisDepth < 0)
							{
								syntaxError = true;
								break;
							}
							else
								i = tempi;
						}
					}
				}
			}
		}
		//Validate the last comparison
		if (!invalidExpr && !syntaxError && !operand1.isEmpty())
		{
			// The last comparison has no separator after it. It is skipped after an error, and
			// after a short-circuit, because the operands were cleared before the skip.
			status = validateExpr(target, spaceString, operand1, operand2, operator, thread, callingObject);
		}

		// The dialog shows the noSubscriptString form of the condition, and the breakpoint stops.
		if (syntaxError)
		{
			JOptionPane.showMessageDialog(null, "Unable to compile breakpoint Conditional:-\n" + noSubscriptString, "COBOL Breakpoints", JOptionPane.ERROR_MESSAGE);
			return true; //breakpoint
		}

		return status;
	}

	/**
	 * Evaluates one comparison "expr1 operator expr2", or a level 88 test when expr2 is empty, and
	 * returns whether it holds. fullExpression only labels the dialogs. operator may be a sign,
	 * NOT, NOT=, NOT<, NOT> or empty.
	 */
	public static boolean validateExpr(CDIDebugTarget target, String fullExpression, String expr1, String expr2, String operator, IJavaThread thread, IJavaObject callingObject)
	{
		String conditionalTitle = "[" + fullExpression + "]\n\n";
		// C, which the list doesn't name, marks a name whose runtime value has a type name ending
		// in String. A side keeps V until it is classified.
		String type1 = "V", type2 = "V"; //S-String, N-Numeric,D-Datapointer, 8-Level88, V-Group Item , I-Integer Constant

		boolean subscript1 = false; 	//TwoDiscreteStrings , Second one is index
		boolean subscript2 = false;

		boolean range1 = false; 		//Two strings separated by':' First is start , second is lengh
		boolean range2 = false;

		boolean nullExpr2 = false;
		// Runtime objects of the first name in each operand, used later for isTrue and for reading
		// text.
		IJavaObject datapointerVar1 = null,datapointerVar2=null;

		try
		{
			//Restore the subscript brackets
			expr1 = expr1.replaceAll("\\[", "(");
			expr1 = expr1.replaceAll("\\]", ")");
			expr2 = expr2.replaceAll("\\[", "(");
			expr2 = expr2.replaceAll("\\]", ")");

			if (expr1.isEmpty())
			{
				JOptionPane.showMessageDialog(null, conditionalTitle + "Empty expression:-\n" + expr1, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr = true;
				return true; //breakpoint
			}
			else
			{
				//Check if it is a string
				if (expr1.indexOf("\'") != -1 || expr1.indexOf("\"") != -1)
				{
					type1 = "S";
				}
				else //Variable or reference to one or more
				{
					//Check if integer
					try
					{
						// A decimal literal such as 1.5 or -.5 skips the integer check and is
						// still typed I. Any text that Integer.parseInt rejects goes to the catch
						// and is treated as a reference.
						if (!expr1.matches("[+-]?\\d*\\.\\d+"))
							Integer.parseInt(expr1);
						type1 = "I";
					}
					catch(NumberFormatException nfe)
					{
						//Check if reference modification
						if (expr1.indexOf(")(") != -1)
						{
							// Two adjacent groups, as in "tab(2)(1:3)", mean a subscript followed
							// by a reference modification. A single group containing ':' is a
							// reference modification alone, and any other '(' is a subscript.
							range1 = true;
							subscript1 = true;
						}
						else if (expr1.indexOf(":") != -1)
						{
							range1 = true;
						}
						else if (expr1.indexOf("(") != -1)
								{
									subscript1 = true;
								}

						//Find variables in the expression and call hover
						Matcher matcher = Pattern.compile("([\\p{Alnum}_]*)").matcher(expr1);

						// Each run of letters, digits and '_' that isn't all digits is looked up.
						// When varCount is 0 the run is the operand's own name; later runs are
						// names inside its subscripts, only checked to exist.
						int varCount=0;
						while(matcher.find())
						{
							if (!(matcher.group().isEmpty() || matcher.group().matches("[\\p{Digit}]*")))
							{
								// The name and an empty type string are sent to
								// _debug_getCobolHoverVariable, invoked in the suspended thread; a
								// null reply means the name is unknown.
								IJavaValue id = target.getJavaDebugTarget().newValue(matcher.group());
								IJavaValue parCOBOLTypeId = target.getJavaDebugTarget().newValue("");
								IJavaValue value = callingObject.sendMessage("_debug_getCobolHoverVariable",
										"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
										new IJavaValue[]{id, parCOBOLTypeId}, thread, false);

								if (!(value instanceof JDINullValue || value == null))
								{
									if (varCount == 0 )
									{
										datapointerVar1 = (IJavaObject)value;

										// The suffix of the runtime class name picks the type:
										// Level88 gives 8, DataPointer gives D, Variable gives V,
										// String gives C, and anything else N.
										if(value.getReferenceTypeName().endsWith("Level88")) type1 = "8";
										else
											if(value.getReferenceTypeName().endsWith("DataPointer")) type1 = "D";
											else
												if(value.getReferenceTypeName().endsWith("Variable")) type1 = "V";
												else
													if (value.getReferenceTypeName().endsWith("String")) type1 = "C";
													else
														type1 = "N";
									}
								}
								else
								{
									JOptionPane.showMessageDialog(null, conditionalTitle + "UnKnown Identifier:-"  + matcher.group(), breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
									invalidExpr = true;
									return true; //breakpoint
								}
								varCount++;
							}
						}
						//Replace subscripts and reference modifiers by their values
						expr1 = simplifyExpr(target, conditionalTitle, expr1, thread, callingObject);
					}
				}
			}

			// An empty second operand means expr1 stands alone, which is only valid as a level 88
			// test. Otherwise expr2 is classified exactly like expr1, filling type2, range2,
			// subscript2 and datapointerVar2.
			if (expr2.isEmpty())
			{
				nullExpr2 = true;
			}
			else
			{
				//Check if it is a string
				if (expr2.indexOf("\'") != -1 || expr2.indexOf("\"") != -1)
				{
					type2 = "S";
				}
				else
				{
					//Check if integer
					try
					{
						if (!expr2.matches("[+-]?\\d*\\.\\d+"))
							Integer.parseInt(expr2);
						type2 = "I";
					}
					catch(NumberFormatException nfe)
					{
						//Check if reference modification
						if (expr2.indexOf(")(") != -1)
						{
							range2 = true;
							subscript2 = true;
						}
						else if (expr2.indexOf(":") != -1)
						{
							range2 = true;
						}
						else if (expr2.indexOf("(") != -1)
						{
							subscript2 = true;
						}

						//Find variables in the expression and call hover
						Matcher matcher = Pattern.compile("([\\p{Alnum}_]*)").matcher(expr2);

						int varCount=0;
						while(matcher.find())
						{
							if (!(matcher.group().isEmpty() || matcher.group().matches("[\\p{Digit}]*")))
							{
								IJavaValue id = target.getJavaDebugTarget().newValue(matcher.group());
								IJavaValue parCOBOLTypeId = target.getJavaDebugTarget().newValue("");
								IJavaValue value = callingObject.sendMessage("_debug_getCobolHoverVariable",
										"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
										new IJavaValue[]{id, parCOBOLTypeId}, thread, false);

								if (!(value instanceof JDINullValue || value==null))
								{
									if (varCount == 0)
									{
										datapointerVar2 = (IJavaObject) value;

										if(value.getReferenceTypeName().endsWith("Level88")) type2 = "8";
										else
											if(value.getReferenceTypeName().endsWith("DataPointer")) type2 = "D";
											else
												if(value.getReferenceTypeName().endsWith("Variable")) type2 = "V";
												else
													if (value.getReferenceTypeName().endsWith("String")) type2 = "C";
													else
													type2 = "N";
									}
								}
								else
								{
									JOptionPane.showMessageDialog(null, conditionalTitle + "Unknown Identifier found in Expression:-" + matcher.group(), breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
									invalidExpr = true;
									return true; //breakpoint
								}
								varCount++;
							}
						}
						//Replace subscripts and reference modifiers by their values
						expr2 = simplifyExpr(target, conditionalTitle, expr2, thread, callingObject);
					}
				}
			}
			//Null statement
			if (nullExpr2)
			{
				// A lone operand must be a level 88 item, with no sign other than NOT and no
				// reference modification.
				if (!type1.equals("8"))
				{
					JOptionPane.showMessageDialog(null, conditionalTitle + "Identifier should be level 88:-" + expr1, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr = true;
					return true; //breakpoint
				}
				else if (!operator.isEmpty() && !operator.equalsIgnoreCase("NOT"))
				{
					JOptionPane.showMessageDialog(null, conditionalTitle + "Operator not valid for level 88 check:-\n" + expr1 + " " + operator, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr = true;
					return true; //breakpoint
				}
				else if (range1)
				{
					JOptionPane.showMessageDialog(null, conditionalTitle + "Reference not allowed for level 88:-" + expr1, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr = true;
					return true; //breakpoint
				}

				IJavaValue ret = null;

				// isTrue() asks the runtime object whether its condition currently holds. With a
				// subscript, the text from the first '(' on, such as "(3)", is passed to
				// isTrue(String).
				if (!subscript1)
				{
					ret = datapointerVar1.sendMessage("isTrue", "()Z", null, thread, false);
				}
				else
				{
					String idName = expr1.substring(expr1.indexOf('('));

					IJavaValue subIdValue = target.getJavaDebugTarget().newValue(idName);
					ret = datapointerVar1.sendMessage("isTrue", "(Ljava/lang/String;)Z", new IJavaValue[]{subIdValue}, thread, false);
				}

				// The reply is read through its text as a boolean; NOT inverts it.
				boolean value = Boolean.parseBoolean(ret.toString());

				if (operator.isEmpty())
					return value;
				else
					return !value;
			}
			//Invalid expression
			else if (!nullExpr2 && (type1.equals("8") || type2.equals("8")) )
			{
				// Outside a lone test, a level 88 item can't be compared with anything.
				JOptionPane.showMessageDialog(null, conditionalTitle + "Invalid usage of Level88 in expression:-\n" + expr1 + " " + operator + " " + expr2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr = true;
				return true; //breakpoint
			}


//Datapointer
			boolean bDatapointerError = false;
			// A DataPointer may only be compared with another DataPointer, a plain variable or a
			// numeric item. Reference modification, literals, level 88 items and String values are
			// rejected.
			if (type1.equals("D"))
			{
				if (range1 || range2) bDatapointerError = true;
				else if (!bDatapointerError && (type2.equals("S") || type2.equals("I") || type2.equals("8") || type2.equals("C"))) bDatapointerError = true;
			}

			if (!bDatapointerError && type2.equals("D"))
			{
				if (range2 || range1) bDatapointerError = true;
				else if (!bDatapointerError && (type1.equals("S") || type1.equals("I") || type1.equals("8") || type1.equals("C"))) bDatapointerError = true;
				else if (!bDatapointerError && !type1.equals("D")) //Swap operands so the Datapointer comes first
				{
					// When only the right side is a DataPointer, the operands are swapped and the
					// sign mirrored, so "X < PTR" is evaluated as "PTR > X".
					return validateExpr(target, fullExpression, expr2, expr1, reverseOp(operator), thread, callingObject);
				}
			}

			if (bDatapointerError)
			{
				JOptionPane.showMessageDialog(null, conditionalTitle + "Expression not valid for Datapointer comparison:-\n" + expr1 + " " + operator + " " + expr2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr = true;
				return true; //breakpoint
			}

			if (type1.equals("D"))
			{
				// Both operand texts go to _debug_compare in the debuggee. Its int reply is read
				// like compareTo and turned into the answer by parseResult.
				IJavaValue paramCurCobol = target.getJavaDebugTarget().newValue(expr1);
				IJavaValue parCOBOLTypeCobol = target.getJavaDebugTarget().newValue(expr2);
				int result = Integer.parseInt(callingObject.sendMessage("_debug_compare", "(Ljava/lang/String;Ljava/lang/String;)I",
						new IJavaValue[]{paramCurCobol, parCOBOLTypeCobol}, thread, false).getValueString());
				return parseResult( operator,result);
			}
//Numeric items comparison
			boolean bNumError = false;
			// A numeric item may be compared only with another numeric item or an integer literal.
			// A literal on the left is swapped to the right with the sign mirrored.
			if (type1.equals("N"))
			{
				if (range1 || range2) bNumError = true;
				else if (!bNumError && (type2.equals("S") || type2.equals("8") || type2.equals("V") || type2.equals("C"))) bNumError = true;
			}
			if (!bNumError && type2.equals("N"))
			{
				if (range2 || range1) bNumError = true;
				else if (!bNumError && ( type1.equals("S") || type1.equals("8") || type1.equals("V")|| type1.equals("C"))) bNumError = true;
				else if (!bNumError && type1.equals("I"))
				{
					return validateExpr(target, fullExpression, expr2, expr1, reverseOp(operator), thread, callingObject);
				}
			}
			if (bNumError)
			{
				JOptionPane.showMessageDialog(null, conditionalTitle + "Expression not valid for Numeric comparison:-\n" + expr1 + " " + operator + " " + expr2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr = true;
				return true; //breakpoint
			}

			if (type1.equals("N"))
			{
				// The right side is passed as its text, whether it is a literal or a name.
				IJavaValue paramCurCobol = target.getJavaDebugTarget().newValue(expr1);
				IJavaValue parCOBOLTypeCobol = target.getJavaDebugTarget().newValue(expr2);
				int result = Integer.parseInt(callingObject.sendMessage("_debug_compare", "(Ljava/lang/String;Ljava/lang/String;)I",
						new IJavaValue[]{paramCurCobol, parCOBOLTypeCobol}, thread, false).getValueString());
				return parseResult( operator,result);
			}

//Non Numeric items comparison
			boolean bNonNumError = false;
			// Plain variables and String values can't be compared with integer literals, level 88
			// items or numeric items.
			if ( (type1.equals("V") || type1.equals("C")) && ( type2.equals("I") || type2.equals("8")|| type2.equals("N"))) {bNonNumError = true;}
			if (!bNonNumError && (type2.equals("V") || type2.equals("C")) && ( type1.equals("I") || type1.equals("8")|| type1.equals("N"))) {bNonNumError = true;}

			if (bNonNumError)
			{
				JOptionPane.showMessageDialog(null, conditionalTitle + "Expression not valid for Non Numeric comparison:-\n" + expr1 + " " + operator + " " + expr2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr = true;
				return true; //breakpoint
			}

			// Every remaining pairing that involves a variable or String value is compared as
			// text. Each such side is read by getStringValue, literals lose their quotes, and both
			// sides are trimmed before a case-sensitive compareTo, so a variable holding "ABC  "
			// equals 'ABC'.
			if ((type1.equals("V") || type2.equals("V")) || type1.equals("C") || type2.equals("C"))
			{
				String str1="", str2="";
				if (type1.equals("V") || type1.equals("C") )
					str1 = getStringValue(target, expr1, datapointerVar1, thread, subscript1, range1);
				else
					str1 = expr1.replaceAll("'","").replaceAll("\"", "");

				if (type2.equals("V") || type2.equals("C"))
					str2 = getStringValue(target, expr2, datapointerVar2, thread, subscript2, range2);
				else
					str2 = expr2.replaceAll("'","").replaceAll("\"", "");

				int compare = str1.trim().compareTo(str2.trim());
				return parseResult( operator, compare);
			}
//String items comparison
			if ( (type1.equals("S") && type2.equals("I")) || (type1.equals("I") && type2.equals("S")) )
			{
				JOptionPane.showMessageDialog(null, conditionalTitle + "Expression not valid for Non Numeric comparison:-\n" + expr1 + " " + operator + " " + expr2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr = true;
				return true; //breakpoint
			}

			if (type1.equals("I") && type2.equals("I"))
			{
				// Two integer literals are compared locally, with compare set to -1, 0 or 1.
				int int1 = Integer.parseInt(expr1), int2 = Integer.parseInt(expr2);
				int compare = 0;
				if (int1 == int2) compare = 0;
				if (int1 > int2) compare = 1;
				if (int1 < int2) compare = -1;

				return parseResult( operator, compare);
			}
			else if (type1.equals("S") && type2.equals("S"))
			{
				// Two quoted literals are compared with their quote characters still in place.
				int compare = expr1.compareTo(expr2);
				return parseResult( operator, compare);
			}

		}
		catch (Exception e)
		{
			// Any exception, such as a failed debuggee call or a number that doesn't parse, is
			// shown with its message and stops the breakpoint.
			JOptionPane.showMessageDialog(null, conditionalTitle + "Error evaluating expression:-\n" + expr1 + " " + operator + " " + expr2 + "\n\n" + e.getMessage(), breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
			invalidExpr = true;
			return true; //breakpoint
		}

		return true;
	}

	/**
	 * Reads the text of a variable operand from retObj, applying the subscript and reference
	 * modification that validateExpr flagged for it. On an exception the stack trace is printed
	 * and whatever text was read so far, possibly null, is returned.
	 */
	static String getStringValue(CDIDebugTarget target, String expr, IJavaObject retObj, IJavaThread thread, boolean subscript1, boolean range1)
	{
		String value = null;
		try
		{
			//Case it is already a String - return that.
			if (retObj.getReferenceTypeName().endsWith("String")) return retObj.getValueString();

			//Invoke method to return cobol value
			if (subscript1)
			{
				// The subscript is the text between the first '(' and the first ')'; by now
				// simplifyExpr has replaced any names in it with their values.
				IJavaValue arrIndex = target.getJavaDebugTarget().newValue(expr.substring(expr.indexOf('(')+1, expr.indexOf(')')));
				value = retObj.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{arrIndex}, thread, false).getValueString();
			}
			else
				value = retObj.sendMessage("toText", "()Ljava/lang/String;", null, thread, false).getValueString();

			//Handle reference modification, start position is 1-relative.
			if (!range1) return value;

			// The range is the last parenthesised group, start:length with a 1-based start. For
			// "tab(2)(3:4)" and an element holding "HELLOWORLD", start becomes 2 and the result is
			// "LLOW". A group holding only a start, as in "tab(2)(3)", gives everything from the
			// third character on.
			String range[] = expr.substring(expr.lastIndexOf('(') + 1, expr.lastIndexOf(')')).split(":");

			int start=0, length=0;
			if (range != null)
			{
				if (range.length == 2)
					length = Integer.parseInt(range[1]);

				start = Integer.parseInt(range[0]) - 1;
			}

			if (length == 0)
				return value.substring(start);
			else
				return value.substring(start, start+length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Maps a compareTo-style result (negative, zero, positive) onto the operator. NOT< counts as
	 * >= and NOT> as <=, while an empty operator, NOT or any other text yields false.
	 */
	static boolean parseResult( String operator,int result) {
		if (operator.equals("="))
			if(result == 0) return true;  else return false;
		else if (operator.equalsIgnoreCase("NOT="))
			if(result != 0) return true;  else return false;
		else if (operator.equals(">"))
			if (result >= 1) return true; else return false;
		else if (operator.equals("<"))
			if (result < 0)  return true; else return false;
		else if (operator.equals(">=") || operator.equalsIgnoreCase("NOT<"))
			if (result >= 0)  return true;  else return false;
		else if (operator.equals("<=") || operator.equalsIgnoreCase("NOT>"))
			if (result <= 0) return true; else return false;
		else
			return false;
	}

	/**
	 * Replaces each name inside a subscript or reference modification of expr with its numeric
	 * value, restarting the scan after each replacement, until only the leading name is left.
	 * Returns expr when it has no '(', and the original input when a lookup sets invalidExpr.
	 */
	static String simplifyExpr(CDIDebugTarget target, String conditionalTitle, String expr, IJavaThread thread, IJavaObject callingObject)
	{
		// symbolBeginPos is where the piece to replace starts (the last name that isn't all
		// digits), and symbolStartPos is where the current run of name characters began.
		// parenthesisDepth counts the groups opened since symbolBeginPos was last set.
		int symbolBeginPos=0;
		int symbolStartPos=0;
		int parenthesisDepth = 0;
		char symbolChar;
		boolean bSymbolFound=false;
		String partial="";
		String savedExpr = expr;

		if (expr.indexOf('(') == -1) return expr;

		boolean numberSymbol = false;

		for (int i=0; i<expr.length(); i++)
		{
			symbolChar = expr.charAt(i);

			if ((symbolChar >= 'a' && symbolChar <= 'z')||
					(symbolChar >= '0' && symbolChar <= '9') ||
					 symbolChar == '_' ||
					(symbolChar >= 'A' && symbolChar <= 'Z'))
			{
				if (!bSymbolFound)
				{
					symbolStartPos = i;
					bSymbolFound=true;
					if (symbolChar >= '0' && symbolChar <= '9')
						numberSymbol = true;
					else
						numberSymbol = false;
				}
				else
				{
					//Check if digits only.
					if (!(symbolChar >= '0' && symbolChar <= '9'))
						numberSymbol = false;
				}
				continue;
			}

			//A name (not a plain number) ends here: it starts the part to evaluate
			if (!numberSymbol && bSymbolFound)
			{
				// Resetting the depth makes a ')' that brings it to -1 the close of the group
				// holding this name.
				symbolBeginPos = symbolStartPos;
				parenthesisDepth = 0;
			}
			bSymbolFound=false;
			numberSymbol = false;

			if (symbolChar == '(')
			{
				parenthesisDepth++;
			}

			// A ',' right after a subscript name at its own level ends that subscript, as for i in
			// "tab(i,j)". The name is replaced by its value and the scan restarts.
			if (symbolChar == ',' && parenthesisDepth == 0)
			{
				partial = expr.substring(symbolBeginPos, i);

				String start = expr.substring(0,symbolBeginPos);
				String end = expr.substring(i);

				int num =  getUnsignedValueOf(target, conditionalTitle, partial, thread, callingObject);
				expr = start + num + end;
				if (invalidExpr) return savedExpr;
				// i = -1 restarts the scan at index 0 after the loop's increment, since the
				// replacement shifted positions.
				i = -1;
				symbolStartPos = 0;
				symbolBeginPos = 0;
				parenthesisDepth = 0;
				numberSymbol = false;
				bSymbolFound = false;
			}

			// For "tab(idx:3)" the name idx ends at ':' with depth 0; if idx holds 5, the text
			// becomes "tab(5:3)".
			if (symbolChar == ':' && parenthesisDepth == 0)
			{
				partial = expr.substring(symbolBeginPos, i);

				String start = expr.substring(0,symbolBeginPos);
				String end = expr.substring(i);

				int num =  getUnsignedValueOf(target, conditionalTitle, partial, thread, callingObject);
				expr = start + num + end;
				if (invalidExpr) return savedExpr;
				i = -1;
				symbolStartPos = 0;
				symbolBeginPos = 0;
				parenthesisDepth = 0;
				numberSymbol = false;
				bSymbolFound = false;
			}

			// A ')' at depth 0 closes a subscripted name such as "y(2)" inside another group,
			// which is replaced as a whole. Depth -1 closes the group that holds a lone name,
			// which is replaced without that ')'.
			if (symbolChar == ')')
			{
				parenthesisDepth--;
				if (parenthesisDepth > 0) continue; //not end of an expression

				int last=0;
				if (parenthesisDepth < 0) //Extra final right parenthesis
				{
					last = i;
				}
				else if (i+1 < expr.length())
				{
					//Check for reference modification that follows in pieces
					if (expr.charAt(i+1) == '(')
					{
						// In "y(2)(1:3)" the scan keeps going, so both groups reach
						// getUnsignedValueOf together.
						continue;
					}
					else
					{
						last=i+1;
					}
				}
				else
					last=i;

				// A piece starting at 0 would be the operand's own name, so every inner name is
				// resolved; for "tab(5)" this ends the scan.
				if (symbolBeginPos == 0) return expr;

				partial = expr.substring(symbolBeginPos, last);

				String start = expr.substring(0,symbolBeginPos);
				String end = expr.substring(last);

				// For "x(y(2))" the piece is "y(2)"; if that element holds 7, the text becomes
				// "x(7)".
				int num =  getUnsignedValueOf(target, conditionalTitle, partial, thread, callingObject);
				expr = start + num + end;

				if (invalidExpr) return savedExpr;

				//Reset parser
				i = -1;
				symbolStartPos = 0;
				symbolBeginPos = 0;
				parenthesisDepth = 0;
				numberSymbol = false;
				bSymbolFound = false;
			}

		}
		return expr;
	}

	/**
	 * Returns the integer value of a name such as "y", "y(2)", "y(1:3)" or "y(2)(1:3)". An unknown
	 * name shows a dialog, sets invalidExpr and returns 0. Any other exception is printed and 1 is
	 * returned without setting invalidExpr.
	 */
	static int getUnsignedValueOf(CDIDebugTarget target, String conditionalTitle, String partial, IJavaThread thread, IJavaObject callingObject)
	{
		try
		{

			String[] range=null;
			String id="",lengthstring="";

			// Splitting on '(' gives the name, then the first group and an optional second group,
			// each still ending in ')'. A group containing ':' becomes the range; otherwise the
			// first group is the subscript, kept as "(2)" in lengthstring.
			String[] parts = partial.split("\\(");

			if(parts.length > 2)
				range = parts[2].substring(0,  parts[2].length()-1).split(":");

			if(parts.length > 1)
			{
				if( parts[1].indexOf(':') != -1)
					range = parts[1].substring(0,  parts[1].length()-1).split(":");
				else
					lengthstring = "(" + parts[1];
			}

			partial = parts[0];
			id = partial;
			IJavaValue value = null;
			IJavaValue paramCurCobol = target.getJavaDebugTarget().newValue(id);
			IJavaValue parCOBOLTypeCobol = target.getJavaDebugTarget().newValue("");

			try
			{
				value = callingObject.sendMessage("_debug_getCobolHoverVariable",
					"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
					new IJavaValue[]{paramCurCobol, parCOBOLTypeCobol}, thread, false);
			}
			catch(DebugException e)
			{
				// A failed call leaves value null, which is reported below as an unknown
				// identifier.
				e.printStackTrace();
			}

			if (value instanceof JDINullValue || value == null)
			{
				JOptionPane.showMessageDialog(null, conditionalTitle + "Unknown Identifier or problems extracting Identifier value:-\n" + id, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr = true;
				return 0;
			}
			else
			{
				// A String result is used as the text itself. Other objects give their element
				// through getIndexedValue with the bare subscript, such as "2", or their whole
				// numeric text through toNumericString.
				if (value.getReferenceTypeName().equalsIgnoreCase("java.lang.String") )
				{
					id = value.getValueString();
				}
				else
				{
					IJavaValue valuenum= null;
					IJavaObject retObj = (IJavaObject)value;
					if (!lengthstring.isEmpty())
					{
						IJavaValue paramStrCobol = target.getJavaDebugTarget().newValue(lengthstring.substring(1, lengthstring.length()-1));
						valuenum = retObj.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;",
							new IJavaValue[]{paramStrCobol}, thread, false);
					}
					else
					{
						valuenum = retObj.sendMessage("toNumericString", "()Ljava/lang/String;", null, thread, false);
					}
					id = valuenum.getValueString();
				}

				//Check if range specified
				if ((range != null)&& range.length > 0)
				{
					String idpart = "";
					int num=0,num2=0;

					num = Integer.parseInt(range[0]);
					if (range.length == 2)
					{
						num2 = Integer.parseInt(range[1]);
						idpart = id.substring(num-1, num+num2-1);
					}
					else
					{
						idpart = id.substring(num-1);
					}

					return Integer.parseInt(idpart);
				}
				else
					return Integer.parseInt(id);

			}
		}
		catch(Exception e)
		{
			System.out.println("Exception while obtaining unsigned value of " + partial);
			e.printStackTrace();
		}
		// Reached only after an exception above.
		return 1;
	}
	/**
	 * Mirrors the operator for swapped operands, so that "a op b" equals "b reverseOp(op) a". NOT<
	 * becomes <= and NOT> becomes >=, while =, NOT= and any other text are returned unchanged.
	 */
	static String reverseOp(String operator)
	{
		if (operator.equals(">"))
			return "<";
		else if (operator.equals("<"))
			return ">";
		else if (operator.equals(">=") || operator.equalsIgnoreCase("NOT<"))
			return "<=";
		else if (operator.equals("<=") || operator.equalsIgnoreCase("NOT>"))
			return ">=";
		else
			return operator;
	}
}
