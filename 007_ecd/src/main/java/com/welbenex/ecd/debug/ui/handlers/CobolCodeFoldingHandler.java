/*
 * Expands or collapses all folded regions in the active editor, which is cast to CobolEditor,
 * according to the command parameter codeFolding.commandParam.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Handler to collapse and expand folded lines in the current Editor.
 * 
 *
 */

public class CobolCodeFoldingHandler extends AbstractHandler
{

   public Object execute(ExecutionEvent event) throws ExecutionException
   {
	   CobolEditor editorPart = (CobolEditor)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
       String cmdId = event.getParameter("codeFolding.commandParam");
       // Only the exact value ExpandAll expands; any other value collapses everything.
       if(cmdId.equals("ExpandAll"))
       {
    	   editorPart.expandAllCode();
       }
       else
       {
    	   editorPart.collapseAllCode();
       }
       return null;
   }  
}
