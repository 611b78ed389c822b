/*
 * Answers INQUIRE FILE by resolving the requested name to a path, probing whether it can be
 * opened, and filling each tag the caller passed with a fixed code. The name goes through
 * getFilename, which maps it via environment parameters. Any prefix up to the first colon and any
 * suffix from the last semicolon are then cut off. The opened stream serves only as an existence
 * test: most tags get one of a pair of codes depending on it, and some are written only when the
 * file was found. The other commands and the transaction lifecycle methods do nothing, since no
 * state is kept.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Transaction service for the FILE API commands.
 */
public class File extends DefaultTransactionService implements com.welbenex.etp.transaction.api.File {

	/**
	 * Maps a file name through the environment: "  Custfile " is trimmed, then "file.Custfile" and
	 * "file.custfile" are looked up in turn, and the trimmed name itself is returned when neither
	 * is set.
	 */
	private String getFilename(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String theFile) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("Hello. filename=" + theFile + ". ");

		// A null name short-circuits so trim is never called on it; the caller treats null like an
		// empty name and stops.
		if (theFile == null)
			return null;

		// Trim it
		String ds = theFile.trim();

		// Bounce off the environment
		String file = environment.getParameter("file." + ds);
		if (file != null)
			return file;

		// Try a little lower case
		file = environment.getParameter("file." + ds.toLowerCase());
		if (file != null)
			return file;

