/*
 * Formats a packed date as text by walking a format string token by token and appending each field
 * from a Calendar built by HPDATECONVERT.getCalendar. Slot 0 holds the date, slot 1 its style,
 * slot 2 the format and slot 6 an optional calendar style. Results go back through slot 3 (text),
 * slot 4 (text length) and slot 5 (status). An incomplete token such as a lone Y or C throws
 * CalendarException with a status from 100 to 104, and any other failure gives status -1; in both
 * cases the text output becomes UNKNOWN. The return value is null, so results reach the caller
 * only through the parameter slots.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;

public class HPDATEFORMAT implements ICallTarget {
	
	/**
	 * Each output is written only when its oParms slot is non-null and bSpecifiedParms is long
	 * enough to cover that index; the true or false value of the flag is not read.
	 */
	@Override
	public Object call(boolean[] bSpecifiedParms, Object[] oParms) throws Throwable {
		int fromDate = 0;
		String formatString = null;
		int errorCode = 0;
		int calendarStyle = 0;
		String returnString = null;
		StringBuffer buffer = null;

		if (oParms == null) return null;
		try {
			// A missing or null slot 0 leaves fromDate at 0, and that 0 is still passed on to
			// getCalendar.
			boolean fromDateSpecified = (oParms.length > 0 && oParms[0] != null);
			if (fromDateSpecified) fromDate = ((IDatatype) oParms[0]).toInt();
			if (oParms.length > 6 && oParms[6] != null){
				calendarStyle = ((IDatatype) oParms[6]).toInt();
			}
			// oParms[1] is cast without a length check, so an array shorter than 2 raises an index
			// exception that the Throwable catch turns into status -1.
			Calendar cal = HPDATECONVERT.getCalendar(fromDate,(IDatatype) oParms[1], calendarStyle);
			boolean bFormatSpecified = (oParms.length > 2 && oParms[2] != null);
			if (bFormatSpecified) {
				formatString = ((IDatatype) oParms[2]).toText();
			}
			// With no format text nothing is built and slots 3 and 4 are left untouched, but slot
			// 5 still receives 0 below.
			if (formatString != null){
				// The format is cut at its first NUL character, so "YYYY\0MM" formats only YYYY.
				int trunc = formatString.indexOf(0);
				if (trunc >= 0) formatString = formatString.substring(0, trunc);
				buffer = new StringBuffer(formatString.length());
				
				int length = formatString.length();
				int index = 0;
				int remaining = 0;
				char thisChar = ' ';
				// A matched token moves index past its extra characters inside the switch, and the
				// loop increment then steps to the next token. Characters with no case, such as
				// ':' or letters other than D, M, W, Q, Y, C and Z in either case, produce no
				// output.
				for (index=0; index < length; index++){
					thisChar = formatString.charAt(index);
					remaining = length - index;
					
					switch(Character.toUpperCase(thisChar)){
					// Longer tokens are tested first, so DDD wins over DD. Exact-case "Day" gives
					// mixed-case names and any other casing of DAY gives upper case. A lone D
					// emits DAY_OF_WEEK as a number, from 1 for Sunday to 7 for Saturday.
					case 'D': // Might be day of week or of month or of year
						if (remaining >= 3 && formatString.substring(index, index+3).equals("Day")){
							index+=2; //Skip
							int dot = cal.get(Calendar.DAY_OF_WEEK);
							switch(dot){
							case 1 : buffer.append("Sun"); break;
							case 2 : buffer.append("Mon"); break;
							case 3 : buffer.append("Tue"); break;
							case 4 : buffer.append("Wed"); break;
							case 5 : buffer.append("Thu"); break;
							case 6 : buffer.append("Fri"); break;
							case 7 : buffer.append("Sat"); break;
							}
						} else 
							if (remaining >= 3 && formatString.substring(index, index+3).equalsIgnoreCase("DAY")){
							index+=2; //Skip
							int dot = cal.get(Calendar.DAY_OF_WEEK);
							switch(dot){
							case 1 : buffer.append("SUN"); break;
							case 2 : buffer.append("MON"); break;
							case 3 : buffer.append("TUE"); break;
							case 4 : buffer.append("WED"); break;
							case 5 : buffer.append("THU"); break;
							case 6 : buffer.append("FRI"); break;
							case 7 : buffer.append("SAT"); break;
							}	
							} else 
								if (remaining >= 3 && formatString.substring(index, index+3).equalsIgnoreCase("DDD")){
								index+=2; // Skip
								int dot = cal.get(Calendar.DAY_OF_YEAR);
								// Digits are built by hand so the day of year is always three
								// wide: day 45 gives "045".
								int hundreds = dot/100 % 10;
								int tens = dot/10 % 10;
								int ones = dot % 10;
								buffer.append((char)(hundreds+'0'));
								buffer.append((char)(tens+'0'));
								buffer.append((char)(ones+'0'));
								} else 
									if (remaining >= 2 && formatString.substring(index, index+2).equalsIgnoreCase("DD")){
									index+=1; // Skip
									int dot = cal.get(Calendar.DAY_OF_MONTH);
									int tens = dot/10 % 10;
									int ones = dot % 10;
									buffer.append((char)(tens+'0'));
									buffer.append((char)(ones+'0'));
									} else buffer.append(cal.get(Calendar.DAY_OF_WEEK));
						break;
					case 'M': // Might be month of name or of number
						// The order matches D: exact-case "Mon" gives "Feb" and other casings give
						// "FEB". MM gives the zero-padded month number, so February (MONTH 1, plus
						// 1) prints "02". A lone M throws status 102.
						if (remaining >= 3 && formatString.substring(index, index+3).equals("Mon")){
							index+=2;
							int moy = cal.get(Calendar.MONTH);
							switch(moy){
							case 0: buffer.append("Jan"); break;
							case 1: buffer.append("Feb"); break;
							case 2: buffer.append("Mar"); break;
							case 3: buffer.append("Apr"); break;
							case 4: buffer.append("May"); break;
							case 5: buffer.append("Jun"); break;
							case 6: buffer.append("Jul"); break;
							case 7: buffer.append("Aug"); break;
							case 8: buffer.append("Sep"); break;
							case 9: buffer.append("Oct"); break;
							case 10: buffer.append("Nov"); break;
							case 11: buffer.append("Dec"); break;
							}	
						} else 
							if (remaining >= 3 && formatString.substring(index, index+3).equalsIgnoreCase("MON")){
							index+=2;
							int moy = cal.get(Calendar.MONTH);
							switch(moy){
							case 0: buffer.append("JAN"); break;
							case 1: buffer.append("FEB"); break;
							case 2: buffer.append("MAR"); break;
							case 3: buffer.append("APR"); break;
							case 4: buffer.append("MAY"); break;
							case 5: buffer.append("JUN"); break;
							case 6: buffer.append("JUL"); break;
							case 7: buffer.append("AUG"); break;
							case 8: buffer.append("SEP"); break;
							case 9: buffer.append("OCT"); break;
							case 10: buffer.append("NOV"); break;
							case 11: buffer.append("DEC"); break;
							}	
						} else 
							if (remaining >= 2 && formatString.substring(index, index+2).equalsIgnoreCase("MM")){
							index+=1; // Skip
							int moy = cal.get(Calendar.MONTH) + 1;
							int tens = moy/10 % 10;
							int ones = moy % 10;
							buffer.append((char)(tens+'0'));
							buffer.append((char)(ones+'0'));	
						} else throw new HPDATECONVERT.CalendarException(102);
						break;
					case 'W':
						// WW is the zero-padded WEEK_OF_YEAR, using the Calendar's own week rules;
						// a lone W throws status 104.
						if (remaining >= 2 && formatString.substring(index, index+2).equalsIgnoreCase("WW")){
							index+=1; // Skip
							int woy = cal.get(Calendar.WEEK_OF_YEAR);
							int tens = woy/10 % 10;
							int ones = woy % 10;
							buffer.append((char)(tens+'0'));
							buffer.append((char)(ones+'0'));
						} else throw new HPDATECONVERT.CalendarException(104);
						break;
					case 'Q':
						// Q needs no second character: months 0 to 2 give '1', 3 to 5 give '2', 6
						// to 8 give '3' and the rest give '4', so August (7) prints '3'.
						int moy = cal.get(Calendar.MONTH);
						if (moy < 3) buffer.append('1'); 
						else
							if (moy < 6) buffer.append('2'); 
							else
								if (moy < 9) buffer.append('3'); 
								else buffer.append('4'); 
						break;
					case 'Y':
						// YYYY prints the last four digits of the year, so 2024 gives "2024". YY
						// prints year % 100 padded to two digits, so 2007 gives "07". A lone Y
						// throws status 101.
						if (remaining >= 4 && formatString.substring(index, index+4).equalsIgnoreCase("YYYY")){
							index+=3;
							int year = cal.get(Calendar.YEAR);
							int thousands = year/1000 % 10;
							int hundreds = year/100 % 10;
							int tens = year/10 % 10;
							int ones = year % 10;
							buffer.append((char)(thousands+'0')).append((char)(hundreds+'0')).append((char)(tens+'0')).append((char)(ones+'0'));
						} else 
							if (remaining >= 2 && formatString.substring(index, index+2).equalsIgnoreCase("YY")){
							index+=1;
							int yoc = cal.get(Calendar.YEAR) % 100;
							int tens = yoc/10 % 10;
							int ones = yoc % 10;
							buffer.append((char)(tens+'0')).append((char)(ones+'0'));
						} else throw new HPDATECONVERT.CalendarException(101);
						break;
					case 'C':
						// CC takes the century digits: 2024 / 100 % 100 = 20, which prints "20". A
						// lone C throws status 100.
						if (remaining >= 2 && formatString.substring(index, index+2).equalsIgnoreCase("CC")){
							index+=1;
							int yoc = cal.get(Calendar.YEAR) / 100 % 100;
							int tens = yoc/10 % 10;
							int ones = yoc % 10;
							buffer.append((char)(tens+'0')).append((char)(ones+'0'));
						} else throw new HPDATECONVERT.CalendarException(100);
						break;
					case 'Z':
						// The Z forms give the same fields as DDD, MM, DD and WW without leading
						// zeros: day of year 45 prints "45" instead of "045", and day of month 7
						// prints "7". ZDDD is checked before the three-letter forms, and an
						// unmatched Z throws status 103.
						if (remaining >= 4 && formatString.substring(index, index+4).equalsIgnoreCase("ZDDD")){
							index+=3;
							int doy = cal.get(Calendar.DAY_OF_YEAR);
							int hundreds = doy/100 % 10;
							int tens = doy/10 % 10;
							int ones = doy % 10;
							char h = (doy < 100) ? ' ' : (char)(hundreds+'0');
							char t = (doy < 10) ? ' ' : (char)(tens+'0');
							char o = (char)(ones+'0');
							if (h != ' ') buffer.append(h);
							if (t != ' ') buffer.append(t);
							buffer.append(o);
						} else 
							if (remaining >= 3 && formatString.substring(index, index+3).equalsIgnoreCase("ZMM")){
							index+=2;
							moy = cal.get(Calendar.MONTH) + 1;
							int tens = moy/10 % 10;
							int ones = moy % 10;					
							char t = (moy < 10) ? ' ' : (char)(tens+'0');
							char o = (char)(ones+'0');
								moy++;
							if (t != ' ') buffer.append(t);
							buffer.append(o);
						} else 
							if (remaining >= 3 && formatString.substring(index, index+3).equalsIgnoreCase("ZDD")){
							index+=2;
							int doy = cal.get(Calendar.DAY_OF_MONTH);
							int tens = doy/10 % 10;
							int ones = doy % 10;
							char t = (doy < 10) ? ' ' : (char)(tens+'0');
							char o = (char)(ones+'0');
							if (t != ' ') buffer.append(t);
							buffer.append(o);
						} else 
							if (remaining >= 3 && formatString.substring(index, index+3).equalsIgnoreCase("ZWW")){
							index+=2;
							int woy = cal.get(Calendar.WEEK_OF_YEAR);
							int tens = woy/10 % 10;
							int ones = woy % 10;
							char t = (woy < 10) ? ' ' : (char)(tens+'0');
							char o = (char)(ones+'0');
							if (t != ' ') buffer.append(t);
							buffer.append(o);
						} else throw new HPDATECONVERT.CalendarException(103);
						break;
					// Only these five separators are copied into the output unchanged.
					case '-':
					case '/':
					case '.':
					case ',':
					case ' ':
						buffer.append(thisChar);
					}
				}
				// Slot 4 is filled only inside the slot 3 check, so a length is never reported
				// without the text.
				returnString = buffer.toString();	
				if (oParms.length > 3 && oParms[3] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 3){
					((IDatatype) oParms[3]).fromText(returnString);
					if (oParms.length > 4 && oParms[4] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 4){
						((IDatatype) oParms[4]).fromInt(returnString.length());
					}
				}				
			}

			// On success slot 5 receives errorCode still at its initial 0.
			if (oParms.length > 5 && oParms[5] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 5){
				((IDatatype) oParms[5]).fromInt(errorCode);
			}
		} catch (HPDATECONVERT.CalendarException ce) {
			// The status comes from HPDATECONVERT or from the token checks above (100 to 104), and
			// the text outputs get "UNKNOWN" with length 7.
			errorCode = ce.getStatus();
			returnString = "UNKNOWN";
			if (oParms.length > 3 && oParms[3] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 3){
				((IDatatype) oParms[3]).fromText(returnString);
				if (oParms.length > 4 && oParms[4] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 4){
					((IDatatype) oParms[4]).fromInt(returnString.length());
				}
			}
			if (oParms.length > 5 && oParms[5] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 5){
				((IDatatype) oParms[5]).fromInt(errorCode);
			}
		} catch (Throwable t) {
			// Any other failure, including a bad cast or a missing slot, reports -1 with the same
			// UNKNOWN text.
			errorCode = -1;
			returnString = "UNKNOWN";
			if (oParms.length > 3 && oParms[3] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 3){
				((IDatatype) oParms[3]).fromText(returnString);
				if (oParms.length > 4 && oParms[4] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 4){
					((IDatatype) oParms[4]).fromInt(returnString.length());
				}
			}
			if (oParms.length > 5 && oParms[5] != null) if (bSpecifiedParms != null && bSpecifiedParms.length > 5){
				((IDatatype) oParms[5]).fromInt(errorCode);
			}
		}
		return null;
	}

}
