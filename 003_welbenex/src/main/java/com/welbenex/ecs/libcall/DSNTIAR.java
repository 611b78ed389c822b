package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

public class DSNTIAR implements ICallableProgramGiving {

	/**
	 * With no parameters there is no SQLCA to format, so a non-zero code 1 is returned.
	 */
	@Override
	public Object callGiving() {
		//
		//  THIS IS USED AS A NON-ZERO RETURN CODE
		//
		
		return new Numeric(1);
	}

	@Override
	public void call() {
	}

	@Override
	public Object callGiving(parameterList param) {
		call(param);
		return new Numeric();
	}

	@Override
	public void call(parameterList param) {
		//
		//   PARAMETERS: SQLCA, error message area, line length
		//
	
		if (param == null || param.getLength() < 3) {
		  return;
  		}
		// GET STUFF FROM PARAMETERS
  		Variable sqlcaVar = param.getVariable(0);
  		Variable errmsgVar = param.getVariable(1); 
  		Variable maxlenVar = param.getVariable(2);
  		int lineLen = maxlenVar.toInt();
  		String errMsg = null;
		// The first item whose name contains "sqlerrmc" wins; until one is found, the last
		// "sqlcode" item seen supplies "SQLCODE: <value>".
		for (Variable v: sqlcaVar.getElementaryItems()) {
			if (v.getName().toLowerCase().contains("sqlerrmc")) {
				errMsg = v.toDisplayString();
				break;
			}
			// ADD A DEFAULT IF WE GET SQLCODE
			if (v.getName().toLowerCase().contains("sqlcode")) {
				String name = "SQLCODE: ";
				errMsg = name + v.toDisplayString();
			}
		}
  		// parameter 2 is expected to hold a length field and the message text
		if (errmsgVar.getChildrenCount() == 2)  {
			Variable message_length = errmsgVar.getChild(1);
			Variable error_message = errmsgVar.getChild(2);
			int maxLength = error_message.toInt();
			int res = error_message.getMaxIndex();
			if (maxLength > errmsgVar.getLength())
				maxLength = errmsgVar.getLength();

			// An error area with more than one occurrence is filled word by word, starting at
			// element 1; the declared line length is replaced by the length of element 1.
			if (res > 1) {
				Variable[] all_error_message = (Variable[])error_message.getElements();
				if (all_error_message.length >= 2) {
					// has at least two lines to fill
					if (lineLen != all_error_message[1].getLength()) {
						lineLen = all_error_message[1].getLength();
					}
					
					if (errMsg == null) {
						errMsg = "You do not have a properly structured SQLCA";
						all_error_message[1].move(errMsg);
						message_length.fromInt(errMsg.length());
						return;
					}
					// format it up...
					int numElements = 1;
					String one_element = "";
					int return_length = 0;
					
					String[] words = errMsg.split(" ");
					for (String s: words) {
						if (numElements >= all_error_message.length) {
							break;
						}
						// A word longer than a line is cut so that each cut line, together with
						// any pending text, holds lineLen characters.
						while (s.length() > lineLen) {
							int splitat = lineLen - one_element.length();
							one_element += s.substring(0, splitat);
							all_error_message[numElements++].move(one_element);
							// The reported length counts lineLen for every line written, not the
							// characters actually moved.
							return_length += lineLen;							
							if (numElements >= all_error_message.length) {
								break;
							}
							s = s.substring(splitat);
							one_element = "";
						}
						if (numElements >= all_error_message.length) {
							break;
						}
						if (one_element.length() + s.length() + 1 > lineLen) {
							// TOO long -- bump one_element to next element and start a new one_element
							all_error_message[numElements++].move(one_element);
							return_length += lineLen;
							one_element = s;
						}
						else {							
							if (one_element.length() == 0) one_element += s;
							else one_element += " " + s;
						}
					}
					if (numElements < all_error_message.length && one_element.length() > 0) {
						// flush the last partial line
						all_error_message[numElements++].move(one_element);
						return_length += lineLen;
						one_element = "";
					}
  					message_length.fromInt(return_length);
				} else { 
					message_length.fromInt(0);
					// no lines
				}
			} else {
				
				if (errMsg == null) {
					errMsg = "You do not have a properly structured SQLCA";
					error_message.move(errMsg);
					message_length.fromInt(errMsg.length());
					return;
				}
				// single message field
				message_length.fromInt(errMsg.length());
				error_message.move(errMsg);
				
			}
		} else { // error_message was just an xstring
			// A flat area gets a fixed "0072" prefix before the message; errMsg may be null here
			// and is then concatenated as text.
			errmsgVar.move("0072" + errMsg);
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public String redirectCall() {
		return null;
	}

}
