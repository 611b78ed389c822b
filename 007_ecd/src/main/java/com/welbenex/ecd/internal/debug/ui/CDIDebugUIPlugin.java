/*
 * Provides the plugin's single instance, set in the constructor and read back through the static
 * getters by every helper for logging, error dialogs, workbench access and image registries. start
 * builds the image registry and starts a breakpoint event handler, and stop releases both before
 * the framework shuts the bundle down. addLineBreakpoint takes a COBOL file and line and finds the
 * generated Java compilation units for them. For each unit it maps the COBOL line to a Java line,
 * checks that the line can hold a breakpoint, finds the enclosing Java type and creates a Java
 * line breakpoint. It then creates a COBOL line breakpoint for the Java one, or links the Java one
 * to a COBOL breakpoint it was given.
 */
package com.welbenex.ecd.internal.debug.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.ui.actions.BreakpointLocationVerifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.osgi.framework.BundleContext;

public class CDIDebugUIPlugin extends AbstractUIPlugin {
  private static final String PGM = "CDIDebugUIPlugin";
  /**
   * Created on first request by getImageDescriptorRegistry and disposed in stop.
   */
  private ImageDescriptorRegistry fImageDescriptorRegistry;
  private static CDIDebugUIPlugin fgPlugin;
  /**
   * Reused if start runs again on the same instance, so only one handler is created per plugin
   * object.
   */
  private CDIBreakpointEventHandler breakpointEventHandler;

  public CDIDebugUIPlugin() {
    if (CobolCore.debugMode) {
      CobolCore.debug(PGM + ".CDIDebugUIPlugin() constructor.");
    }
    // The singleton must be set before anything calls getDefault(). CobolDebugImages reads the
    // bundle through it during its static initialization.
    setDefault(this);
  }

  private static void setDefault(CDIDebugUIPlugin instance) {
    fgPlugin = instance;
  }

  public static CDIDebugUIPlugin getDefault() {
    return fgPlugin;
  }

  /**
   * Falls back to a fixed identifier when no plugin instance exists yet, where getPluginId would
   * dereference a null default.
   */
  public static String getUniqueIdentifier() {
    if (getDefault() == null) {
      return "com.welbenex.ecd.debug.ui"; //$NON-NLS-1$
    }
    return getDefault().getBundle().getSymbolicName();
  }

  public static String getPluginId() {
    return getDefault().getBundle().getSymbolicName();
  }

  public static void log(IStatus status) {
    getDefault().getLog().log(status);
  }
  
  public static void logErrorMessage(String message) {
    log(new Status(IStatus.ERROR, getPluginId(), 150, message, (Throwable)null)); //$NON-NLS-1$
  }

  public static void log(Throwable e) {
    log(new Status(IStatus.ERROR, getPluginId(), 150,
        DebugUIMessages.getString("CDIDebugUIPlugin.Internal_Error_1"), e)); //$NON-NLS-1$
  }

  public static IWorkbenchWindow getActiveWorkbenchWindow() {
    return getDefault().getWorkbench().getActiveWorkbenchWindow();
  }

  public static IWorkbenchPage getActivePage() {
    IWorkbenchWindow window = getActiveWorkbenchWindow();
    if (window != null) {
      return window.getActivePage();
    }
    return null;
  }

  public static Shell getActiveWorkbenchShell() {
    IWorkbenchWindow window = getActiveWorkbenchWindow();
    if (window != null) {
      return window.getShell();
    }
    return null;
  }

  protected ImageRegistry createImageRegistry() {
    if (CobolCore.debugMode) {
      CobolCore.debug(PGM + ".createImageRegistry(): Start.");
    }
    return CobolDebugImages.getImageRegistry();
  }

  /**
   * Builds the registry lazily on first use, so stop only disposes it if some caller asked for it.
   */
  public static ImageDescriptorRegistry getImageDescriptorRegistry() {
    if (getDefault().fImageDescriptorRegistry == null)
      getDefault().fImageDescriptorRegistry = new ImageDescriptorRegistry();

    return getDefault().fImageDescriptorRegistry;
  }

  public static void logDebugMessage(String text) {
    if (CDIDebugUIPlugin.getDefault().isDebugging()) {
      log(new Status(IStatus.ERROR, getPluginId(), 150,
          "Internal message logged from Elastic COBOL Debug UI: " + text, null)); //$NON-NLS-1$
    }
  }

  /**
   * The status is always logged; the dialog only opens when there is an active workbench shell, so
   * calls with no window open just log.
   */
  public static void errorDialog(String message, IStatus ist) {
    log(ist);
    Shell parent = getActiveWorkbenchShell();
    if (parent != null) {
      String title = DebugUIMessages.getString("CDIDebugUIPlugin.Error_1");
      ErrorDialog.openError(parent, title, message, ist);
    }
  }

