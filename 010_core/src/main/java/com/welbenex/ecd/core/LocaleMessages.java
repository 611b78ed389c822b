/*
 * Binds each public static String field below to the message of the same key in the bundle when
 * the class is first used, so callers read the fields directly as translated text. There is no
 * other state and no instances.
 */
package com.welbenex.ecd.core;

import org.eclipse.osgi.util.NLS;

// the plug-ins' translatable messages, read from messages[_lang[_region]].properties in this package
public class LocaleMessages extends NLS {

   /**
    * Base name that NLS resolves to messages.properties in this package, with language and region
    * variants preferred when present.
    */
   private static final String BUNDLE_NAME = "com.welbenex.ecd.core.messages";

   /**
    * Each field name must match its key in the properties files exactly, because NLS matches them
    * by name; renaming a field without renaming its key leaves that message unresolved.
    */
   public static String XFD_Processing;
   public static String XFD_OverwriteTitle;
   public static String XFD_Overwrite;
   public static String XFD_ErrorTitle;
   public static String XFD_ParseError;
   public static String Refactor_Processing;
   public static String Refactor_ErrorTitle;
   public static String Refactor_ParseError;
   public static String BMS_Processing;
   public static String BMS_OverwriteTitle;
   public static String BMS_Overwrite;
   public static String BMS_ErrorTitle;
   public static String BMS_ParseError;
   public static String CobolToolBarWizardHandler_New;
   public static String AddToMonitorHandler_AddToMonitorView;
   public static String CobolBreakpointHitCountHandler_HitCountTitle;
   public static String CobolBreakpointHitCountHandler_NewHitCount;
   public static String CobolBreakpointHitCountHandler_IntegerNeeded;
   public static String CobolBreakpointHitCountHandler_EnableHitCount;
   public static String CobolBreakpointSuspendPolicyHandler_BreakpointConfig;
   public static String CobolBreakpointSuspendPolicyHandler_BreakpointExceptions;
   public static String CobolBreakpointSuspendPolicyHandler_SuspendThread;
   public static String CobolBreakpointSuspendPolicyHandler_SuspendVM;
   public static String CobolEditorRulerBreakPointHandler_AddBreakpoint;
   public static String CobolEditorRulerBreakPointHandler_RemoveBreakpoint;
   public static String CobolEditorRulerBreakPointHandler_ErrorAddBreakpoint;
   public static String CobolEditorRulerBreakPointHandler_ErrorRemoveBreakpoint;
   public static String CobolEditorRulerBreakPointToggleHandler_Toggle_Breakpoints;
   public static String CobolEditorRulerBreakPointToggleHandler_Breakpoint_Exceptions;
   public static String CobolEditorRulerBreakPointToggleHandler_Enable_Breakpoint;
   public static String CobolEditorRulerBreakPointToggleHandler_DisableBreakpoint;

   static {
      // Runs once, on first use of the class, so every field is filled before any caller can read
      // it.
      NLS.initializeMessages(BUNDLE_NAME, LocaleMessages.class);
   }

   /**
    * Private so that the class only serves as a holder of static message fields.
    */
   private LocaleMessages() {
   }
}
