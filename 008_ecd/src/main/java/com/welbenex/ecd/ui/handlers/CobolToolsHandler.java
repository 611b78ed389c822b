package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * An action which runs an external tool.
 */
public class CobolToolsHandler extends AbstractHandler {

	/**
	 * These strings must be quoted in the tools program itself since they are
	 * used within strings.
	 */

	/** The plug-in directory. */
	private static final String ESC_PLUGIN_DIR = "%PLUGIN%"; //$NON-NLS-1$
	
	/** The Elastic COBOL directory. */
	private static final String ESC_PERCBL_DIR = "%ELASTIC_COBOL%"; //$NON-NLS-1$
	
	/** Replaced with a quote if spaces are allowed in paths. */
	private static final String ESC_QUOTE = "%QUOTE%"; //$NON-NLS-1$

	/**
	 * Combined with a fixed prefix, this forms the launch configuration name used by
	 * runJavaProgram.
	 */
	private static final String PAGE_NAME = "ActivateToolAction"; //$NON-NLS-1$
	
	/** Directory for tools (both files and properties) */
	private static final String TOOLS_DIR = "tools"; //$NON-NLS-1$
	/** The name of the tools information file. */
	private static final String TOOLS_PROPERTIES = "tools"; //$NON-NLS-1$
	
	/**
	 * These strings must be identical to the values in the tools
	 * properties file. 
	 */
	
	/** Command to execute */
	private static final String COMMAND = "command"; //$NON-NLS-1$	

	/** The line separator to use in the command text area. */
	private String lineSep = "\n"; //$NON-NLS-1$

	/** The plug-in directory. */
	private String pluginDir = null;

	/** The tools properties */
	private Properties toolsProperties = null;


	/**
	 * Construct a <code>CobolToolsHandler</code> and load the tools settings.
	 */
	public CobolToolsHandler() {
		// The tools properties are read once here, so edits to the tools files take effect only
		// after a new handler is created.
		initToolsSettings();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		String param = event.getParameter("com.welbenex.ecd.ui.commands.toolscommand.param"); //$NON-NLS-1$
		
		run(param, false);
		
		return null;
	}
	
	/**
	 * Run a tool by ID.
	 * @param id The ID of the tool to run.
	 * @param wait True if this method is to wait until the tool completes.
	 */
	public boolean run(String id, boolean wait) {

		// Returns true when the tool was started and, where checked, did not exit with code 1.
		// Returns false when no command is defined for the id or an IOException occurs.
		try {
			// Get the command corresponding to the tool which may span
			// multiple lines.
			String[] cmdArray = getCommandForId(id);
			// A missing properties file, a missing key, or an empty command all end up here.
			if (cmdArray == null || cmdArray.length == 0) {
				// Tools for this object are not defined.
				return false;
			}

			// Run the command
			if ("java".equalsIgnoreCase(cmdArray[0])) { //$NON-NLS-1$
				// A first token of "java", in any case, runs the class through the default JVM
				// install instead of launching an external process.
				return runJavaProgram(cmdArray, wait);

			} else {
				Process process = Runtime.getRuntime().exec(cmdArray);
				if(wait){
					try{
						process.waitFor();
					}catch(InterruptedException ie){
					}
				}
				
				// The exit code is read only after waiting: a process started without waiting is
				// still running. Only exit code 1 counts as failure.
				if(wait && process.exitValue() == 1)
					return false;
				else
					return true;
			}

		} catch (IOException e) {
			CobolPlugin.log(e);
		}
		return false; 
	}

