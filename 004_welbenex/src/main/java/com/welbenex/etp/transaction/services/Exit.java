/*
 * Keeps a process-wide registry of user exits, keyed by ENTRY name, and serves the ENABLE,
 * DISABLE, EXTRACT and INQUIRE exit commands against it. Each command reads its options from the
 * tags and the matching parameters array, creates the static map on first use, and takes ENTRY
 * from the PROGRAM (or EXITPROGRAM) value when ENTRY is not given. Enabling and inquiring both go
 * through findAndAdd, which loads the class by reflection and records which of three method shapes
 * it offers. Inquiring later invokes that method and writes the result into the caller's output
 * parameters.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Transaction service for the EXIT API commands.
 */
public class Exit extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Exit {

	/**
	 * Counter for generated exit names, shared by every instance; it starts at 1, so the first
	 * unnamed exit becomes EXIT1.
	 */
	static int num = 1;

	/**
	 * Registry shared by all instances and keyed by the ENTRY string; it stays null until one of
	 * the four commands creates it, so every command checks it first.
	 */
	static HashMap<String, UserExit> UserExits;

	/**
	 * One resolved exit: the loaded class, the method to invoke and, for the call form only, the
	 * instance it is invoked on.
	 */
	private class UserExit {

		String Entry; // key
		String EntryName; // entryName
		String Exit;
		Class<?> ExitClass; // Class for the program
		Object ExitObject; // Allocated Object
		Method EntryMethod; // Method that is invoked for the ENTRY
		int MethodType; // 1 = String method, 2 = call, 3 = main

		public UserExit(String theEntry, String theEntryName, String theExit, Class<?> theExitClass, Object theExitObject, Method theEntryMethod, int theMethodType) {
			this.Entry = theEntry;
			this.EntryName = theEntryName;
			this.Exit = theExit;
			this.ExitClass = theExitClass;
			this.ExitObject = theExitObject;
			this.EntryMethod = theEntryMethod;
			this.MethodType = theMethodType;
		}
	}

	/**
	 * Looks up the ENTRY class (as given, else in the lower-cased, dash-to-underscore form) and
	 * keeps it under anEntry with its method: the ENTRYNAME(String) method, else call(parameterList)
	 * on a new instance, else main(String).
	 */
	private void findAndAdd(String anExit, String anEntry, String anEntryName) throws TransactionException {
		int methodtype = 0;
		Object exitobject = null;
		Class<?> exitclass = null;
		Method method = null;

		try {
			// The name is tried exactly as given first; only when that fails is it retried in a
			// normalised form, e.g. "My-Exit" becomes "my_exit".
			exitclass = Class.forName(anEntry);
		} catch (ClassNotFoundException e) {
			try {
				exitclass = Class.forName(anEntry.toLowerCase().replace('-', '_'));
			} catch (ClassNotFoundException e2) {
				throw new TransactionException("EXIT program '" + anEntry + "' does not exist on classpath", 63, 8389120);
			}
		}

			// else if its a Java class, then check the ENTRYNAME or default to CALL if no ENTRYNAME

			try {
				// Without an ENTRYNAME the String-method form is skipped by raising
				// NoSuchMethodException, which drops into the call(parameterList) lookup below.
				if (anEntryName != null) {
					// Try a String method
					method = exitclass.getMethod(anEntryName, String.class);
					methodtype = 1;
				} else
					
					throw new NoSuchMethodException();
			} catch (NoSuchMethodException e1) {

				try {
					method = exitclass.getMethod("call", parameterList.class);
					methodtype = 2;
					// Create an instance
					try {
						// Only the call form needs an instance, created with the no-argument
						// constructor; for the other two forms exitobject stays null and the
						// method is invoked without a target.
						exitobject = exitclass.newInstance();
					} catch (InstantiationException e4) {
						throw new TransactionException("EXIT program '" + anEntry + "' does not appropriate ENTRY method '" + anEntryName
								+ "'", 63, 8389120);
					} catch (IllegalAccessException e5) {
						throw new TransactionException("EXIT program '" + anEntry + "' does not appropriate ENTRY method '" + anEntryName
								+ "'", 63, 8389120);
					}
				} catch (NoSuchMethodException e2) {
					try {
						// Last resort is a main(String) method; if that is also absent the entry
						// cannot be enabled and nothing is added to the map.
						method = exitclass.getMethod("main", String.class);
						methodtype = 3;
					} catch (NoSuchMethodException e3) {
						throw new TransactionException("EXIT program '" + anEntry + "' does not appropriate ENTRY method '" + anEntryName + "'",
								63, 8389120);
					}
				}
			}
		// Now add to the map
		UserExits.put(anEntry, new UserExit(anEntry, anEntryName, anExit, exitclass, exitobject, method, methodtype));
	}

