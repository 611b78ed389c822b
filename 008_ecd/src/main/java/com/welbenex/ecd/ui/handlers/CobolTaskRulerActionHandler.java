/*
 * Runs the platform's task ruler action for the active COBOL editor, keeping one marker ruler
 * action per editor. isEnabled does the setup: it finds or creates the action for the active
 * editor, refreshes it, and copies its label onto the UI element that updateElement last stored.
 * execute then runs whichever action isEnabled picked last, so it depends on isEnabled having run
 * first.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerRulerAction;
import org.eclipse.ui.texteditor.TaskRulerAction;

public class CobolTaskRulerActionHandler extends AbstractHandler implements IElementUpdater{
	MarkerRulerAction markerRulerAction;
	/**
	 * One action per editor, created on the first isEnabled for that editor; entries are never
	 * removed.
	 */
	HashMap<CobolEditor, MarkerRulerAction> actionMaps;
	CobolTaskRulerAction cobolTaskRulerAction;
	UIElement uiElement;
	
	public Object execute(ExecutionEvent event) throws ExecutionException {	
		markerRulerAction.run();
		return null;
	}
	
	public boolean isEnabled(){
		IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// The cast requires the active editor to be a CobolEditor.
		CobolEditor editor = (CobolEditor) part;
		// The factory and the cache are created together, so the cache is non-null whenever the
		// factory is.
		if(cobolTaskRulerAction == null){
			cobolTaskRulerAction = new CobolTaskRulerAction();
			actionMaps = new HashMap<CobolEditor, MarkerRulerAction>();
		}
		if(actionMaps.containsKey(editor))
			markerRulerAction = actionMaps.get(editor);
		else{
			IVerticalRulerInfo rulerInfo = editor.getAdapter(IVerticalRulerInfo.class);
			markerRulerAction = (MarkerRulerAction) cobolTaskRulerAction.createAction(editor, rulerInfo);
			actionMaps.put(editor, markerRulerAction);
		}
		markerRulerAction.update();
		// The label is only set once updateElement has supplied a UI element.
		if(uiElement != null)
			uiElement.setText(markerRulerAction.getText());
		// The result never depends on the action's state.
		return true;
	}
	

	public void updateElement(UIElement element, Map parameters) {
		this.uiElement = element;
		
	}
	
	/**
	 * Overrides createAction only to call super, which lets the enclosing handler reach the
	 * otherwise protected method.
	 */
	public class CobolTaskRulerAction extends TaskRulerAction{
		protected IAction createAction(ITextEditor editor, IVerticalRulerInfo info){
			return super.createAction(editor, info);
		}
	}
}
