/*
 * Builds or refreshes a Swing table for a Variable node. On the first call it creates a panel and
 * reads the node's ROWS, COLUMNS and DATA children into header arrays and a grid of subscripted
 * element variables. It then wraps a CobolTable in a scroll pane, adds it to the context and
 * stores it on the node. Both new and existing tables then go through the node's children, which
 * apply properties and events, set table options or copy table state back into child variables.
 * Any Throwable ends the call silently.
 */
package com.welbenex.ecs.exec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

class SynkronixGuiGrid {


    public static final void grid(Variable node, SynkronixGuiImpl context) {
        
        try {
             boolean newitem = false;
             CobolTable target;

             // A table that already exists is rebuilt only when context.rebuild is set; otherwise
             // the call ends here.
             if (node.getGuiObject() != null && !context.rebuild)
                 return;
    
             if (node.getGuiObject() == null) {

                    newitem = true;
                    Container contentPane;
                    try {
                      // If the reflective creation of javax.swing.JPanel throws, the fallback
                      // class name is tried instead.
                      contentPane =
                       (Container)(Class.forName("javax.swing.JPanel")).newInstance();
                    } catch (Exception cantCreateNewJPanel) {
                      contentPane =
                       (Container)(Class.forName("com.sun.java.swing.JPanel")).newInstance();
                    }

                    contentPane.setLayout(new BorderLayout());

                    Object[][] init = null;
                    String[] cols = null;
                    String[] rows = null;
                    Variable data = null;

                    //populate arrays and objects below from the children
                    Variable parse = node.getChild();
                    Variable lower = null;
                    int counter = 0;
                    String parseHyphen = null;
                    int nrows = 0; //rows
                    int ncols = 0; //columns


                        for (; parse != null; parse = parse.getSibling()) {

                            parseHyphen = parse.getHyphenName();

                            //OPTIONAL
                            //ROWS.ROW.      OCCURS 3 TIMES.
                            //   10 ROW-desc VALUE "Item 1".
                            //   10          VALUE "Item 2".
                            //   10          VALUE "Item 3".
                            if (parseHyphen.equals("ROWS")) {
                                lower = parse.getChild();
                                //figure out how big the array needs to be
                                counter = 0;
                                // In the first pass a child with occurs n other than 1 counts n
                                // slots and any other child counts one, so one OCCURS 3 item plus
                                // two plain items gives 5. The second pass fills the slots in the
                                // same order.
                                for (; lower != null; lower = lower.getSibling()) {
                                    if (lower.occurs() != 1)
                                        counter += lower.occurs();
                                    else
                                        counter++;
                                }
                                rows = new String[counter];
                                lower = parse.getChild();
                                counter = 0;
                                for (; lower != null; lower = lower.getSibling()) {
                                    if (lower.occurs() != 1) {
                                        Variable element = null;
                                        for (int i = 1; i <= lower.occurs(); i++) {
                                            element = lower.subscript(i);
                                            rows[counter++] = element.toDisplayString();
                                            // Each subscripted element is released once its
                                            // display string is taken; only the string is kept.
                                            element.releaseSubscript();
                                        }
                                    } else {
                                        rows[counter++] = lower.toDisplayString();
                                    }
                                }

                            }

                            //COLUMNS.COL.   OCCURS 3 TIMES.

                            if (parseHyphen.equals("COLUMNS")) {
                                lower = parse.getChild();
                                //figure out how big the array needs to be
                                counter = 0;
                                // Same two-pass count and fill as for ROWS, here producing the
                                // column headers.
                                for (; lower != null; lower = lower.getSibling()) {
                                    if (lower.occurs() != 1)
                                        counter += lower.occurs();
                                    else
                                        counter++;
                                }
                                cols = new String[counter];
                                lower = parse.getChild();
                                counter = 0;
                                for (; lower != null; lower = lower.getSibling()) {
                                    if (lower.occurs() != 1) {
                                        Variable element = null;
                                        for (int i = 1; i <= lower.occurs(); i++) {
                                            element = lower.subscript(i);
                                            cols[counter++] = element.toDisplayString();
                                            element.releaseSubscript();
                                        }
                                    } else {
                                        cols[counter++] = lower.toDisplayString();
                                    }
                                }


                            }

                            //OPTIONAL
                            //DATA.
                            //  12 DA OCCURS 3 TIMES.
                            //      15 DD OCCURS 3 TIMES PIC X(10).
                            if (parseHyphen.equals("DATA")) {
                                // data follows first children down to the deepest item. The column
                                // count comes from the nearest level at or above it whose occurs
                                // is not 1, and the row count comes from the next such level above
                                // that. Both searches stop at the DATA node itself.
                                data = parse;

                                //FRAGILE... ASSUMING ONE SINGLE STRUCTURE, NO SIBLINGS, FINDING TOP-MOST (RIGHT MOST)

                                while (data.getChild() != null)
                                    data = data.getChild();

                                //if child still has occurs >1 the # columns is that value
                                //if it's 1, find closest whose occurs >1 and go up and do the same
                                //the walk stops at DATA: one level there gives one row, none one cell

                                Variable datamax = data;

                                //go up level by level find the ones 
                                while (datamax.occurs() == 1 && datamax != parse) {
                                    datamax = datamax.getParent();
                                }
                                
                                // With DATA containing DA OCCURS 3 containing DD OCCURS 4: data is
                                // DD, so ncols is 4. The step up reaches DA, so nrows is 3, giving
                                // a 3 by 4 grid.
                                ncols = datamax.occurs();

                                // Moving to the parent first keeps the column level from being
                                // found again as the row level.
                                if (datamax != parse)
                                    datamax = datamax.getParent();

                                while (datamax.occurs() == 1 && datamax != parse) {
                                    datamax = datamax.getParent();
                                }

                                nrows = datamax.occurs();
                                
                                //create and populate item set
                                init = new Object[nrows][ncols];
                                
                                Variable element = null;
                                
                                //NOTE - THIS IS FOR LINEAR SEQUENTIAL DATA ONLY, NO GAPS
                                for (int r = 1; r <= nrows; r++) {
                                    for (int c = 1; c <= ncols; c++) {
                                        // A single row is addressed with one subscript, and
                                        // otherwise with (row, column). The cells hold the element
                                        // Variables themselves, and unlike the header elements
                                        // they are not released here.
                                        element = nrows > 1 ? data.subscript(r, c) : data.subscript(c);
                                        init[r - 1][c - 1] = element;
                                    }
                                }

                            }
                        }

                        //if row/col arrays don't exist, default them
                        if (cols == null) {
                            // Without a COLUMNS child the headers are numbered "1" to "ncols".
                            cols = new String[ncols];
                            for (int i = 1; i <= ncols; i++)
                                cols[i - 1] = String.valueOf(i);
                        }

                        //size mismatch, completely re-create the defaults
                        if (cols.length < ncols || cols.length > ncols) {
                            // A header count that differs from ncols replaces every header with a
                            // number: 2 headers for 4 columns become "1" to "4".
                            cols = new String[ncols];
                            for (int i = 1; i <= ncols; i++)
                                cols[i - 1] = String.valueOf(i);
                        }
                        // Row labels are renumbered only when ROWS was given and its count differs
                        // from nrows; without ROWS, rows stays null.
                        if (rows != null && (rows.length > nrows || rows.length < nrows)) {
                            rows = new String[nrows];
                            for (int i = 1; i <= nrows; i++)
                                rows[i - 1] = String.valueOf(i);
                        }

                    target = new CobolTable(init,cols,rows);

                    // data here is the deepest item found under DATA, or null when there is no
                    // DATA child.
                    target.setData(data);

            	Component scroller = CobolTable.createScrollPaneForTable(target);

		contentPane.add("Center", scroller);

                context.add(contentPane,context);

                node.setGuiObject(target);

             } else {
                 target = (CobolTable)node.getGuiObject();
             }

             // This and the loop below run for both new and existing tables, so later calls still
             // apply settings and refresh the read-back values.
             target.setUsingData();
             node = node.getChild();
             int temp;
             String hyphen;

             while (true) {
                 // buildComponentProperties returns the child to continue from. When buildEvent
                 // returns anything other than -1, that child is skipped to its sibling without a
                 // name check.
                 node = SynkronixGuiImpl.buildComponentProperties(target, node);
                 temp = SynkronixGuiImpl.buildEvent(node);
                 if (temp != -1)
                     node = node.getSibling();
                 if (temp==-1) {
                     if (node != null) {
                         hyphen = node.getHyphenName();

                         if (hyphen.equals("EVENTTYPE") || hyphen.equals("EVENTARG")) {
                             //ignore...
                         }
                         else if (hyphen.equals("SHOWGRID")) {
                            // SHOWGRID, CELLSELECTIONENABLED and REORDERINGALLOWED set the table
                            // from the child's boolean. The GET and IS names instead move table
                            // state into the child, and any other name goes to
                            // SynkronixGuiImpl.update.
                            target.setShowGrid(node.toBoolean());
                         } else if (hyphen.equals("CELLSELECTIONENABLED")) {
                            target.setCellSelectionEnabled(node.toBoolean());
                         } else if (hyphen.equals("REORDERINGALLOWED")) {
                            target.setReorderingAllowed(node.toBoolean());

                         } else if (hyphen.equals("GETEDITINGCOLUMN")) {
                            node.move(target.getEditingColumn());
                         } else if (hyphen.equals("GETEDITINGROW")) {
                            node.move(target.getEditingRow());
                         } else if (hyphen.equals("GETSELECTEDCOLUMN")) {
                            node.move(target.getSelectedColumn());
                         } else if (hyphen.equals("GETSELECTEDCOLUMNCOUNT")) {
                            node.move(target.getSelectedColumnCount());
                         } else if (hyphen.equals("GETSELECTEDROW")) {
                            node.move(target.getSelectedRow());
                         } else if (hyphen.equals("GETSELECTEDROWCOUNT")) {
                            node.move(target.getSelectedRowCount());
                         } else if (hyphen.equals("ISEDITING")) {
                            node.move(target.isEditing());
                         } else if (hyphen.equals("ISOPAQUE")) {
                            node.move(target.isOpaque());
                         } else SynkronixGuiImpl.update(node,context);

                         node = node.getSibling();
                     }
                     if (node == null) {
                         // Only a table built in this call is made visible once the children run
                         // out.
                         if (newitem) {
                             target.setVisible(true);
                         }
                         return;
                     }
                 }
             }
        } catch (Throwable t) {
             //any failure while building the grid is swallowed
             return;
        }
    }

}
