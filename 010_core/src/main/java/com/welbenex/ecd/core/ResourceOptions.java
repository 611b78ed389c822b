package com.welbenex.ecd.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * A catalogue of options that a resource (a file or its project) or the workspace can set. A value is looked up on
 * the resource, then its project, then the workspace, then the option's default. Resource values are persistent
 * properties (qualifier com.welbenex.ecd.core, name "kind.key"); workspace values are instance preferences.
 */
public abstract class ResourceOptions {

   /**
    * A check-box option stores one of these two strings.
    */
   public static final String[] BOOLEAN = { "true", "false" };

   // one option: a key, its label, the values it may take (null for free text, BOOLEAN for a check box) and its default
   public static class Option {
      public final String key;
      public final String label;
      public final String[] choices;
      public final String defaultValue;

      public Option(String key, String label, String[] choices, String defaultValue) {
         this.key = key;
         this.label = label;
         this.choices = choices;
         this.defaultValue = defaultValue;
      }
   }

   public abstract Option[] getOptions();

   // the name of this catalogue, the first part of each stored name ("compiler", "execution")
   protected abstract String getKind();

   private QualifiedName name(String key) {
      // Key "dialect" in the "compiler" catalogue is stored as "compiler.dialect". The same string
      // is the workspace preference key.
      return new QualifiedName(CobolCore.PLUGIN_ID, getKind() + "." + key);
   }

   public Option getOption(String key) {
      for (Option o : getOptions()) {
         if (o.key.equals(key)) return o;
      }
      // getValue only reaches this lookup when no resource holds a value. An unknown key therefore
      // throws only when the search falls back to the workspace.
      throw new IllegalArgumentException(key);
   }

   // the value that applies to the resource (null for the workspace value)
   public String getValue(IResource resource, String key) {
      // The search goes from the file straight to its project, skipping any folders in between. A
      // project goes straight to the workspace.
      for (IResource r = resource; r != null; r = (r.getType() == IResource.PROJECT ? null : r.getProject())) {
         String v = getOwnValue(r, key);
         if (v != null) return v;
      }
      return InstanceScope.INSTANCE.getNode(CobolCore.PLUGIN_ID).get(getKind() + "." + key, getOption(key).defaultValue);
   }

   // the launch configuration attribute that holds an option's value for that launch
   public String getAttributeName(String key) {
      return CobolCore.PLUGIN_ID + "." + getKind() + "." + key;
   }

   // the value for a launch: the configuration's own, else the project's
   public String getValue(org.eclipse.debug.core.ILaunchConfiguration config, IResource project, String key) {
      try {
         // When the configuration has no attribute for the key, or reading it fails (the failure
         // is logged), the project's value is used.
         String v = config == null ? null : config.getAttribute(getAttributeName(key), (String) null);
         if (v != null) return v;
      } catch (CoreException e) {
         CobolCore.log(e);
      }
      return getValue(project, key);
   }

   // the value set on this resource itself, or null when it inherits
   public String getOwnValue(IResource resource, String key) {
      try {
         // A closed or missing resource reads as inheriting, not as an error.
         return resource.isAccessible() ? resource.getPersistentProperty(name(key)) : null;
      } catch (CoreException e) {
         CobolCore.log(e);
         return null;
      }
   }

   // sets the value on the resource (the workspace when null); a null value makes it inherit again
   public void setValue(IResource resource, String key, String value) throws CoreException {
      if (resource != null) {
         resource.setPersistentProperty(name(key), value);
         return;
      }
      // Removing the preference brings back the option's default.
      if (value == null) InstanceScope.INSTANCE.getNode(CobolCore.PLUGIN_ID).remove(getKind() + "." + key);
      else InstanceScope.INSTANCE.getNode(CobolCore.PLUGIN_ID).put(getKind() + "." + key, value);
   }
}
