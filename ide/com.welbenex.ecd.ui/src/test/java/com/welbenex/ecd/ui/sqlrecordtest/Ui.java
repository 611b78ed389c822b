/*
 * Starts the shared OSGi workspace with the UI bundle and runs test bodies through it, and builds
 * projects, files and command events for the handlers. It also finds SWT controls in a shell's
 * tree and drives them by calling their listeners directly. A handler that opens a modal window
 * blocks its caller, so when installs a timer whose action runs inside that window's own event
 * loop. For this, when is called before the handler. spin lets a body wait on a condition while
 * events keep being dispatched.
 */
package com.welbenex.ecd.ui.sqlrecordtest;

import com.welbenex.ecd.core.test.OsgiWorkspace;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;

// running a test body in the framework, and driving the windows a command opens from a timer on the UI thread
final class Ui {

   static void start() throws Exception {
      // Copies OsgiWorkspace.CORE rather than adding to it, and adds JDT launching and the UI
      // bundle under test.
      List<String> bundles = new ArrayList<>(OsgiWorkspace.CORE);
      bundles.add("org.eclipse.jdt.launching");
      bundles.add("com.welbenex.ecd.ui");
      OsgiWorkspace.start(bundles.toArray(new String[0]));
   }

   static void run(Class<?> test, String body) throws Throwable {
      // body names a public static method of the test class; it is passed on with the UI bundle's
      // symbolic name.
      OsgiWorkspace.run("com.welbenex.ecd.ui", test, body);
   }

   // a command's event with the selection a menu would give it
   static ExecutionEvent event(Object... selection) {
      EvaluationContext ctx = new EvaluationContext(null, new Object());
      // HandlerUtil.getCurrentSelection reads this variable of the application context, so
      // handlers see the given objects as their selection. With no arguments the selection is
      // empty.
      ctx.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selection));
      return new ExecutionEvent(null, new HashMap<>(), null, ctx);
   }

   static IProject project(String name, String... folders) throws Exception {
      IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
      // An existing project or folder is reused, so repeated calls with the same name are
      // harmless.
      if (!p.exists()) p.create(null);
      p.open(null);
      for (String f : folders) {
         IFolder folder = p.getFolder(f);
         if (!folder.exists()) folder.create(true, true, null);
      }
      return p;
   }

   static IFile write(IProject p, String path, String text) throws Exception {
      IFile f = p.getFile(path);
      // IFile.create fails when the file already exists, so every write needs a new path.
      f.create(new ByteArrayInputStream(text.getBytes()), true, null);
      return f;
   }

   // once a shell that matches opens, runs the action on it (from a timer, as the shell's own loop spins)
   static void when(Predicate<Shell> match, Consumer<Shell> action) {
      Display d = Display.getDefault();
      // timerExec has to be called on the UI thread.
      d.timerExec(100, new Runnable() {
         public void run() {
            // The first visible, undisposed matching shell gets the action, and the timer ends.
            // With no match it re-arms every 100 ms without limit.
            for (Shell s : d.getShells()) {
               if (!s.isDisposed() && s.isVisible() && match.test(s)) {
                  action.accept(s);
                  return;
               }
            }
            d.timerExec(100, this);
         }
      });
   }

   static Predicate<Shell> titled(String title) {
      return s -> title.equals(s.getText());
   }

   static <T extends Control> List<T> controls(Control c, Class<T> type) {
      List<T> found = new ArrayList<>();
      // Pre-order depth-first search that includes the root itself when it has the type.
      if (type.isInstance(c)) found.add(type.cast(c));
      if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) found.addAll(controls(child, type));
      return found;
   }

   static Button button(Control root, String text) {
      // Labels are compared with the mnemonic & removed, so Fi&nish matches Finish; the first
      // match in tree order wins.
      for (Button b : controls(root, Button.class)) if (b.getText().replace("&", "").equals(text)) return b;
      throw new AssertionError("no button " + text);
   }

   static void press(Button b) {
      // Calls the Selection listeners without changing the button, which is why callers set check
      // state with setSelection first.
      b.notifyListeners(SWT.Selection, new Event());
   }

   static void mouseDown(Control c) {
      Event e = new Event();
      // button 1 marks a left click for listeners that check it.
      e.button = 1;
      c.notifyListeners(SWT.MouseDown, e);
   }

   static void spin(BooleanSupplier until) {
      Display d = Display.getDefault();
      long end = System.currentTimeMillis() + 30000;
      while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
         // With nothing to dispatch, a 50 ms no-op timer wakes sleep so the condition is checked
         // again. After 30 s it returns without failing, and callers assert the state themselves.
         if (!d.readAndDispatch()) {
            d.timerExec(50, () -> { });
            d.sleep();
         }
      }
   }

   @SuppressWarnings("unchecked")
   static <T> T field(Object o, String name) throws Exception {
      // Walks up the superclasses and returns the first declared field of that name, whatever its
      // access. The cast to T is unchecked, so a wrong type fails only where the caller uses the
      // value.
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
         } catch (NoSuchFieldException e) {
         }
      }
      throw new NoSuchFieldException(name);
   }
}