  /**
   * Logs the throwable first, then wraps it in a new ERROR status so the dialog can show its
   * details.
   */
  public static void errorDialog(String message, Throwable t) {
    log(t);
    Shell parent = getActiveWorkbenchShell();
    if (parent != null) {
      IStatus ist = new Status(IStatus.ERROR, getUniqueIdentifier(), 150,
          "Error logged from Elastic COBOL Debug UI: ", t);
      String title = DebugUIMessages.getString("CDIDebugUIPlugin.Error_1");
      ErrorDialog.openError(parent, title, message, ist);
    }
  }

  @Override
  protected void initializeDefaultPreferences(IPreferenceStore store) {
    if (CobolCore.debugMode) {
      CobolCore.debug(PGM + ".initializeDefaultPreferences(): Start. store=" + store + ". ");
    }
    CobolDebugPreferencePage.initDefaults(store);
  }

  /**
   * Method start.
   * 
   * @param context BundleContext
   * @see org.osgi.framework.BundleActivator#start(BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    if (CobolCore.debugMode) {
      CobolCore.debug(PGM + ".start(): hello. bundleContext=" + context + ". ");
    }
    super.start(context);
    // The return value is ignored here. Calling a static method of CobolDebugImages initializes
    // that class, which loads the icon URLs and descriptors while the plugin instance is already
    // available.
    createImageRegistry();

    if (breakpointEventHandler == null) {
      breakpointEventHandler = new CDIBreakpointEventHandler();
    }
    breakpointEventHandler.startup();
  }

  /**
   * Method stop.
   * 
   * @param context BundleContext
   * @see org.osgi.framework.BundleActivator#stop(BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    if (CobolCore.debugMode) {
      CobolCore.debug(PGM + ".stop(): hello. ");
    }
    // Resources are released before super.stop so they are gone before the bundle is deactivated.
    if (fImageDescriptorRegistry != null) {
      fImageDescriptorRegistry.dispose();
    }

    if (breakpointEventHandler != null)
      breakpointEventHandler.shutdown();
    super.stop(context);
  }

  public static Display getStandardDisplay() {
    Display display;
    // getCurrent returns null off the UI thread, in which case the default display is used
    // instead.
    display = Display.getCurrent();
    if (display == null)
      display = Display.getDefault();
    return display;
  }

/**
 * Passing null makes the three-argument form create a new COBOL breakpoint rather than update an
 * existing one.
 */
public boolean addLineBreakpoint(IResource cobolSourceFile, int cobolSourceLineNumber) throws DebugException, CoreException, BadLocationException {
	return addLineBreakpoint(cobolSourceFile, cobolSourceLineNumber, null);
}

public static void logMessage(String message) {
    log(new Status(IStatus.INFO, getPluginId(), 150, message, (Throwable) null)); //$NON-NLS-1$
}

/**
 * Creates a new Java line breakpoint, with corresponding marker, in the generated Java source for the given
 * COBOL resource at the given line, and links it to a COBOL line breakpoint.
 * 
 * @param cobolSourceFile COBOL resource on which to set a breakpoint
 * @param cobolSourceLineNumber COBOL line on which to set the breakpoint
 * @param cliBreakpoint existing COBOL breakpoint to update, or null to create a new one
 * @return true if a Java line breakpoint was created
 * @exception CoreException if unable to create the breakpoint
 * @exception BadLocationException if unable to retrieve the associated line number for the breakpoint
 * @exception DebugException if unable to create the breakpoint
 */
public boolean addLineBreakpoint(IResource cobolSourceFile, int cobolSourceLineNumber, ICobolLineBreakpoint cliBreakpoint) throws DebugException, CoreException, BadLocationException {
  boolean done = false;
  logMessage("1-Line:" + cobolSourceLineNumber + "  Res:" + cobolSourceFile.getFullPath().toOSString());
  // A null result means no generated Java exists for this COBOL resource, so no breakpoint is made
  // and false is returned.
  ICompilationUnit cus[] = CobolCore.getJavaElements(cobolSourceFile, false);
  if (cus == null) {
    return done;
  }
  IDocumentProvider provider = JavaUI.getDocumentProvider();
  IEditorInput input = null;
  int numberUnits = cus.length;
  
  // Every generated unit is tried in turn. done becomes true if any one of them gets a Java
  // breakpoint.
  for (int i = 0; i < numberUnits; i++) {
    try {
      ICompilationUnit cunit = cus[i]; // Gets the generated Java CU, not the COBOL
      logMessage("2-CompUnit:" + cunit.getElementName());
      // A null mapping means this unit has no code for the COBOL line, so the unit is skipped.
      int[] mappedLine = CDIDebugModel.getMappedLine(cobolSourceFile, cunit, cobolSourceLineNumber);
      if (mappedLine == null) {
        continue;
      }
      logMessage("3-mappedLine:"+Arrays.toString(mappedLine));

			int javaSourceLineNumber = (mappedLine[3] + ((cobolSourceLineNumber - mappedLine[1]) * mappedLine[4]));
			logMessage("4-javaLineNumber:"+javaSourceLineNumber);
			
			IFile propFile = (IFile)cunit.getUnderlyingResource();
      input = new FileEditorInput(propFile);
      // Each connect is matched by the disconnect in the finally block, including when the loop
      // continues early.
      provider.connect(input);
      IDocument document = provider.getDocument(input);
      if (document == null) {
        continue;
      }
      logMessage("5-document:"+document.toString());
      // Java model calls are zero-based - convert lineNumber to real java line by subtracting 1.
      int actualJavaLine = BreakpointLocationVerifier.getValidBreakpointLocation(document, javaSourceLineNumber - 1);
      logMessage("6-Verified javaLineNumber:"+actualJavaLine);
      // A result of zero or less means no valid location was found, so this unit gets no
      // breakpoint.
      if (actualJavaLine > 0) {
        // The type to add the breakpoint, corresponding to a java source file, or a class file.
        IType bpType = null;
        // actualJavaLine is used as a one-based line for the breakpoint, while getLineInformation
        // is zero-based, hence the subtraction.
        IRegion region = document.getLineInformation(actualJavaLine - 1);
        IClassFile classFile = input.getAdapter(IClassFile.class);
        if (classFile != null) {
          bpType = classFile.getType();
        } else if (input instanceof IFileEditorInput) {
          // Reconciling brings the unit's element structure up to date with the document before
          // the element at the offset is looked up. NO_AST avoids building a syntax tree.
          synchronized (cunit) {
            cunit.reconcile(ICompilationUnit.NO_AST, false, null, null);
          }
          // A type found at the offset is used directly and a member gives its declaring type. Any
          // other element leaves bpType null, and no breakpoint is set for this unit.
          IJavaElement element = cunit.getElementAt(region.getOffset());
          if (element instanceof IType) {
            bpType = (IType)element;
          } else if (element != null && element instanceof IMember) {
            bpType = ((IMember)element).getDeclaringType();
          }
        }
        if (bpType != null) {
          // A null result means no Java breakpoint exists yet on this type and line. An existing
          // one is left alone and does not count toward done.
          if (JDIDebugModel.lineBreakpointExists(bpType.getFullyQualifiedName(), actualJavaLine) == null) {
            logMessage("7-type:"+bpType.getElementName()+"::"+bpType.getFullyQualifiedName());
            Map<String, Object> lineAttributes = new HashMap<String, Object>(10);
            JavaCore.addJavaElementMarkerAttributes(lineAttributes, bpType);
            // Stores the type's handle so the breakpoint can be traced back to its Java element.
            lineAttributes.put("org.eclipse.jdt.debug.ui.JAVA_ELEMENT_HANDLE_ID", bpType.getHandleIdentifier());
            IResource resource = getBreakpointResource(bpType);
            // create the marker
            IJavaLineBreakpoint javaLineBreakpoint = JDIDebugModel.createLineBreakpoint(resource, bpType.getFullyQualifiedName(),
                actualJavaLine, -1, -1, 0, true, lineAttributes);
            logMessage("8-javaLineBreakpoint set at:"+javaLineBreakpoint.getLineNumber());
  					// After the first unit creates a COBOL breakpoint, cliBreakpoint is no longer
  					// null. Any later unit therefore re-points that same COBOL breakpoint at its
  					// new Java breakpoint instead of creating another.
  					if (cliBreakpoint==null) {
	            cliBreakpoint = CDIDebugModel.createLineBreakpoint(cobolSourceFile,javaLineBreakpoint);
							logMessage("9a-new cobolineBreakpoint:");
  					} else {
							logMessage("9b-modified cobolineBreakpoint:");
  						cliBreakpoint.setJavaLineBreakpoint(javaLineBreakpoint);
  					}
            done = true;
          }
        }
      }
    } finally {
      // Clearing input keeps a later iteration that fails before reconnecting from disconnecting
      // the same input twice.
      if (input != null) {
        provider.disconnect(input);
        input = null;
      }
    }
  }
  return done;
}

/**
 * Falls back to the owning project when the member has no resource of its own.
 */
private static IResource getBreakpointResource(IMember member) throws CoreException {
  IResource res = member.getUnderlyingResource();
  if (res == null) {
    // can be null for a class file contained in a jar
    res = member.getJavaProject().getProject();
  }
  return res;
}

}
