/*
 * Builds one labelled control per option of the catalogue a subclass supplies, fills each from a
 * launch configuration or from the stored value at the chosen scope, and writes the edited values
 * back. An init call sets the scope before createControl builds the controls and records them by
 * option key; performDefaults and getRunnable then walk that map. Writes go either straight into a
 * launch configuration working copy or through the option catalogue, and the changed flag records
 * whether any effective value moved.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.core.ResourceOptions.Option;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The controls of an option catalogue (getResourceOptions) for one resource, its project, or the workspace. A value
 * equal to the one the resource would inherit is stored as "inherit"; Defaults shows the inherited values.
 */
public abstract class ResourceProperties {

   private final IStatusChangeListener listener;
   private final boolean isWorkspace;
   /**
    * Keyed by option key in catalogue order; only createControl fills it, so performDefaults and
    * getRunnable do nothing before createControl runs.
    */
   private final Map<String, Control> controls = new LinkedHashMap<>();
   private IProject project;
   private IResource resource;
   /**
    * Set only by the runnable from getRunnable and cleared only through setChanged.
    */
   private boolean changed;
   /**
    * When set, createControl reads values from it, and getRunnable writes to it if it is a working
    * copy.
    */
   private org.eclipse.debug.core.ILaunchConfiguration config;

   public ResourceProperties(IStatusChangeListener listener, boolean isWorkspace) {
      this.listener = listener;
      this.isWorkspace = isWorkspace;
   }

   protected abstract ResourceOptions getResourceOptions();

   protected abstract String getPageId();

   public void init(IProject project, IResource resource, boolean force) {
      this.project = project;
      this.resource = resource;
   }

   // the values of a launch configuration: its own attributes over the project's values
   public void init(org.eclipse.debug.core.ILaunchConfiguration config, boolean force) {
      this.config = config;
      // A missing attribute or a CoreException leaves the name empty, which gives a null project
      // rather than a lookup of a project named "".
      String name = "";
      try {
         name = config.getAttribute(org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
      } catch (CoreException e) {
         com.welbenex.ecd.core.CobolCore.log(e);
      }
      init(name.isEmpty() ? null : org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject(name), null, force);
   }

   // sets the launch configuration's values to the project's
   public void copySettings(IProject project, org.eclipse.debug.core.ILaunchConfigurationWorkingCopy copy) {
      // Copies every option, including ones that match their inherited value, because each
      // attribute holds the value resolved for the project.
      for (Option option : getResourceOptions().getOptions())
         copy.setAttribute(getResourceOptions().getAttributeName(option.key), getResourceOptions().getValue(project, option.key));
   }

   // the resource the values are stored on: null for the workspace
   private IResource target() {
      return isWorkspace ? null : resource != null ? resource : project;
   }

   // the workspace inherits the option's default, a project the workspace's value, a file its project's
   private String inherited(String key) {
      IResource t = target();
      if (t == null) return getResourceOptions().getOption(key).defaultValue;
      // A project falls back to the workspace through a null parent; any other resource falls back
      // to its project.
      IResource parent = t.getType() == IResource.PROJECT ? null : t.getProject();
      return getResourceOptions().getValue(parent, key);
   }

   public Control createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout(2, false));
      composite.setData("pageId", getPageId());
      for (Option option : getResourceOptions().getOptions()) {
         String value = config != null ? getResourceOptions().getValue(config, project, option.key)
               : getResourceOptions().getValue(target(), option.key);
         Control control;
         // Compared by reference with the BOOLEAN marker, so only options whose choices are that
         // exact array become check boxes.
         if (option.choices == ResourceOptions.BOOLEAN) {
            Button check = new Button(composite, SWT.CHECK);
            check.setText(option.label);
            check.setSelection(Boolean.parseBoolean(value));
            // The check box spans both grid columns because it carries its own text and has no
            // separate label.
            check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            control = check;
         } else {
            new Label(composite, SWT.LEFT).setText(option.label + ":");
            if (option.choices != null) {
               Combo combo = new Combo(composite, SWT.READ_ONLY);
               combo.setItems(option.choices);
               // A value not among the choices gives index -1, clamped to 0, so the first choice
               // is shown.
               combo.select(Math.max(0, Arrays.asList(option.choices).indexOf(value)));
               control = combo;
            } else {
               Text text = new Text(composite, SWT.BORDER);
               text.setText(value);
               control = text;
            }
            control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         }
         controls.put(option.key, control);
      }
      return composite;
   }

   private static String valueOf(Control c) {
      if (c instanceof Button) return String.valueOf(((Button) c).getSelection());
      if (c instanceof Combo) return ((Combo) c).getText();
      // Any control that is neither a button nor a combo is taken to be a Text; its value is
      // trimmed, so surrounding spaces do not count as a change.
      return ((Text) c).getText().trim();
   }

   private static void show(Control c, String value) {
      if (c instanceof Button) ((Button) c).setSelection(Boolean.parseBoolean(value));
      else if (c instanceof Combo) ((Combo) c).setText(value);
      else ((Text) c).setText(value);
   }

   public void performDefaults() {
      // Only updates the controls; nothing is stored until the runnable from getRunnable runs.
      controls.forEach((key, c) -> show(c, inherited(key)));
   }

   // stores the values shown now; isChanged tells afterwards whether any value that applies changed
   public IRunnableWithProgress getRunnable() {
      final Map<String, String> shown = new LinkedHashMap<>();
      // The values are read now, when getRunnable is called, so the returned runnable never reads
      // the widgets.
      controls.forEach((key, c) -> shown.put(key, valueOf(c)));
      final IResource t = target();
      if (config instanceof org.eclipse.debug.core.ILaunchConfigurationWorkingCopy) {
         final org.eclipse.debug.core.ILaunchConfigurationWorkingCopy copy = (org.eclipse.debug.core.ILaunchConfigurationWorkingCopy) config;
         // The working copy gets every shown value as is, with no inherit check, and the changed
         // flag is left alone.
         return monitor -> shown.forEach((key, value) -> copy.setAttribute(getResourceOptions().getAttributeName(key), value));
      }
      return monitor -> {
         try {
            for (Map.Entry<String, String> e : shown.entrySet()) {
               // The comparison with the current effective value must come before setValue, which
               // would otherwise make the two equal.
               if (!e.getValue().equals(getResourceOptions().getValue(t, e.getKey()))) changed = true;
               // Example: with a workspace value of "A", a project showing "A" stores null and
               // keeps following the workspace, while "B" is stored as "B".
               getResourceOptions().setValue(t, e.getKey(), e.getValue().equals(inherited(e.getKey())) ? null : e.getValue());
            }
         } catch (CoreException e) {
            // IRunnableWithProgress lets run throw InvocationTargetException, so the CoreException
            // is wrapped, and the options after the failing one are not written.
            throw new java.lang.reflect.InvocationTargetException(e);
         }
      };
   }

   public boolean isChanged() {
      return changed;
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }
}