		// Return the original
		return ds;
	}

	@Override
	public void inquireFile(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		// Which tags did the user set?
		int tag = tags.indexOf("FILE");
		// DATASET is accepted in place of FILE; with neither, the method returns and leaves every
		// output untouched.
		if (tag < 0)
			tag = tags.indexOf("DATASET");
		if (tag < 0)
			return;

		String filename = ParameterParser.toString(parameters[tag]);

		// use a base name for blanking
		String basename = filename;

		filename = getFilename(environment, filename);

		// Nothing to inquire about
		if (filename == null || filename.isEmpty())
			return;

		// Drop everything up to the first colon

		int colonat = filename.indexOf(':');
		// Worked example: "ds:data/cust.txt;1" becomes "data/cust.txt;1" here and "data/cust.txt"
		// below.
		if (colonat >= 0)
			filename = filename.substring(colonat + 1);

		// Drop everything from the last semicolon

		int semiat = filename.lastIndexOf(';');
		if (semiat >= 0)
			filename = filename.substring(0, semiat);

		// Does it exist? 
		InputStream is = null;
		// Falls back to the system loader, then to the file system, when the lookup throws; a file
		// on disk is also found when the resource lookup answers null.
		try {
			is = this.getClass().getClassLoader().getResourceAsStream(filename);
		} catch (RuntimeException e) {
			try {
				is = ClassLoader.getSystemResourceAsStream(filename);
			} catch (RuntimeException e2) { // its a file
				// Reached only when both class loader lookups threw; a missing file leaves the
				// stream null.
				try {
					is = new FileInputStream(filename);
				} catch (FileNotFoundException e3) {
				}
			}
		}
		if (is == null) {
			try {
				is = new FileInputStream(filename);
			} catch (FileNotFoundException e4) {
			}
		}

		// From here each requested tag is set; where two codes appear, the first means the file
		// was opened and the second that it was not.
		tag = tags.indexOf("ACCESSMETHOD");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(6);
			else
				((IDatatype) parameters[tag]).fromInt(1);
		}

		tag = tags.indexOf("ADD");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(41);
			else
				((IDatatype) parameters[tag]).fromInt(42);
		}

		// BASENAME and DSNAME report the name as the caller gave it, before environment mapping
		// and trimming, and are left unchanged when the file was not found.
		tag = tags.indexOf("BASENAME");
		if (tag >= 0 && is != null)
			((IDatatype) parameters[tag]).fromText(basename);

		tag = tags.indexOf("BLOCKFORMAT");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(16);
			else
				((IDatatype) parameters[tag]).fromInt(17);
		}

		// Tags without an is-null test get the same value whether or not the file exists.
		tag = tags.indexOf("BLOCKKEYLEN");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

		tag = tags.indexOf("BLOCKSIZE");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

		tag = tags.indexOf("BROWSE");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(39);
			else
				((IDatatype) parameters[tag]).fromInt(40);
		}

		tag = tags.indexOf("DELETE");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(43);
			else
				((IDatatype) parameters[tag]).fromInt(44);
		}

		tag = tags.indexOf("DISPOSITION");
		if (tag >= 0 && is != null)
			((IDatatype) parameters[tag]).fromInt(27);

		tag = tags.indexOf("DSNAME");
		if (tag >= 0 && is != null)
			((IDatatype) parameters[tag]).fromText(basename);

		tag = tags.indexOf("EMPTYSTATUS");
		if (tag >= 0 && is != null)
			((IDatatype) parameters[tag]).fromInt(32);

		tag = tags.indexOf("ENABLEDSTATUS");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(23);
			else
				((IDatatype) parameters[tag]).fromInt(24);
		}
		tag = tags.indexOf("EXCLUSIVE");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(1);

		tag = tags.indexOf("FWDRECSTATUS");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(361);

		tag = tags.indexOf("JOURNALNUM");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

		tag = tags.indexOf("KEYLENGTH");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(1);
			else
				((IDatatype) parameters[tag]).fromInt(0);
		}

		tag = tags.indexOf("KEYPOSITION");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(2);
			else
				((IDatatype) parameters[tag]).fromInt(0);
		}

		tag = tags.indexOf("LSRPOOLID");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

		tag = tags.indexOf("MAXNUMRECS");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

		tag = tags.indexOf("OBJECT");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(10);

		tag = tags.indexOf("OPENSTATUS");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(18);
			else
				((IDatatype) parameters[tag]).fromInt(19);
		}

		tag = tags.indexOf("READ");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(35);
			else
				((IDatatype) parameters[tag]).fromInt(36);
		}

		tag = tags.indexOf("RECORDFORMAT");
		if (tag >= 0 && is != null)
			((IDatatype) parameters[tag]).fromInt(13);

		tag = tags.indexOf("RECORDSIZE");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(2000);
			else
				((IDatatype) parameters[tag]).fromInt(0);
		}

		tag = tags.indexOf("RECOVSTATUS");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(29);
			else
				((IDatatype) parameters[tag]).fromInt(30);
		}

		tag = tags.indexOf("RELTYPE");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(1);

		tag = tags.indexOf("REMOTENAME");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

		tag = tags.indexOf("REMOTESYSTEM");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

		tag = tags.indexOf("STRINGS");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(1);

		tag = tags.indexOf("TABLE");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(100);

		tag = tags.indexOf("TYPE");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(8);

		tag = tags.indexOf("UPDATE");
		if (tag >= 0) {
			if (is != null)
				((IDatatype) parameters[tag]).fromInt(37);
			else
				((IDatatype) parameters[tag]).fromInt(38);
		}

		// The stream was opened only as a probe, so it is closed without reading, and a failure to
		// close is ignored.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Setting and discarding files have no effect, as nothing about files is stored.
	 */
	@Override
	public void setFile(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
	}

	@Override
	public void discardFile(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
	}

	/**
	 * No file state is held, so every lifecycle step is a no-op.
	 */
	@Override
	public void prepare() throws TransactionException {
		// do nothing
	}

	@Override
	public void abort() throws TransactionException {
	}

	@Override
	public void commit() throws TransactionException {
	}

	@Override
	public void rollback() throws TransactionException {
	}

	@Override
	public void end() {
	}

	@Override
	public void abend() {
	}

	/**
	 * Adds a single fixed line after the superclass output, since there is no state to report.
	 */
	@Override
	public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		super.dump(environment, tags, parameters);
		environment.dump(this.getClass().getName(), "INQUIRE FILE - no state'");
	}

}
