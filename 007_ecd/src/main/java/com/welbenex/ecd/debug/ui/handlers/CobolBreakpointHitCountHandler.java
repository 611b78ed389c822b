/*
 * Lets the user set or clear the hit count of the COBOL breakpoint chosen in the current
 * structured selection. isEnabled finds and stores that breakpoint. Once the framework has
 * supplied a menu element through updateElement, isEnabled also switches the element's icon to
 * show whether a hit count is active. execute then opens an input dialog extended with an enable
 * check box. A confirmed dialog with the box checked stores the typed count, while an unchecked
 * one stores zero, which isEnabled later reads as no hit count.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDebugImages;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Handler to configure Breakpoint hit count.
 * 
 *
 */

public class CobolBreakpointHitCountHandler extends AbstractHandler implements IElementUpdater
{
	/**
	 * Set only by isEnabled; execute assumes it holds the first COBOL breakpoint of the last
	 * evaluated selection.
	 */
	private ICobolBreakpoint breakpt;
	/**
	 * Menu or tool item handed over by updateElement; null until then, so isEnabled skips the icon
	 * update.
	 */
	private UIElement uiElement;

	
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
      String title = LocaleMessages.CobolBreakpointHitCountHandler_HitCountTitle;
      String line = LocaleMessages.CobolBreakpointHitCountHandler_NewHitCount;
      IInputValidator validator = new IInputValidator() 
           { int hitCount = -1;
               public String isValid(String value) {
                   try { hitCount = Integer.valueOf(value.trim());
                   } catch (NumberFormatException nfe) { hitCount = -1; }   
                   if (hitCount < 1) return LocaleMessages.CobolBreakpointHitCountHandler_IntegerNeeded;
                   return null;
               }
           };
       try{
       // The field starts with the current hit count, or with 1 when that count is zero or
       // negative, so the first value shown passes the validator.
       EditHitCountDialog countDialog = new EditHitCountDialog (  CDIDebugUIPlugin.getActiveWorkbenchShell(),
               title, line, String.valueOf(breakpt.getHitCount() > 0 ? breakpt.getHitCount() : 1), validator); 
       countDialog.setBlockOnOpen(true);
       countDialog.open();
       if (countDialog.getReturnCode()==Window.OK)
       {
    	 // The check box decides the outcome: when it is cleared, zero is stored and the hit count
    	 // is switched off, whatever the text field holds.
    	 if(countDialog.getEnabled()) 
    	 {
    		 // The dialog's OK is only accepted for text the validator approved, so this parse
    		 // yields a count of at least 1.
    		 breakpt.setHitCount(Integer.valueOf(countDialog.getValue().trim()));
    	 }
    	 else
    	 {
    		 breakpt.setHitCount(0);
    	 }
       }
       } catch (CoreException e) { CDIDebugUIPlugin.log(e); }
		return null;
	}
	
	public class EditHitCountDialog extends InputDialog
	{
		/**
		 * Mirrors the check box; starts true in createDialogArea and is read by execute after the
		 * dialog has closed and its widgets are disposed.
		 */
		boolean isEnabled;
		public EditHitCountDialog(Shell parentShell,
									String dialogTitle,
									String dialogMessage,
									String initialValue,
									IInputValidator validator)
		{
			super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
		}
       protected Control createDialogArea(Composite parent)
       {
           // create composite
           Composite area = (Composite)super.createDialogArea(parent);

           // create enable check box
           final Button enableButton = new Button(area, SWT.CHECK);
           // The check box spans the dialog width, with a width hint of 300 horizontal dialog
           // units converted to pixels for the current font.
           GridData data = new GridData(GridData.FILL_HORIZONTAL);
           data.widthHint = convertHorizontalDLUsToPixels(300);
           enableButton.setLayoutData(data);
           enableButton.setFont(parent.getFont());
           enableButton.setText(LocaleMessages.CobolBreakpointHitCountHandler_EnableHitCount);
           enableButton.setSelection(true);
           isEnabled = true;
           // Both normal and default selection copy the box state into isEnabled, so the value
           // outlives the widget.
           enableButton.addSelectionListener(new SelectionListener()
        		   { 
        		      public void widgetSelected(SelectionEvent e)
        		      {
                          isEnabled = enableButton.getSelection();
        		      }
        		      public void widgetDefaultSelected(SelectionEvent e)
        		      {
                          isEnabled = enableButton.getSelection();
        		      }
        		    });
           return area;
       }   
       protected boolean getEnabled()
       {
           return isEnabled;
       }
	}

	public boolean isEnabled()
	{
		ISelection selection = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if(selection instanceof IStructuredSelection) 
		{
			for (Object element : ((IStructuredSelection)selection).toArray())
			{
				if(element instanceof ICobolBreakpoint)
				{
					breakpt = (ICobolBreakpoint)element;
	        		try {
	        			if (uiElement != null)
	        			{
	        				// Zero or negative counts show the disabled icon, matching execute's
	        				// use of zero to clear the hit count.
	        				if(breakpt.getHitCount() <= 0)
	        				{
	        					uiElement.setIcon(CobolDebugImages.SET_HITCOUNT_DISABLED);
	        				}
	        				else
	        				{
	        					uiElement.setIcon(CobolDebugImages.SET_HITCOUNT_ENABLED);
	        				}
	        			}
					} catch (CoreException e) { e.printStackTrace(); }
					// Returns true even when reading the hit count fails; the exception is only
					// printed.
					return true;
				}
			}
		}
		return false;
	}

	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters)
	{
		uiElement = element;
		
	}

    
    
}