	/**
	 * Call the main function of the Java class specifed in the passed in command array. 
	 * The command array form is as follows:
	 * 		<javaClassName>
	 * 		or
	 * 		-classpath classpath <javaClassName>
	 * 		or
	 * 		-classpath classpath -D key=value <javaClassName>
	 * 		or
	 * 		-classpath classpath -D key=value -D key=value <javaClassName>
	 * 		etc.
	 * @param cmdArray the Java class name command array.
	 * @param wait boolean Wait for the call to finish?
	 * @return true if the class was called successfully.
	 */
	public boolean runJavaProgram(String[] cmdArray, boolean wait) {
		try {

			int cmdLen = cmdArray.length;
			String className = null;
			String classpath = null;
			//Note: Vectors are used just to simplify program.
			Vector vmArgVec = new Vector();	
			Vector progArgVec = new Vector();

			// Index 0 holds "java" and is skipped. "-classpath" and "-D" each consume the next
			// token. A trailing flag with no value throws ArrayIndexOutOfBoundsException, which
			// the catch below logs.
			for (int i = 1; i < cmdLen; i++) {

				String opt = cmdArray[i];

				if (opt.equalsIgnoreCase("-classpath")) { //$NON-NLS-1$
					classpath = cmdArray[++i];
				} else if (opt.equalsIgnoreCase("-D")) { //$NON-NLS-1$
					++i;
					vmArgVec.addElement("-D" + cmdArray[i]); //$NON-NLS-1$
				} else {
					// The java class name comes first, any others are arguments
					// to the java program (class)
					if (className == null) {
						// The first token that is not an option becomes the class name. Every
						// later one is a program argument, even one that comes before a -D.
						className = cmdArray[i];
					} else {//Java program arguments
						progArgVec.addElement(cmdArray[i]);
					}
				}
			}

			// Fill in the programs VM arguments
			int numVMArgs = vmArgVec.size();
			String[] vmArgs = new String[numVMArgs];
			if (numVMArgs > 0) {
				vmArgVec.copyInto(vmArgs);
			}

			// Fill in the programs arguments
			int numArgs = progArgVec.size();
			String[] progArgs = new String[numArgs];
			if (numArgs > 0) {
				progArgVec.copyInto(progArgs);
			}

			// The class name may be null here if only options were given.
			return runJavaProgram(className, classpath, vmArgs, progArgs, wait);

		} catch (Exception e) {
			CobolPlugin.log(e);
		}
		return false; 
	}

