/*
 * Shows a small modal popup at a point in a text viewer and blocks the caller until it closes. For
 * contentType -1 the constructor builds a "Loading...." label. Otherwise it builds a one-column
 * tree whose item reads "Open Copybook" for 0 or "Open Declaration" for 1, with a second work-set
 * row when declarationMode is not 1 and a work set is saved in the preferences. getMenuSelection
 * opens the shell and runs the event loop, and closeShell ends it when the mouse leaves textRect,
 * on Escape, on releasing Ctrl, on a mouse-down in the popup or the text widget, or after three
 * seconds for the loading label. Afterwards getMenuSelection reports whether a click closed the
 * popup, and getWorkSet reports the work set if its row was chosen.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class CobolCtrlMenu{
	final Shell CtrlMenu = new Shell(Display.getDefault(),SWT.PRIMARY_MODAL);
	 Tree varTree;
	 ITextViewer txtViewer;
	 MouseMoveListener mouseMoveList;
	 MouseListener mouseList;
     boolean mouseclicked = false;
     Cursor cursor;
     /**
      * Static, so it is shared by all popups: each constructor overwrites it, and closeShell and
      * getMenuSelection read it.
      */
     static boolean isLoad;
     /**
      * Saved work set as read from the preferences, returned by getWorkSet only when returnWorkSet
      * is set.
      */
     String workset="";
     boolean returnWorkSet = false;
     
	 public CobolCtrlMenu(ITextViewer viewer, String info, final Rectangle textRect, Point pt, int contentType, int declarationMode){
		  final int lightGray = 29, white = 1;
		 
		  // -1 selects the loading variant, and every other content type builds the tree.
		  isLoad = (contentType == -1 ? true : false );
		  final int GC = isLoad == true ? lightGray:white;
		  txtViewer = viewer;
		  Display disp = Display.getDefault();
		  // pt is in text-widget coordinates and is mapped to display coordinates to place the
		  // shell.
		  Point location = disp.map(viewer.getTextWidget(), null, pt);
		  int height=23;
		  int width=150;
		  CtrlMenu.setSize(width,height);
		  Color backcol = disp.getSystemColor(GC);
		  CtrlMenu.setBackground(backcol);
		  CtrlMenu.setLocation(location);
		  cursor = new Cursor(disp,SWT.CURSOR_HAND);
		  CtrlMenu.setCursor(cursor);
		  mouseMoveList = new MouseMoveListener(){
			  public void mouseMove(MouseEvent e)
			 {
				 // This listener sits on the text widget, so textRect is compared with that
				 // widget's coordinates, and leaving it closes the popup.
				 if(!textRect.contains(e.x, e.y))
					 closeShell();
			 }
		  };
		  mouseList = new MouseListener(){
			  public void mouseDoubleClick(MouseEvent e)
			  {
				 
			  }
			  public void mouseDown(MouseEvent e)
			  {
				  // returnWorkSet is set when the tree's selected row at the moment of the
				  // mouse-down is the work-set row.
				  if (varTree != null && varTree.getSelection().length > 0 && varTree.getSelection()[0].getText().startsWith("WorkSet=>"))
				  {
					  returnWorkSet=true;  
				  }
				  // Any mouse-down, including one on the editor text outside the popup, counts as
				  // a click and closes the popup.
				  mouseclicked=true;
				  closeShell();
			  }
			  public void mouseUp(MouseEvent e)
			  {
				  
			  }
		  };
		  
		  if(isLoad)
		  {
			  Label label = new Label(CtrlMenu,SWT.NONE);
			  label.setText("Loading....");  
			  label.setLocation(1, 1);
			  label.setSize(width-5, height-3);
			  label.addMouseListener(mouseList);
			  label.setBackground(backcol);  
		  }
		  else
		  {
			  varTree = new Tree(CtrlMenu,SWT.SINGLE |SWT.FULL_SELECTION);
			  varTree.setLocation(1, 1);
			  varTree.setSize(width-5, height-3);
			  TreeColumn col = new TreeColumn(varTree,SWT.LEFT |SWT.SINGLE);
			  col.setWidth(width-10);
			  TreeItem it1 = new TreeItem(varTree, SWT.NONE);
			  if(contentType == 0)
				  it1.setText("Open Copybook");
			  else if(contentType == 1)
			  {
				  if(declarationMode == 1)
				  {
					  it1.setText("Open Declaration");
				  }
				  else
				  {
					  it1.setText("Open Declaration...");
					  IPreferenceStore prefStore = CobolPlugin.getDefault().getPreferenceStore();
						if(prefStore != null)
						{
							workset =  prefStore.getString(CobolSrcSelector.COBOL_DEFN_LOOKUP_WORKSET);
							if(!workset.isEmpty())
							{
								// The value must contain a comma, because the first two
								// comma-separated parts are shown. For example "A,B" gives
								// "WorkSet=>A , B", while a value without a comma makes name[1]
								// throw.
								String [] name = workset.split(",");
								
								TreeItem textItem = new TreeItem(varTree, SWT.NONE);
								textItem.setText("WorkSet=>"+name[0] +" , "+name[1]);
								// The shell and tree grow from 150x23 so that the second, longer
								// row fits.
								CtrlMenu.setSize(300, 50);
								varTree.setSize(295, 45);
								col.setWidth(290);
							}
						}
				  }
			  }
			  varTree.addMouseListener(mouseList);
		  }
		  // The listeners also go on the editor's text widget so that leaving the word or clicking
		  // in the editor closes the popup, and closeShell removes them again.
		  txtViewer.getTextWidget().addMouseMoveListener(mouseMoveList);
		  txtViewer.getTextWidget().addMouseListener(mouseList);
		 	  
		  CtrlMenu.addListener(SWT.Traverse, new Listener() {
		        public void handleEvent(Event e) {
		          switch (e.detail) {
		          case SWT.TRAVERSE_ESCAPE:
		        	  closeShell();
		            // Cancelling the traversal keeps Escape from being handled further after the
		            // popup has closed.
		            e.detail = SWT.TRAVERSE_NONE;
		            e.doit = false;
		            break;
		          }
		        }
	      });
		  
		  Listener closeShell = new Listener(){
		      public void handleEvent(Event e) {
		          // Releasing the Ctrl key closes the popup, on the shell and, for the tree
		          // variant, on the tree.
		          if (e.keyCode == SWT.CTRL) 
		        	  closeShell();
		        }
		  };
	      CtrlMenu.addListener(SWT.KeyUp, closeShell);
	      if(!isLoad)
	    	  varTree.addListener(SWT.KeyUp, closeShell);

	}

     public String getWorkSet()
     {
    	 if(returnWorkSet)
    	 return workset;	 
    	 return "";
     }
	 public boolean getMenuSelection()
	 {
		 CtrlMenu.open();
		 CtrlMenu.layout();
		 if(isLoad){
			 // The loading label closes itself after Time seconds, that is 3 * 1000L = 3000 ms.
			 final int Time = 3;
		        final Timer timer = new Timer();
		        class CloseTask extends TimerTask {
		            public void run() {
		            	// The TimerTask runs on the timer's thread, so closing goes through
		            	// syncExec on the UI thread, and the disposed check skips it if the popup
		            	// has already closed.
		            	Display.getDefault().syncExec(new Runnable() {
		              	  public void run() {
		              		  if (CtrlMenu != null && !CtrlMenu.isDisposed()) {
		              			closeShell();
		              		  }
		              	  }
		              });
		              // Cancelling ends the timer's thread after its single run.
		              timer.cancel();
		            }
		        }
		        timer.schedule(new CloseTask(), Time * 1000L);
		 }
		
	      // Nested event loop: the caller stays here while events keep being dispatched, until
	      // closeShell disposes the shell.
	      while (!CtrlMenu.isDisposed()) 
	      {
	          if (!Display.getDefault().readAndDispatch()) 
	          {
	        	 Display.getDefault().sleep();
	          }
	      }
		 // True only when a mouse-down closed the popup; closing on mouse exit, Escape, Ctrl or
		 // timeout leaves it false.
		 return mouseclicked;
	 }
	 
	 public void closeShell()
	 {
		 if(!isLoad)
			 varTree.removeMouseListener(mouseList);
		 // Closing disposes the shell, which ends the loop in getMenuSelection.
		 CtrlMenu.close();
		 // The hand cursor was created in the constructor and is released here together with the
		 // text-widget listeners.
		 cursor.dispose();
		 txtViewer.getTextWidget().removeMouseMoveListener(mouseMoveList);
		 txtViewer.getTextWidget().removeMouseListener(mouseList);
	 }

}
