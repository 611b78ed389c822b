/*
 * Adds an Open Declaration entry to a COBOL editor menu each time the menu is filled. Nothing is
 * added when a CobolTextHover fails smart detection of the position, or when the copybook handler
 * flags a copybook. Otherwise it adds either a plain item or a cascade that also offers lookup in
 * the workset saved in the plugin preferences.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolSrcSelector;
import com.welbenex.ecd.ui.text.CobolTextHover;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

public class OpenDeclarationDynamicMenu extends ContributionItem {
	/**
	 * Holds the result of smart detection from the most recent fill.
	 */
	boolean validPos = true;
   public OpenDeclarationDynamicMenu() {
   }

   public OpenDeclarationDynamicMenu(String id) {
      super(id);
   }

   @Override
   public void fill(Menu menu, int index) {
	   final CobolTextHover cobolTextHoverObj = new CobolTextHover();
	   // A false result adds nothing at this index, so the menu shows no Open Declaration entry.
	   validPos = cobolTextHoverObj.doSmartDetect(null, 0, true);
	   if(!validPos)
		   return;
       //check and update if in copymember
       ICommandService commands =
    	       PlatformUI.getWorkbench().getService(ICommandService.class);
    	   Command command = commands.getCommand("com.welbenex.ecd.ui.commands.openCopyBook");
    	   IHandler handler = command.getHandler();
    	   // The return value is discarded, and the call is made before
    	   // openCopyBookHandler.isCopyBook is read. A true flag also leaves the menu without an
    	   // entry.
    	   handler.isEnabled();
    	   if(openCopyBookHandler.isCopyBook)
    		   return;
    	   
      // Only the value 1 gives the single item without an ellipsis; any other value goes to the
      // preference-driven branch.
      if(cobolTextHoverObj.getdeclareProgsSrch() == 1){
    	  MenuItem menuItemOpenDeclaration = new MenuItem(menu, SWT.NONE, index);
    	  menuItemOpenDeclaration.setText("Open Declaration");
    	  menuItemOpenDeclaration.addSelectionListener(new SelectionAdapter() {
    	       public void widgetSelected(SelectionEvent event) {
    	    	  cobolTextHoverObj.openDeclaration("");
    	       }
    	  });
      }else{
          // Starting empty means a missing preference store behaves like an empty preference:
          // menuLabel stays null and the item with an ellipsis is shown.
          String worksetValue = "";
          String menuLabel = null;
    	  IPreferenceStore preferenceStore = CobolPlugin.getDefault().getPreferenceStore();
          if (preferenceStore != null) {
        	  worksetValue = preferenceStore.getString(CobolSrcSelector.COBOL_DEFN_LOOKUP_WORKSET);
        	  if(!worksetValue.isEmpty()){
        		  // The first two comma-separated parts form the label, e.g. a stored "A,B" gives
        		  // "WorkSet=>A , B"; the whole stored string is what gets passed to
        		  // openDeclaration.
        		  String[] worksetPathArr = worksetValue.split(",");
        		  menuLabel = "WorkSet=>"+worksetPathArr[0]+" , "+worksetPathArr[1];
        	  
        	  }
          }   
          // The anonymous listener below can only capture a final local.
          final String workSetStr = worksetValue;
    	  if(menuLabel == null){
    		  MenuItem menuItemOpenDeclaration = new MenuItem(menu, SWT.NONE, index);
    		  menuItemOpenDeclaration.setText("Open Declaration...");
    		  menuItemOpenDeclaration.addSelectionListener(new SelectionAdapter() {
    		       public void widgetSelected(SelectionEvent event) {
    		    	  cobolTextHoverObj.openDeclaration("");
    		       }
    		  });
    	  }
    	  else{
	    	  MenuItem menuExample = new MenuItem(menu, SWT.CASCADE, index);
	    	  menuExample.setText("Open Declaration");
	    	  Menu submenu = new Menu(menu);
	    	  menuExample.setMenu(submenu);
	    	  MenuItem item1 = new MenuItem(submenu, SWT.NONE);
	    	  item1.setText("Select source...");
	          item1.addSelectionListener(new SelectionAdapter() {
	    	       public void widgetSelected(SelectionEvent event) {
	    	    	   cobolTextHoverObj.openDeclaration("");
	    	       }
	    		});
	
	          MenuItem item2 = new MenuItem(submenu, SWT.NONE);
	          item2.setText(menuLabel);
	          item2.addSelectionListener(new SelectionAdapter() {
	    	           public void widgetSelected(SelectionEvent event) {
	    	    	           cobolTextHoverObj.openDeclaration(workSetStr);
	    	           }
	    	   });
    	  }
      }
   }
}