	/**
	 * Run a Java program using the given class, classpatch, VM
	 * arguments and program arguments.
	 * @param className The name of the class.
	 * @param classpath The classpath.
	 * @param vmArgs The VM arguments.
	 * @param progArgs The program arguments.
	 * @param wait True if this method is to wait for completion before returning.
	 * @return true if the class is run.
	 */
	public boolean runJavaProgram(String className, String classpath, 
			String[] vmArgs, String[] progArgs, boolean wait) 
	throws CoreException {

		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().
		getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
		if (type == null) {
			CobolPlugin.log("Default java launch configuration type is null!");
			return false;
		}

		// Creates a private, unsaved working copy that carries the launch attributes.
		ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(null, "ecobol_" + PAGE_NAME); //$NON-NLS-1$

		workingCopy.setAttribute("org.eclipse.debug.ui.private", true); //$NON-NLS-1$
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, className);
		// VM and program arguments are joined with single spaces. An argument that itself contains
		// a space is therefore split apart when the string is parsed again.
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, getParameterStringFromParameterArray(vmArgs));
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, getParameterStringFromParameterArray(progArgs));
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, ""); //$NON-NLS-1$
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, classpath);

		// The default VM must exist, since getId is called on it without a null check.
		IVMInstall vmInstall= JavaRuntime.getDefaultVMInstall();
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_NAME, vmInstall.getId());
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE, vmInstall.getVMInstallType().getId());

		NullProgressMonitor monitor = new NullProgressMonitor();

		Launch launch = new Launch(workingCopy, "run", null); //$NON-NLS-1$
		IVMRunner runner = vmInstall.getVMRunner("run"); //$NON-NLS-1$

		// If no runner supports "run" mode, nothing is started but true is still returned.
		if (runner != null) {

			// An empty classpath is used when no -classpath was given, because
			// getClasspathEntries does not accept null.
			String[] cp = (classpath == null) ? new String[0] : getClasspathEntries(classpath);
			VMRunnerConfiguration runConfig = new VMRunnerConfiguration(className, cp);            

			runConfig.setVMArguments(vmArgs);
			runConfig.setProgramArguments(progArgs);

			runner.run(runConfig, launch, monitor);
		}

		// Wait for the launch to terminate if 'wait' is true.
		if(wait){
			// Polls once per second with no timeout. If no runner was started, the launch never
			// terminates and this loop can spin forever.
			while(launch.isTerminated() == false){
				try {
					Thread.sleep(1000);
				}catch(Exception e2){
				}
			}
		}

		return true;
	}

	/**
	 * Return a list of the passed in args in one long String.
	 * @param args The command arguments.
	 * @return a list of the passed in args in one long String.
	 */
	private String getParameterStringFromParameterArray(String[] args) {

		// A null array gives an empty string. An element that is null becomes the text "null".
		if (args == null) {
			return ""; //$NON-NLS-1$
		}
		int numArgs = args.length;
		String paramStr = ""; //$NON-NLS-1$
		for (int i = 0; i < numArgs; i++) {
			paramStr += args[i] + " "; //$NON-NLS-1$
		}
		return paramStr.trim();         
	}

	/**
	 * Return the passed in list of class paths as an array of String objects.
	 * The passed in list contains class paths separated by File.pathSeparator
	 * (e.g., ":" on UNIX).
	 * The file separator for paths are platform dependent (e.g., "/" on UNIX).
	 * @return the passed in list of class paths as an array of String objects.
	 */
	public String[] getClasspathEntries(String classpathList) {
		// Splits the list on File.pathSeparator. Examples with ":" as separator: "a:b" gives
		// ["a","b"]; "a:b:" gives ["a","b"], because a trailing separator adds no empty entry;
		// "a::b" keeps an empty entry in the middle.
		Vector vec = new Vector();
		String classpath = classpathList;
		while (true) {
			// The locations are separated by a path separator
			int sep = classpath.indexOf(File.pathSeparator);
			if (sep < 0) {
				// Use the rest of the string
				vec.addElement(classpath);
				break;
			} else {
				// Use the data from 0 to sep
				vec.addElement(classpath.substring(0, sep));
				if (sep == classpath.length() - 1) {
					break;
				}
				// Try to parse the next classpath entry
				classpath = classpath.substring(sep + 1);
			}
		}
		int numElements = vec.size();
		String[] paths = new String[numElements];
		if (numElements > 0) {
			vec.copyInto(paths);
		}
		return paths;
	}

	/**
	 * Get the command to run based on the given tool ID.
	 * @param id The tool ID.
	 * @return the command to run based on the given tool ID.
	 */
	private String[] getCommandForId(String id) {

		// Check for success loading tools properties.
		if (toolsProperties == null) {
			// Null here means the tools directory or properties file could not be loaded at
			// construction time.
			return null;
		}

		// Get the command corresponding to the tool ID.
		String cmdStr = (String) toolsProperties.get(id + "." + COMMAND); //$NON-NLS-1$
		if (cmdStr == null) {
			return null;
		}

		// Substitute separators and escape sequences in the command.
		cmdStr = filter(cmdStr);

		// Parse up the string into an array.
		return getCommandArray(cmdStr);
	}

	/**
	 * Create a command array from the passed in command.
	 * @param s The passed in command.
	 * @return a command array from the passed in command.
	 */
	private String[] getCommandArray(String s) {

		if (s == null) {
			return null;
		}
		Vector vec = new Vector();
		s = s.trim();
		String entryStr = ""; //$NON-NLS-1$
		boolean inQuotes = false; // true if we are inside a quote
		boolean prevSpaceSep = false; // used to find quote that starts command

		// Tokens include the delimiters themselves, so single spaces and quotes arrive as
		// one-character tokens.
		StringTokenizer tokens = new StringTokenizer(s, " \"", true); //$NON-NLS-1$
		while (tokens.hasMoreElements()) {

			String token = (String) tokens.nextElement();
			if (token.length() == 1) {
				char c = token.charAt(0);
				if (c == ' ') {
					// If we are in the middle of quotes, save up the tokens.
					if (inQuotes) {
						//Note: we do not assume that there is an ending quote
						prevSpaceSep = false;
						entryStr += c;
					} else {
						// Set flag indicating this is a blank delimited command
						prevSpaceSep = true;

						// Save off the current token.
						vec.addElement(entryStr);
						entryStr = ""; //$NON-NLS-1$
					}
					//Note: If the user puts a single quote before the command then it is ignored.
				} else if (c == '"') {
					// A quote inside quotes ends the quoted section; the quote itself is dropped.
					if (inQuotes) {
						prevSpaceSep = false;
						inQuotes = false;
					} else {
						// If the previous set of tokens were space separated (indicating the beginning of the command)
						// then we are in quotes.
						if (prevSpaceSep) {
							prevSpaceSep = false;					
							// A quote opens a quoted section only when it comes right after an
							// unquoted space, for example "a \"b c\"" gives ["a","b c"]. A quote
							// at the very start or in the middle of a word is dropped and has no
							// other effect.
							inQuotes = true;
						}
					}

				} else {
					// Save up the token.
					prevSpaceSep = false;
					entryStr += token;
				}					
			} else {
				// Save up the token.
				prevSpaceSep = false;
				entryStr += token;
			}
		}

		// Save off last token if present.
		if (entryStr.trim().length() > 0) {
			// An unterminated quote still yields its collected text as the last entry.
			vec.addElement(entryStr);
		}

		int sz = vec.size();
		if (sz == 0) {
			return null;
		}
		String[] tokenArr = new String[sz];
		vec.copyInto(tokenArr);
		return tokenArr;			
	}

	/**
	 * Convert all occurrences of '\n' in a string to the platform specific line separator.
	 * @param s The string to be converted.
	 * @return A copy of the passed in string with all occurrences of '\n' replaced
	 * with the platform's specific line separator.
	 */
	private String convertNewLines(String s) {

		if (s == null) {
			return null;
		}		
		int index= 0;
		while (true) {

			index = s.indexOf('\n', index);
			if (index < 0) {
				break;
			}

			// Replace trailing newline at end of string.
			if (index+1 == s.length()) {
				s = s.substring(0, index) + lineSep;
				break;
			}

			s = s.substring(0, index) + lineSep + s.substring(index+1);
			// Skips past the inserted separator so that a "\n" inside lineSep is not replaced
			// again.
			index += lineSep.length();
		}
		return s;
	}

	/**
	 * Convert all occurrences of "//" in a string to the platform specific file separator.
	 * @param s The string to be converted.
	 * @return A copy of the passed in string with all occurrences of "//" replaced
	 * with the platform's specific file separator.
	 */
	private String convertFileSeparators(String s) {

		if (s == null) {
			return null;
		}		
		int index= 0;
		while (true) {

			index = s.indexOf("//", index); //$NON-NLS-1$
			if (index < 0) {
				break;
			}

			// Replace trailing "//" at end of string.
			if (index+2 == s.length()) {
				s = s.substring(0, index) + File.separator;
				break;
			}

			s = s.substring(0, index) + File.separator + s.substring(index+2);
			// Advancing by 2 assumes File.separator is one character. A "///" run turns into the
			// separator followed by "/".
			index += 2;
		}
		return s;
	}

	/**
	 * Convert all occurrences of "::" in a string to the platform specific path separator.
	 * @param s The string to be converted.
	 * @return A copy of the passed in string with all occurrences of "::" replaced
	 * with the platform's specific path separator.
	 */
	private String convertPathSeparators(String s) {

		if (s == null) {
			return null;
		}
		int index= 0;
		while (true) {

			index = s.indexOf("::", index); //$NON-NLS-1$
			if (index < 0) {
				break;
			}

			// Replace trailing "::" at end of string.
			if (index+2 == s.length()) {
				s = s.substring(0, index) + File.pathSeparator;
				break;
			}

			s = s.substring(0, index) + File.pathSeparator + s.substring(index+2);
			index += 2;
		}
		return s;
	}

	/**
	 * Substitute the separators and escape sequences in the passed string.
	 * @param str The string to be substituted.
	 * @return the substituted string.
	 */
	private String filter(String str) {

		// Order matters: "::" and "//" are replaced before the escape tokens, so the same pairs
		// appearing in the plug-in or COBOL home paths are left unchanged.
		str = convertNewLines(convertFileSeparators(convertPathSeparators(str)));

		// Modify the occurrences of %PLUGIN%  with the directory where this plug-in is installed.
		String replace = ""; //$NON-NLS-1$
		// If the lookup fails, %PLUGIN% is removed rather than replaced, because replace stays
		// empty.
		try {
			replace = CobolCore.getPlugin().getPluginDir();
		} catch (Exception e) {
			// Ignore the exception and let pluginDir be null.
			pluginDir = null;
		}
		String toFind = ESC_PLUGIN_DIR;
		int findLen = toFind.length();
		int index = 0;
		while (true) {			
			// The search is case-insensitive: it upper-cases a copy and uses that index on the
			// original, which works because upper-casing keeps the length for these paths. Every
			// pass searches from the start, so a replacement that contains the token again would
			// loop forever.
			index = str.toUpperCase().indexOf(toFind);
			if (index < 0) {
				break;
			}
			if (index == str.length() - findLen) {
				str = str.substring(0, index) + replace;
				continue;
			} 
			str = str.substring(0, index) + replace + str.substring(index + findLen);
		}

		// Modify the occurrences of %ELASTIC_COBOL%  with the directory where Elastic COBOL is installed.
		replace = CobolCore.getPlugin().getElasticCobolHome();
		toFind = ESC_PERCBL_DIR;
		findLen = toFind.length();
		index = 0;
		while (true) {			
			index = str.toUpperCase().indexOf(toFind);
			if (index < 0) {
				break;
			}
			if (index == str.length() - findLen) {
				str = str.substring(0, index) + replace;
				continue;
			} 
			str = str.substring(0, index) + replace + str.substring(index + findLen);
		}

		// Replace %QUOTE% with a quote if spaces are allowed in paths.
		if (CobolCore.spacesAllowedInPath()) {
			// With spaces allowed, %QUOTE% becomes a real quote that getCommandArray can group on.
			// Otherwise it is removed.
			replace = "\""; //$NON-NLS-1$
		} else {
			replace = ""; //$NON-NLS-1$
		}
		toFind = ESC_QUOTE;
		findLen = toFind.length();
		index = 0;
		while (true) {			
			index = str.toUpperCase().indexOf(toFind);
			if (index < 0) {
				break;
			}
			if (index == str.length() - findLen) {
				str = str.substring(0, index) + replace;
				continue;
			} 
			str = str.substring(0, index) + replace + str.substring(index + findLen);
		}
		return str;
	}

	/**
	 * Init data needed for running tools.
	 */
	private void initToolsSettings() {

		// Get the platform independent line separator.
		try {
			// Later newline conversion uses the platform line separator, and "\n" is the fallback.
			lineSep = System.getProperty("line.separator"); //$NON-NLS-1$
		} catch (Exception e) {
			// Ignore and use the default line separator.
		}
		if (lineSep == null) {
			lineSep = "\n"; //$NON-NLS-1$
		}

		// Save off the plug-in directory.
		pluginDir = CobolPlugin.getDefault().getPluginDir();

		// Get the tools subdirectory.
		String toolsDir = getToolsLocation();

		// Obtain the directories for the file types.
		File toolsDirObj = new File(toolsDir);
		// If there is no plug-in directory, the path becomes "null/tools", which does not exist,
		// so tools stay undefined.
		if (!toolsDirObj.isDirectory()) {
			return;
		}

		// Allow for national language files for the tools settings.
		toolsProperties = getToolsProperties(toolsDirObj);			
	}

	/**
	 * Get the location of the tools directory for this Cobol PlugIn.
	 * @return the location of the tools directory for this Cobol PlugIn.
	 */
	public String getToolsLocation() {
		if (pluginDir == null) {
			return null;
		}
		return pluginDir + File.separator + TOOLS_DIR;
	}

	/**
	 * Load the tools properties file.
	 *
	 * @param propDirObj The directory object with the tools properties files.
	 * @return the tools properties or null if not present.
	 */
	private Properties getToolsProperties(File propDirObj) {

		// Allow for national language files for the tools.
		String lang = System.getProperty("user.language");
		// "user.region" is often unset, so the country-specific file is then looked up as
		// tools_<lang>_null.properties.
		String cntry = System.getProperty("user.region");
		Properties props = null;

		// Get the default properties file first.
		File propFile = new File(propDirObj, TOOLS_PROPERTIES + ".properties"); //$NON-NLS-1$
		if (propFile.exists()) {
			// Later files load into the same Properties object. Keys from more specific locale
			// files override those from the default file.
			props = loadToolsProperties(props, propFile);
		}

		// Attempt to use a properties file with this locale's language.
		propFile = new File(propDirObj, TOOLS_PROPERTIES + "_" + lang + ".properties"); //$NON-NLS-1$
		if (propFile.exists()) {
			// Create the properties if this is the first file loaded.
			props = loadToolsProperties(props, propFile);
		}

		// Attempt to use a properties file with this locale's language and country.
		propFile = new File(propDirObj, TOOLS_PROPERTIES + "_" + lang + "_" + cntry + ".properties"); //$NON-NLS-1$
		if (propFile.exists()) {
			// Create the properties if this is the first file loaded.
			props = loadToolsProperties(props, propFile);
		}

		return props;
	}

	/**
	 * Load the tools properties file.
	 *
	 * @param props The loaded tools properties.
	 * @param propFile The properties file to be loaded.
	 * @return the tools properties or null if not present.
	 */
	private Properties loadToolsProperties(Properties props, File propFile) {

		// Open the stream to the disk file.
		FileInputStream propStream = null;
		try {
			propStream = new FileInputStream(propFile);
			// The Properties object is created only after the stream opens successfully, so a file
			// that cannot be opened leaves props unchanged.
			if (props == null) {
				props = new Properties();
			}
			props.load(propStream);
		} catch (Exception e) {
			CobolPlugin.log(e);
		} finally {
			// Close the stream.
			try {
				if (propStream != null) {
					propStream.close();
				}
			} catch (IOException e) {
				// Ignore error on close.
			}
		}
		return props;
	}
}
