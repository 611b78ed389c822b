/*
 * Command handler that toggles a bookmark from the vertical ruler of the active COBOL editor.
 * isEnabled picks or creates a MarkerRulerAction for the active editor, caches it per editor and
 * updates it. It also copies the action's text to the menu element recorded by updateElement.
 * execute then runs that action.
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.texteditor.BookmarkRulerAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerRulerAction;

public class CobolBookMarkHandler extends AbstractHandler implements IElementUpdater
{
    UIElement uiElement;
    /**
     * Holds one ruler action per editor, keyed by the editor instance; the map is created on the
     * first isEnabled call.
     */
    HashMap<CobolEditor, MarkerRulerAction> actionMaps;

    MarkerRulerAction markerRulerAction;
    CobolBookMarkRulerAction cobolBookmarkRulerAction;
    
    public CobolBookMarkHandler()
    {
    }
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        // Runs the action chosen by the last isEnabled call, so execute relies on isEnabled having
        // run first.
        markerRulerAction.run();
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void updateElement(UIElement uiElement, Map parameters)
    {
        this.uiElement = uiElement;
    }
    
    @Override
    public boolean isEnabled()
    {
        // The active editor is cast to CobolEditor.
        CobolEditor editor = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

        if(cobolBookmarkRulerAction == null)
        {
            cobolBookmarkRulerAction = new CobolBookMarkRulerAction();
            actionMaps = new HashMap<CobolEditor, MarkerRulerAction>();
        }
        
        if(actionMaps.containsKey(editor))
            markerRulerAction = actionMaps.get(editor);
        else
        {
            IVerticalRulerInfo info = editor.getAdapter(IVerticalRulerInfo.class);
            markerRulerAction = (MarkerRulerAction) cobolBookmarkRulerAction.createAction(editor, info);
            actionMaps.put(editor, markerRulerAction);
        }
        
        // The action's state and label are refreshed first, so the text copied below is current.
        markerRulerAction.update();
        if(uiElement != null)
            uiElement.setText(markerRulerAction.getText());
        // The command is reported as enabled in every case.
        return true;
    }
    /**
     * Subclass whose createAction override lets the enclosing handler call the inherited factory.
     */
    public class CobolBookMarkRulerAction extends BookmarkRulerAction
    {
        protected IAction createAction(ITextEditor editor, IVerticalRulerInfo info) {
            return super.createAction(editor, info);
        }        
    }
}