	/**
	 * Registers an exit; an ENTRY already in the map is rejected before any class loading, so a
	 * second enable never replaces the first.
	 */
	@Override
	public void enableProgram(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		int tag;
		String entry = null;
		String entryName = null;
		String exit = null;
		String program = null;

		// ENTRYPOINT is ignored
		if (UserExits == null)
			UserExits = new HashMap<String, UserExit>();

		// Which tags did the user set?
		tag = tags.indexOf("PROGRAM");
		if (tag >= 0)
			program = ParameterParser.toString(parameters[tag]);
		// ENTRY falls back to PROGRAM; with neither tag the command fails before the map is
		// touched.
		tag = tags.indexOf("ENTRY");
		if (tag >= 0)
			entry = ParameterParser.toString(parameters[tag]);
		else if (program != null)
			entry = program;
		else
			throw new TransactionException("ENTRY not specified", 63, 8421376);
		tag = tags.indexOf("ENTRYNAME");
		if (tag >= 0)
			entryName = ParameterParser.toString(parameters[tag]);
		tag = tags.indexOf("EXIT");
		if (tag >= 0)
			exit = ParameterParser.toString(parameters[tag]);
		tag = tags.indexOf("PROGRAM");
		if (tag >= 0)
			program = ParameterParser.toString(parameters[tag]);

		// The exit name defaults to PROGRAM, else to a generated one: with neither EXIT nor
		// PROGRAM, the first call yields "EXIT1" and the next "EXIT2".
		if (exit == null) {
			if (program == null)
				exit = "EXIT" + num++; // construct a UNIQUE name for a temp user exit
			else
				exit = program;
		}

		// Are we already enabled?
		if (UserExits.containsKey(entry))
			throw new TransactionException("EXIT program '" + entry + "' already ENABLED", 63, 8392704);

		// find the target and assign to the map
		findAndAdd(exit, entry, entryName);

	}

	/**
	 * Removes one exit by ENTRY, or with EXITALL empties the whole map after checking that ENTRY
	 * is present.
	 */
	@Override
	public void disableProgram(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		int tag;
		String entry = null;
		String entryName = null;
		String exit = null;
		String exitall = null;
		String program = null;

		// ENTRYPOINT is ignored
		if (UserExits == null)
			UserExits = new HashMap<String, UserExit>();

		tag = tags.indexOf("PROGRAM");
		if (tag >= 0)
			program = ParameterParser.toString(parameters[tag]);
		tag = tags.indexOf("ENTRY");
		if (tag >= 0)
			entry = ParameterParser.toString(parameters[tag]);
		else if (program != null)
			entry = program;
		else
			throw new TransactionException("ENTRY not specified", 63, 8421376);
		tag = tags.indexOf("ENTRYNAME");
		if (tag >= 0)
			entryName = ParameterParser.toString(parameters[tag]);
		tag = tags.indexOf("EXIT");
		if (tag >= 0)
			exit = ParameterParser.toString(parameters[tag]);

		tag = tags.indexOf("EXITALL");
		if (tag >= 0)
			exitall = ParameterParser.toString(parameters[tag]);

		// Are we already enabled?
		if (exitall != null && !UserExits.containsKey(entry))
			throw new TransactionException("EXIT program '" + entry + "' not ENABLED", 63, 8389120);

		// Without EXITALL an ENTRY that is not enabled is simply ignored, since removing an absent
		// key leaves the map unchanged.
		if (exitall != null)
			UserExits.clear();
		else
			UserExits.remove(entry);

	}

