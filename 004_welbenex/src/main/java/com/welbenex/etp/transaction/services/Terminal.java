/*
 * Implements terminal inquiry and update commands against the transaction's principal facility,
 * plus netname and discard commands that always fail as not implemented. Inquiry keeps a static
 * map of known terminals shared by all instances. On each inquiry it creates the map if needed and
 * registers the current terminal with fixed device and model codes. It then answers only from that
 * map and from the facility's controller. Both inquire and set resolve the supported options first
 * and then reject any unsupported option with code 21, so values or controller state may already
 * be changed when that exception is thrown.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.HashMap;

public class Terminal extends DefaultTransactionService
        implements com.welbenex.etp.transaction.api.Terminal {

	/**
	 * The three codes are written into the UCTRANST output by inquireTerminal (450 or 451 only)
	 * and read back as UCTRANST input by setTerminal (450, 451 or 452).
	 */
	public static final int UCTRAN = 450;
	public static final int NOUCTRAN = 451;
	public static final int TRANIDONLY = 452;
	static int num = 1;
	/**
	 * Keyed by terminal id and created lazily by inquireTerminal; being static, it is shared by
	 * every instance and entries are never removed.
	 */
	static HashMap<String, ATerminal> Terminals;
	
	/**
	 * An existing entry is kept as is, so repeated inquiries never overwrite a terminal's device
	 * or model.
	 */
	private void findAndAdd(String terminalId, int device, int model) throws TransactionException
	{
		if (!Terminals.containsKey(terminalId)) {
			Terminals.put(terminalId, new ATerminal(terminalId, device, model));
		}
	}
	
	@Override
	public void inquireTerminal(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		// s only stays null when TERMINAL is absent, and that case throws, so the DEVICE and
		// TERMMODEL lookups below always use a registered name.
		String s = null;
		int pos;

		// Every path requires a principal facility; without one the command fails with code 16
		// before the map is touched.
		BridgeFacility facility = env.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);
		}
		
		// The map is created on first use, and the calling transaction's terminal is registered
		// right after (device 145, model 3279). Only registered names pass the TERMINAL check
		// below, so inquiring on the transaction's own terminal always succeeds.
		if (Terminals == null)
			Terminals = new HashMap<String, ATerminal>();
		
		// Register the current terminal with default device and model codes
		findAndAdd(env.getTerminalId(), 145, 3279);
		
		// TERMINAL is mandatory and must name a registered terminal; both failures use code 11
		// with qualifier 1.
		pos = tags.indexOf("TERMINAL");
		if (pos >= 0) {
			s = ParameterParser.toString(values[pos]);
			if (!Terminals.containsKey(s)) {
				throw new TransactionException("TERMINAL '" + s + "' does not exist",
						11,
						1);
			}
		} else {
			throw new TransactionException("TERMINAL data-value not specified", 11, 1);
		}

		
		pos = tags.indexOf("REMOTESYSTEM");
		if (pos >= 0) {
			// The system id comes from the facility's current task information and is upper-cased
			// before it is written, so "abc" is returned as "ABC".
			String systemId = env.getPrincipalFacility().getCurrentTaskInformation().getSystemId().toUpperCase();
			((IDatatype) values[pos]).fromText(systemId);
		}

		pos = tags.indexOf("DEVICE");
		// DEVICE and TERMMODEL copy the stored codes; for the default registration a caller gets
		// 145 and 3279.
		if (pos >= 0) {
			((IDatatype) values[pos]).fromInt(Terminals.get(s).Device);
		}
		
		pos = tags.indexOf("TERMMODEL");
		if (pos >= 0) {
			((IDatatype) values[pos]).fromInt(Terminals.get(s).Model);
		}
		
		pos = tags.indexOf("UCTRANST");
		// UCTRANST is answered only for a terminal bridge facility. For other facility types the
		// output is left untouched, with no error.
		if (pos >= 0 && facility instanceof DefaultTerminalBridgeFacility) {
			BMSController tuc = ((DefaultTerminalBridgeFacility) facility).getController();
			if (tuc.isUpperCaseTranslation()) {
				((IDatatype) values[pos]).fromInt(UCTRAN);
			} else {
				((IDatatype) values[pos]).fromInt(NOUCTRAN);
			}			
		}

		// The assignments inside the condition leave pos at the first option found, in the order
		// listed, because || stops at the first true test. That position names the option in the
		// message.
		if(   (pos = tags.indexOf("ACCESSMETHOD")) >= 0
           || (pos = tags.indexOf("ACQSTATUS")) >= 0
           || (pos = tags.indexOf("AIDCOUNT")) >= 0
           || (pos = tags.indexOf("ALTPAGEHT")) >= 0
           || (pos = tags.indexOf("ALTPAGEWD")) >= 0
           || (pos = tags.indexOf("ALTPRINTER")) >= 0
           || (pos = tags.indexOf("ALTPRTCOPYST")) >= 0
           || (pos = tags.indexOf("ALTSCRNHT")) >= 0
           || (pos = tags.indexOf("ALTSCRNWD")) >= 0
           || (pos = tags.indexOf("ALTSUFFIX")) >= 0
           || (pos = tags.indexOf("APLKYBDST")) >= 0
           || (pos = tags.indexOf("APLTEXTST")) >= 0
           || (pos = tags.indexOf("ASCII")) >= 0
           || (pos = tags.indexOf("ATISTATUS")) >= 0
           || (pos = tags.indexOf("AUDALARMST")) >= 0
           || (pos = tags.indexOf("AUTOCONNECT")) >= 0
           || (pos = tags.indexOf("BACKTRANSST")) >= 0
           || (pos = tags.indexOf("COLORST")) >= 0
           || (pos = tags.indexOf("CONSOLE")) >= 0
           || (pos = tags.indexOf("COPYST")) >= 0
           || (pos = tags.indexOf("CORRELID")) >= 0
           || (pos = tags.indexOf("CREATESESS")) >= 0
           || (pos = tags.indexOf("DATASTREAM")) >= 0
           || (pos = tags.indexOf("DEFPAGEHT")) >= 0
           || (pos = tags.indexOf("DEFPAGEWD")) >= 0
           || (pos = tags.indexOf("DEFSCRNHT")) >= 0
           || (pos = tags.indexOf("DEFSCRNWD")) >= 0
           || (pos = tags.indexOf("DISCREQST")) >= 0
           || (pos = tags.indexOf("DUALCASEST")) >= 0
           || (pos = tags.indexOf("EXITTRACING")) >= 0
           || (pos = tags.indexOf("EXTENDEDDSST")) >= 0
           || (pos = tags.indexOf("FMHPARMST")) >= 0
           || (pos = tags.indexOf("FORMFEEDST")) >= 0
           || (pos = tags.indexOf("GCHARS")) >= 0
           || (pos = tags.indexOf("GCODES")) >= 0
           || (pos = tags.indexOf("HFORMST")) >= 0
           || (pos = tags.indexOf("HILIGHTST")) >= 0
           || (pos = tags.indexOf("KATAKANAST")) >= 0
           || (pos = tags.indexOf("LIGHTPENST")) >= 0
           || (pos = tags.indexOf("LINKSYSTEM")) >= 0
           || (pos = tags.indexOf("MAPNAME")) >= 0
           || (pos = tags.indexOf("MAPSETNAME")) >= 0
           || (pos = tags.indexOf("MODENAME")) >= 0
           || (pos = tags.indexOf("MSRCONTROLST")) >= 0
           || (pos = tags.indexOf("NATLANG")) >= 0
           || (pos = tags.indexOf("NATURE")) >= 0
           || (pos = tags.indexOf("NEXTTRANSID")) >= 0
           || (pos = tags.indexOf("NQNAME")) >= 0
           || (pos = tags.indexOf("OBFORMATST")) >= 0
           || (pos = tags.indexOf("OBOPERIDST")) >= 0
           || (pos = tags.indexOf("OPERID")) >= 0
           || (pos = tags.indexOf("OUTLINEST")) >= 0
           || (pos = tags.indexOf("PAGEHT")) >= 0
           || (pos = tags.indexOf("PAGESTATUS")) >= 0
           || (pos = tags.indexOf("PAGEWD")) >= 0
           || (pos = tags.indexOf("PARTITIONSST")) >= 0
           || (pos = tags.indexOf("PRINTADAPTST")) >= 0
           || (pos = tags.indexOf("PRINTER")) >= 0
           || (pos = tags.indexOf("PROGSYMBOLST")) >= 0
           || (pos = tags.indexOf("PRTCOPYST")) >= 0
           || (pos = tags.indexOf("QUERYST")) >= 0
           || (pos = tags.indexOf("RELREQST")) >= 0
           || (pos = tags.indexOf("REMOTENAME")) >= 0
           || (pos = tags.indexOf("REMOTESYSNET")) >= 0
           || (pos = tags.indexOf("SCRNHT")) >= 0
           || (pos = tags.indexOf("SCRNWD")) >= 0
           || (pos = tags.indexOf("SECURITY")) >= 0
           || (pos = tags.indexOf("SERVSTATUS")) >= 0
           || (pos = tags.indexOf("SESSIONTYPE")) >= 0
           || (pos = tags.indexOf("SIGNONSTATUS")) >= 0
           || (pos = tags.indexOf("SOSIST")) >= 0
           || (pos = tags.indexOf("TASKID")) >= 0
           || (pos = tags.indexOf("TCAMCONTROL")) >= 0
           || (pos = tags.indexOf("TERMPRIORITY")) >= 0
           || (pos = tags.indexOf("TERMSTATUS")) >= 0
           || (pos = tags.indexOf("TEXTKYBDST")) >= 0
           || (pos = tags.indexOf("TEXTPRINTST")) >= 0
           || (pos = tags.indexOf("TRACING")) >= 0
           || (pos = tags.indexOf("TRANSACTION")) >= 0
           || (pos = tags.indexOf("TTISTATUS")) >= 0
           || (pos = tags.indexOf("USERAREA")) >= 0
           || (pos = tags.indexOf("USERAREALEN")) >= 0
           || (pos = tags.indexOf("USERID")) >= 0
           || (pos = tags.indexOf("USERNAME")) >= 0
           || (pos = tags.indexOf("VALIDATIONST")) >= 0
           || (pos = tags.indexOf("VFORMST")) >= 0
           || (pos = tags.indexOf("ZCPTRACING")) >= 0
           ) {
			// Raised after the supported outputs above have been filled, so those values are
			// already set when this fails.
			throw new TransactionException(
					"INQUIRE TERMINAL '" + tags.getTag(pos) + "' not impl",
					21,
					1);
		}
	}

	/**
	 * The only change applied is upper-case translation on the controller. It is applied only when
	 * TERMINAL names the transaction's own terminal and the facility is a terminal bridge
	 * facility.
	 */
	@Override
	public void setTerminal(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		int pos;
		String terminalName1;
		String terminalName2;
		BridgeFacility facility;

		facility = env.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);
		}

		pos = tags.indexOf("TERMINAL");
		if (pos < 0) {
			throw new TransactionException("TERMINAL data-value not specified",
					11,
					1);
		}

		// Both names must be non-null and equal. A request naming another terminal fails with code
		// 11 before anything is changed.
		terminalName1 = env.getTerminalId();
		terminalName2 = ParameterParser.toString(values[pos]);
		if (terminalName1 == null || terminalName2 == null) {
			throw new TransactionException("SET TERMINAL can only modify this transaction's terminal",
					11,
					1);
		}
		if (!terminalName1.equals(terminalName2)) {
			throw new TransactionException("SET TERMINAL can only modify this transaction's terminal: "
					+ terminalName1 + "," + terminalName2,
					11,
					1);
		}

		// The three translation options are applied in a fixed order: NOUCTRAN, then UCTRANST,
		// then UCTRAN. A later one overrides an earlier one, so NOUCTRAN together with UCTRAN ends
		// with translation on.
		if (facility instanceof DefaultTerminalBridgeFacility) {
			BMSController tuc = ((DefaultTerminalBridgeFacility) facility).getController();
			if (tags.indexOf("NOUCTRAN") >= 0) {
				tuc.setUpperCaseTranslation(false);
			}

			// The bounds check skips a tag whose position has no matching value instead of
			// indexing past the array.
			pos = tags.indexOf("UCTRANST");
			if (pos >= 0 && pos < values.length) {
				int ucTran = 0;
				String str = ParameterParser.toString(values[pos]);
				// A value that cannot be parsed leaves ucTran at 0, which matches no branch, so
				// the setting is left unchanged. Any number other than 450, 451 or 452 is also
				// ignored the same way.
				try { ucTran = Integer.parseInt(str); } catch (NumberFormatException | NullPointerException ignored) { }
				if (ucTran == UCTRAN) {
					tuc.setUpperCaseTranslation(true);
				} else if (ucTran == NOUCTRAN) {
					tuc.setUpperCaseTranslation(false);
				} else if (ucTran == TRANIDONLY) {
					tuc.setUpperCaseTranslation(true);
				}
			}

			if (tags.indexOf("UCTRAN") >= 0) {
				tuc.setUpperCaseTranslation(true);
			}

		} else {
			// Reached only after the terminal name check passed, so a matching name on a
			// non-terminal facility fails with code 16 rather than 11.
			throw new TransactionException("SET TERMINAL requires a transaction with a terminal",
					16,
					1);
		}

		// Checked after the translation changes, so a request that also carries an option from
		// this list throws code 21 with those changes already applied. The message does not name
		// the option.
		if(   (pos = tags.indexOf("ACQSTATUS")) >= 0
				|| (pos = tags.indexOf("ACQUIRED")) >= 0
				|| (pos = tags.indexOf("COLDACQ")) >= 0
				|| (pos = tags.indexOf("RELEASED")) >= 0
				|| (pos = tags.indexOf("ALTPRINTER")) >= 0
				|| (pos = tags.indexOf("ALTPRTCOPYST")) >= 0
				|| (pos = tags.indexOf("ALTPRTCOPY")) >= 0
				|| (pos = tags.indexOf("ATISTATUS")) >= 0
				|| (pos = tags.indexOf("ATI")) >= 0
				|| (pos = tags.indexOf("NOALTPRTCOPY")) >= 0
				|| (pos = tags.indexOf("NOATI")) >= 0
				|| (pos = tags.indexOf("CREATESESS")) >= 0
				|| (pos = tags.indexOf("DISCREQST")) >= 0
				|| (pos = tags.indexOf("CREATE")) >= 0
				|| (pos = tags.indexOf("DISCREQ")) >= 0
				|| (pos = tags.indexOf("NOCREATE")) >= 0
				|| (pos = tags.indexOf("NODISCREQ")) >= 0
				|| (pos = tags.indexOf("EXITTRACING")) >= 0
				|| (pos = tags.indexOf("MAPNAME")) >= 0
				|| (pos = tags.indexOf("EXITTRACE")) >= 0
				|| (pos = tags.indexOf("NOEXITTRACE")) >= 0
				|| (pos = tags.indexOf("MAPSETNAME")) >= 0
				|| (pos = tags.indexOf("NEXTTRANSID")) >= 0
				|| (pos = tags.indexOf("OBFORMATST")) >= 0
				|| (pos = tags.indexOf("OPERID")) >= 0
				|| (pos = tags.indexOf("OBFORMAT")) >= 0
				|| (pos = tags.indexOf("NOOBFORMAT")) >= 0
				|| (pos = tags.indexOf("PAGESTATUS")) >= 0
				|| (pos = tags.indexOf("PRINTER")) >= 0
				|| (pos = tags.indexOf("AUTOPAGEABLE")) >= 0
				|| (pos = tags.indexOf("PAGEABLE")) >= 0
				|| (pos = tags.indexOf("PRTCOPYST")) >= 0
				|| (pos = tags.indexOf("PURGETYPE")) >= 0
				|| (pos = tags.indexOf("PRTCOPY")) >= 0
				|| (pos = tags.indexOf("FORCEPURGE")) >= 0
				|| (pos = tags.indexOf("NOPRTCOPY")) >= 0
				|| (pos = tags.indexOf("KILL")) >= 0
				|| (pos = tags.indexOf("PURGE")) >= 0
				|| (pos = tags.indexOf("CANCEL")) >= 0
				|| (pos = tags.indexOf("RELREQST")) >= 0
				|| (pos = tags.indexOf("SERVSTATUS")) >= 0
				|| (pos = tags.indexOf("RELREQ")) >= 0
				|| (pos = tags.indexOf("INSERVICE")) >= 0
				|| (pos = tags.indexOf("NORELREQ")) >= 0
				|| (pos = tags.indexOf("OUTSERVICE")) >= 0
				|| (pos = tags.indexOf("TCAMCONTROL")) >= 0
				|| (pos = tags.indexOf("TERMPRIORITY")) >= 0
				|| (pos = tags.indexOf("TRACING")) >= 0
				|| (pos = tags.indexOf("TTISTATUS")) >= 0
				|| (pos = tags.indexOf("SPECTRACE")) >= 0
				|| (pos = tags.indexOf("ZCPTRACING")) >= 0
				|| (pos = tags.indexOf("ZCPTRACE")) >= 0
				|| (pos = tags.indexOf("TRANIDONLY")) >= 0
				) {
			throw new TransactionException(
					"SET TERMINAL not impl",
					21,
					1);
		}
	}

	/**
	 * Always fails with code 21, whatever the arguments.
	 */
	@Override
	public void inquireNetname(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		throw new TransactionException(
				"INQUIRE NETNAME not impl", 
				21, 
				1);
	}

	/**
	 * Always fails with code 21, whatever the arguments.
	 */
	@Override
	public void setNetname(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		throw new TransactionException(
				"SET NETNAME not impl",
				21,
				1);
	}


	/**
	 * Always fails with code 21, whatever the arguments.
	 */
	@Override
	public void discardTerminal(TransactionEnvironment env,
			TransactionTags tags, Object[] values) {
		throw new TransactionException(
				"DISCARD TERMINAL not impl",
				21,
				1);
	}
	
	/**
	 * Holds a registered terminal's name and its device and model codes. Instances are only
	 * created by findAndAdd.
	 */
	private class ATerminal
	{

		String TerminalName;
		int Device;
		int Model;
		
		
		public ATerminal(String aTerminalName, int aDevice, int aModel) {
			super();
			TerminalName = aTerminalName;
			Device = aDevice;
			Model = aModel;
		}


	}

}
