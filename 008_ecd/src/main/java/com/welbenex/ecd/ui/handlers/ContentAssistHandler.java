/*
 * Either prepares the completion program through the editor's completion processor or, for any
 * other command id, posts synthetic key events that amount to Ctrl+Space. isEnabled fetches the
 * processor from the active editor and caches it for execute.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ContentAssistHandler extends AbstractHandler {
	CobolCompletionProcessor completionProcessor;
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (event.getCommand().getId().equals("com.welbenex.ecd.ui.commands.contentAssistSetup")) {
			completionProcessor.setCobolCompletionProgram();
		} else {
			// simulate Ctrl+Space
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			// Ctrl goes down before Space and comes up after it, so the receiver sees a Ctrl+Space
			// chord.
			e.type = SWT.KeyDown;
			e.keyCode = SWT.CTRL;
			Display.getCurrent().post(e);
			e = new org.eclipse.swt.widgets.Event();
			e.type = SWT.KeyDown;
			e.character = ' ';
			Display.getCurrent().post(e);
			// The same event object is reused to release Space.
			e.type = SWT.KeyUp;
			Display.getCurrent().post(e);
			e = new org.eclipse.swt.widgets.Event();
			e.type = SWT.KeyUp;
			e.keyCode = SWT.CTRL;
			Display.getCurrent().post(e);
		}
		return null;
	}
	@Override
	public boolean isEnabled() {
		// A null processor disables the command.
		completionProcessor = ((CobolEditor) 
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()).getCompletionProcessor();
		if (completionProcessor == null) {
			return false;
		}
		return true;
	}

}