	/**
	 * Only checks that ENTRY is enabled and reports zero for GASET and GALENGTH; nothing is read
	 * from the registered exit.
	 */
	@Override
	public void extractExit(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		int tag;
		String entry = null;
		String program = null;

		// ENTRYPOINT is ignored
		if (UserExits == null)
			UserExits = new HashMap<String, UserExit>();

		tag = tags.indexOf("PROGRAM");
		if (tag >= 0)
			program = ParameterParser.toString(parameters[tag]);
		tag = tags.indexOf("ENTRY");
		if (tag >= 0)
			entry = ParameterParser.toString(parameters[tag]);
		else if (program != null)
			entry = program;
		else
			throw new TransactionException("ENTRY not specified", 63, 8421376);

		// Enabled
		if (!UserExits.containsKey(entry))
			throw new TransactionException("EXIT program '" + entry + "' not ENABLED", 63, 8389120);

		tag = tags.indexOf("GASET");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);
		tag = tags.indexOf("GALENGTH");
		if (tag >= 0)
			((IDatatype) parameters[tag]).fromInt(0);

	}

	/**
	 * Invokes the exit's method once for each of CONNECTST and CONCURRENTST that the caller
	 * passed, enabling the exit on the fly when it is not registered yet.
	 */
	@Override
	public void inquireExitProgram(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		int tagco = -1;
		int tagct = -1;
		String entry = null;
		String entryName = null;
		String exit = null;
		String program = null;

		if (UserExits == null)
			UserExits = new HashMap<String, UserExit>();

		// Which tags did the user set?
		tagco = tags.indexOf("CONCURRENTST");
		tagct = tags.indexOf("CONNECTST");
		// Here the program name comes from EXITPROGRAM rather than PROGRAM.
		int tag = tags.indexOf("EXITPROGRAM");
		if (tag >= 0)
			program = ParameterParser.toString(parameters[tag]);
		tag = tags.indexOf("ENTRY");
		if (tag >= 0)
			entry = ParameterParser.toString(parameters[tag]);
		else if (program != null)
			entry = program;
		else
			throw new TransactionException("ENTRY not specified", 63, 8421376);
		tag = tags.indexOf("ENTRYNAME");
		if (tag >= 0)
			entryName = ParameterParser.toString(parameters[tag]);
		tag = tags.indexOf("EXIT");
		if (tag >= 0)
			exit = ParameterParser.toString(parameters[tag]);

		// Are we already enabled?
		if (!UserExits.containsKey(entry)) {
			// Not an error: look it up and add it
			findAndAdd(exit, entry, entryName);
		}

		// Never null here: findAndAdd either added the entry or threw.
		UserExit userexit = UserExits.get(entry);

		try {
			switch (userexit.MethodType) {
			// The String and main forms are invoked without a target, and the output is then reset
			// to 0 instead of taking a value from the exit.
			case 1: // A String
			case 3: // main
				if (tagct >= 0) {
					userexit.EntryMethod.invoke(null, String.valueOf(tagct));
					// set it back to 0
					((IDatatype) parameters[tagct]).fromInt(0);
				}
				if (tagco >= 0) {
					userexit.EntryMethod.invoke(null, String.valueOf(tagco));
					// set it back to 0
					((IDatatype) parameters[tagco]).fromInt(0);
				}
				break;
			case 2: // CALL

				Binary bin = new Binary();
				// A 4-byte binary field over fresh memory is the single argument the call form can
				// write its answer into.
				bin.declare(new UnbufferedMemory(4), 0, 4, "CT", 9, null, null, null, null, 71303168);

				// The same list is passed to both invocations, so the second call starts from
				// whatever the first left in the field.
				parameterList parmlist = new parameterList(
						new Object[] { bin }, new boolean[] { true });
				if (tagct >= 0) {
					userexit.EntryMethod.invoke(userexit.ExitObject, parmlist);
					// Set the int value
					((IDatatype) parameters[tagct]).fromInt(bin.toInt());
				}
				if (tagco >= 0) {
					userexit.EntryMethod.invoke(userexit.ExitObject, parmlist);
					// Set the int value
					((IDatatype) parameters[tagco]).fromInt(bin.toInt());
				}
				break;
			}
		} catch (IllegalAccessException e) {
			// Each reflection failure is mapped to a TransactionException, so callers see one
			// exception type whatever went wrong.
			throw new TransactionException("ENTRY cannot be accessed", 63, 8421376);
		} catch (IllegalArgumentException e) {
			throw new TransactionException("ENTRY wrong arguments", 63, 8421376);
		} catch (InvocationTargetException e) {
			throw new TransactionException("ENTRY threw an exception", 63, 8421376);
		}

	}
}
