/*
 * Keeps three string-keyed tables that relate a project's COBOL sources to the copyfiles they use
 * and to their generated target files, with every key and entry being an OS path string from
 * getResourceString. Most accessors load the tables lazily from a Java-serialized file in the
 * project's location the first time they run; if the file is absent they start empty. Mutators
 * replace whole arrays and set a changed flag, and saveTables writes the three tables back in a
 * fixed order only when they are loaded and changed. The copyfile-to-sources and
 * source-to-copyfiles tables are updated by separate calls, and removeFromTables updates both for
 * one file.
 */
package com.welbenex.ecd.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

// relationships between files for a project
public class CobolProjectInfo    {

   /**
    * Stored directly under the project's location directory, not through the workspace API;
    * loadTables refreshes the matching workspace resource afterward.
    */
   private static final String PROJECT_INFO_FILENAME = ".ecobol_project";

   /**
    * Becomes true only after a complete read or when no file exists; after a failed read it stays
    * false, so the next accessor calls loadTables again.
    */
   private boolean tablesLoaded = false;
   /**
    * Set by every mutator and cleared by saveTables; saveTables writes nothing while it is false.
    */
   private boolean changed = false;

   /**
    * Maps a copyfile path to the paths of the sources that include it, in the order they were
    * appended.
    */
   private Hashtable<String, String[]> copyfileToSourcesTable;
   private Hashtable<String, String[]> sourceToCopyfilesTable;
   private Hashtable<String, String[]> sourceToJavafilesTable;

   private IProject project;

   private static void debug(String msg)   {
      if (CobolCore.debugMode)   {
         CobolCore.debug("CobolProjectInfo: " + msg);
      }
   }

   public CobolProjectInfo(IProject project) {
	   if (CobolCore.debugMode) debug("CobolProjectInfo() constructor. Start. ");
      this.project = project;
   }

   /**
    * The read order must match the write order in saveTables; the casts are unchecked, so a file
    * written in another order would put tables in the wrong fields.
    */
   private void readObjectToTables(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      copyfileToSourcesTable = (Hashtable<String, String[]>)in.readObject();
      sourceToCopyfilesTable = (Hashtable<String, String[]>)in.readObject();
      sourceToJavafilesTable = (Hashtable<String, String[]>)in.readObject();
   }

   /**
    * Does nothing when there is no project or the tables are already loaded.
    */
   private void loadTables() {
	   if (CobolCore.debugMode) debug("loadTables(): project=" + project + ". tablesLoaded=" + tablesLoaded +
			   	". copyfileToSourcesTable= " + copyfileToSourcesTable + ".");
      if ((this.project == null) || (tablesLoaded)) return;
      try   {
         IPath path = URIUtil.toPath(this.project.getLocationURI()).append(PROJECT_INFO_FILENAME);
         File file = path.toFile();
         if (CobolCore.debugMode) debug(" loadTables(): path=" + path.toString() + ". file=" + file + ". ");
         // A project that has never been saved gets three empty tables and counts as loaded, so
         // the first save creates the file.
         if (!file.exists())  {
            copyfileToSourcesTable = new Hashtable<String, String[]>();
            sourceToCopyfilesTable = new Hashtable<String, String[]>();
            sourceToJavafilesTable = new Hashtable<String, String[]>();   
            tablesLoaded = true;   
            return;      
         }
         // The stream resolves only Hashtable, String and String[] classes; any other class named
         // in the file raises InvalidClassException, which the outer catch logs, leaving the
         // tables unloaded.
         ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
               throws IOException, ClassNotFoundException
            {
               String name = desc.getName();
               if (!Hashtable.class.getName().equals(name)
                     && !String.class.getName().equals(name)
                     && !String[].class.getName().equals(name)) {
                  throw new InvalidClassException(name, "unexpected class in " + PROJECT_INFO_FILENAME);
               }
               return super.resolveClass(desc);
            }

            // Proxy classes are always rejected with the same exception.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
               throws IOException, ClassNotFoundException
            {
               throw new InvalidClassException("proxy", "unexpected class in " + PROJECT_INFO_FILENAME);
            }
         };
         try   {
            readObjectToTables(in);
            // If the second or third read throws, earlier fields may already hold tables while the
            // flag stays false, so a later call reads everything again.
            tablesLoaded = true;
            try   {
               // Refreshes only that one file (DEPTH_ZERO) so the workspace's view matches the
               // disk; a failed refresh is logged and does not undo the load.
               IFile f = this.project.getWorkspace().getRoot().getFileForLocation(path);
               if (f != null)   {
                  f.refreshLocal(IResource.DEPTH_ZERO, null);   
               }
            } catch (CoreException e)  {
               CobolCore.log(e);
            }
         } finally   {
            // Close errors are ignored because the tables have already been read or the read has
            // already failed.
            try   {
               in.close();  
            } catch (IOException ex)   {
            }
         }
      } catch (Exception e)  {
         CobolCore.log(e);
        }
   }
   
   /**
    * Overwrites the whole file with the three tables in the order readObjectToTables expects;
    * skips the write when nothing is loaded or nothing has changed since the last save.
    */
   public void saveTables()   {  
	   if (CobolCore.debugMode) debug("Called saveTables(): project=" + project + ". tablesLoaded=" + tablesLoaded + ". changed=" + changed + ".");
      if (!tablesLoaded || !changed) return;
      try   {
         IPath path = URIUtil.toPath(this.project.getLocationURI()).append(PROJECT_INFO_FILENAME);
         File file = path.toFile();
         ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
         try   {
            out.writeObject(copyfileToSourcesTable);
            out.writeObject(sourceToCopyfilesTable);
            out.writeObject(sourceToJavafilesTable);
            out.flush();  
         } finally   {
            try  {
               out.close();   
            } catch (IOException ex)   {
            }
         }
      } catch (Exception e)   {
         CobolCore.log(e);
      }
      // Cleared after the attempt even when the write threw and was logged, so a later call writes
      // again only after another change.
      changed = false;
   }

   /**
    * Does not trigger a load; before the tables are loaded it does nothing, so the saved file is
    * left as it is.
    */
   public void clearTables()   {
      if (!tablesLoaded) return;
      copyfileToSourcesTable.clear();
      sourceToCopyfilesTable.clear();
      sourceToJavafilesTable.clear();
      changed = true;
   }

   /**
    * Returns the resource's absolute OS path, which is the key format of all three tables; returns
    * null for a null resource or when resolving the location throws.
    */
   public String getResourceString(IResource resource) {
      if (resource == null) return null;
      try   {
         return URIUtil.toPath(resource.getLocationURI()).toOSString();
      } catch (Exception e)  {
         return null;
      }
   }

   /**
    * Returns null for both a null array and an empty one; an element may be null where its
    * resource could not be resolved.
    */
   public String[] getResourceStrings(IResource[] resource) {
      if (resource == null) return null;
      int len = resource.length;
      if (len == 0) return null;
      String[] result = new String[len];
      for (int i=0; i<len; i++) {
         result[i] = getResourceString(resource[i]);
      }
      return result;
   }

   /**
    * Tries a direct location lookup first, then falls back to a URI search and takes the first
    * match; when nothing matches it returns the workspace root instead of null.
    */
   public IResource getResource(String resourceStr) {
      if (resourceStr == null) return null;
      IFile f = this.project.getWorkspace().getRoot().getFileForLocation(new Path(resourceStr));
      if (f == null) {
         URI uri = new java.io.File(resourceStr).toURI();
         IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri);
         if (files != null && files.length > 0) {
            f = files[0];
         }
         else {
            return ResourcesPlugin.getWorkspace().getRoot();
         }
      }
      return f;
   }

   /**
    * Same null and empty rules as getResourceStrings; any element may be the workspace root from
    * getResource's fallback.
    */
   public IResource[] getResources(String[] resourceStrs) {
      if (resourceStrs == null) return null;
      int len = resourceStrs.length;
      if (len == 0) return null;
      IResource[] result = new IResource[len];
      for (int i=0; i<len; i++) {
         result[i] = getResource(resourceStrs[i]);
      }
      return result;
   }

   /**
    * Always returns a new array and never checks for duplicates; for example, ["a"] with "b" gives
    * ["a","b"], and a null array with "b" gives ["b"].
    */
   private String[] append(String[] arr, String value) {
      if (arr == null) return new String[] { value };
      int len = arr.length;
      String[] result = new String[len+1];
      if (len > 0) {
         System.arraycopy(arr, 0, result, 0, len);
      }
      result[len] = value;
      return result;
   }

   public IResource[] getCopyfileSources(IResource copyfile) {
	   if (CobolCore.debugMode) debug("getCopyfileSources(IResource copyFile): copyFile=" + copyfile);
      return getCopyfileSources(getResourceString(copyfile));
   }
   
   public IResource[] getCopyfileSources(String copyfile) {
	   if (CobolCore.debugMode) debug("getCopyfileSources(String copyFile): copyFile=" + copyfile);
      return getResources(getCopyfileSourcesAsStrings(copyfile));
   }
   
   public String[] getCopyfileSourcesAsStrings(IResource copyfile)   {
	   if (CobolCore.debugMode) debug("getCopyfileSourcesAsStrings(IResource copyFile): ");
      return getCopyfileSourcesAsStrings(getResourceString(copyfile));
   }

   /**
    * Returns the stored array itself, or null when there is no entry or the tables could not be
    * loaded.
    */
   public String[] getCopyfileSourcesAsStrings(String copyfile) {
	   if (CobolCore.debugMode) debug("getCopyfileSourcesAsStrings(String copyFile): copyFile=" + copyfile + 
			   ". tablesLoaded=" + tablesLoaded + ". copyfileToSourcesTable=" + copyfileToSourcesTable + ". ");
      if (!tablesLoaded) loadTables();
      if (copyfileToSourcesTable == null) return null;
      String[] result = copyfileToSourcesTable.get(copyfile);
      if (CobolCore.debugMode) debug("getCopyfileSourcesAsStrings(String copyFile): result=" + CobolCore.arrayToString(result) + ". ");
      return result;
   }
   
   /**
    * Returns the last appended source, for example "y" for ["x","y"], or an empty string when the
    * copyfile has no entry or an empty list.
    */
   public String getCopyFileLastCompileSrc(String copyFile){
	   if (!tablesLoaded) loadTables();
	   String   result = "";
	   String[] listOfStrings = copyfileToSourcesTable.get(copyFile);
	   if ((listOfStrings != null) && (listOfStrings.length > 0)){
		   result =  listOfStrings[listOfStrings.length - 1];
	   }
	   return result;
	   
   }

   /**
    * Appending the same source twice lists it twice; removeCopyfileSource later removes only one
    * of the copies.
    */
   public void addCopyfileSource(String copyfile, String source) {
      if (!tablesLoaded) loadTables();
      setCopyfileSources(copyfile, append(copyfileToSourcesTable.get(copyfile), source));
   }

   public void addCopyfileSource(String copyfile, IResource source) {
      addCopyfileSource(copyfile, getResourceString(source));
   }

   public void addCopyfileSource(IResource copyfile, IResource source) {
      addCopyfileSource(getResourceString(copyfile), getResourceString(source));
   }

   /**
    * A null array removes the entry; Hashtable throws NullPointerException for a null copyfile
    * key, or for a null array element in put.
    */
   public void setCopyfileSources(String copyfile, String[] sources) {
      if (!tablesLoaded) loadTables();
      if (CobolCore.debugMode) debug("Called setCopyfileSources, copyfile=" + copyfile + ". sourceFiles=" + CobolCore.arrayToString(sources));
      if (sources == null) {
         copyfileToSourcesTable.remove(copyfile);
      }
      else {
         copyfileToSourcesTable.put(copyfile, sources);
      }
      changed = true;
   }

   public void setCopyfileSources(String copyfile, IResource[] sources) {
      setCopyfileSources(copyfile, getResourceStrings(sources));
   }

   /**
    * Removes only the first matching entry by building a shorter array; for example, removing "b"
    * from [a,b,c] finds i=1, copies "a", then copies "c" into index 1, giving [a,c].
    */
   public boolean removeCopyfileSource(String copyfile, String source) {
	   if (CobolCore.debugMode) debug("removeCopyfileSource(String copyfile, String sourceFile): copyfile=" + copyfile + ". sourceFile=" + source + ".");
      if (source == null) return false;
      String[] arr = getCopyfileSourcesAsStrings(copyfile);
      if (arr == null) return false;
      int len = arr.length;
      if (len == 0) return false;
      int i = 0;
      for (; i<len; i++) {
         if (source.equals(arr[i])) {
            break;
         }
      }
      if (i == len) return false;
      // Removing the only source deletes the key instead of storing an empty array, so lookups
      // then return null.
      if (len == 1) {
         setCopyfileSources(copyfile, (String[])null);
         return true;
      }
      String[] result = new String[len-1];
      if (i > 0) System.arraycopy(arr, 0, result, 0, i);
      if (i < len-1) System.arraycopy(arr, i+1, result, i, len-i-1);
      setCopyfileSources(copyfile, result);
      return true;
   }

   public boolean removeCopyfileSource(String copyfile, IResource source) {
      boolean result = removeCopyfileSource(copyfile, getResourceString(source));
      if (CobolCore.debugMode) debug("removeCopyfileSource(String copyfile, IResource sourceFile): did removed = " + result);
      return result;
   }

   public boolean removeCopyfileSource(IResource copyfile, IResource source) {
      boolean result =  removeCopyfileSource(getResourceString(copyfile), getResourceString(source));
      if (CobolCore.debugMode) debug("removeCopyfileSource(String copyfile, IResource sourceFile): did removed = " + result);
      return result;
   }

   public String[] getSourceCopyfiles(IResource source) {
      String[] scf = getSourceCopyfiles(getResourceString(source));
      if (CobolCore.debugMode) debug("getSourceCopyfiles(IResource sourceFile): SourceCopyfiles=" + CobolCore.arrayToString(scf) + ".");
      return scf;
   }

   /**
    * Being in the project means having a key in the source-to-targets table, whether or not any
    * copyfile relation is recorded.
    */
   public boolean isSourceInProject(String source) {
      if (!tablesLoaded) loadTables();
      return ((sourceToJavafilesTable == null) ? false : (sourceToJavafilesTable.containsKey(source)));
   }
   
   /**
    * True when both names are equal; otherwise checks whether source is listed under prog's key in
    * the copyfile-to-sources table, returning false when there is no entry.
    */
   public boolean isSourceofProg(String prog, String source) {
	      if (prog.equals(source)) return true;  // is main program
	      if (!tablesLoaded) loadTables();
	      if (copyfileToSourcesTable != null) {
	         String[] arr = copyfileToSourcesTable.get(prog);
	         if (arr == null) return false;
	         for (String element : arr) {
	            if (element.equals(source)) return true;
	         }
	      }   
	      return false;
   }
   
   public String[] getProgramsInProject()  {

      if (!tablesLoaded) loadTables();
      if (sourceToJavafilesTable != null)   {
    	  String[] arv = new String[0];
    	  // The order follows Hashtable iteration and is not sorted.
    	  return sourceToJavafilesTable.keySet().toArray(arv);
      }
      return new String[0];
   }
   
   /**
    * Collects the file names, without directory or extension, of all ".java" targets whose paths
    * do not contain "_Prc_"; for example, a target ending in "/Foo.java" adds "Foo".
    */
   public String[] getCobolClassNames() {
	   
	  ArrayList<String> classNamesList = new ArrayList<String>();
	   
      if (!tablesLoaded) loadTables();
      if ((sourceToJavafilesTable != null) && (sourceToJavafilesTable.size() > 0)) {
         for (String[] arr : sourceToJavafilesTable.values()) {
            if (arr.length == 1) {
               if (arr[0].endsWith(".java") && (!arr[0].contains("_Prc_"))){
                  classNamesList.add(arr[0].substring(arr[0].lastIndexOf(File.separatorChar) + 1, arr[0].lastIndexOf('.')));
               }
            }
            else {
               for (String element : arr) {
                  if (element.endsWith(".java") && (!element.contains("_Prc_"))){
                     classNamesList.add(element.substring(element.lastIndexOf(File.separatorChar) + 1, element.lastIndexOf('.')));
                  }
               }
            }
         }
         return classNamesList.toArray(new String[classNamesList.size()]);
      }
      // Returns null when the table is empty or unavailable, but an empty array when entries exist
      // and none match.
      return null;
   }
   
   public String[] getSourceCopyfiles(String source) {
      if (!tablesLoaded) loadTables();
      if (CobolCore.debugMode) {
      	debug("getSourceCopyfiles(String sourceFile): sourceToCopyfilesTable=" + sourceToCopyfilesTable + 
      			". tablesLoaded=" + tablesLoaded + ". sourceFile=" + source);
      }
      String[] scf = null;
      if (sourceToCopyfilesTable != null) {
         scf = sourceToCopyfilesTable.get(source);
      }
      if (CobolCore.debugMode) {
     	debug("getSourceCopyfiles(String sourceFile): sourceFile=" + source + ". SourceCopyfiles scf=" + 
     			CobolCore.arrayToString(scf) + ". tablesLoaded=" + tablesLoaded);
      }
      return scf;
   }

   /**
    * Like addCopyfileSource but for the opposite table; it does not update the copyfile-to-sources
    * table, which needs its own call.
    */
   public void addSourceCopyfile(String source, String copyfile) {
      if (CobolCore.debugMode) debug(
    	"addSourceCopyfile(String sourceFile, String copyfile): copyfile=" + copyfile + ". sourceFile=" + source + "."); 
      if (!tablesLoaded) loadTables();
      setSourceCopyfiles(source, append(sourceToCopyfilesTable.get(source), copyfile));
   }

   public void addSourceCopyfile(IResource source, String copyfile) {
      addSourceCopyfile(getResourceString(source), copyfile);
   }

   public void addSourceCopyfile(IResource source, IResource copyfile) {
      addSourceCopyfile(getResourceString(source), getResourceString(copyfile));
   }

   /**
    * A null array removes the source's entry; a non-null array replaces the previous one.
    */
   public void setSourceCopyfiles(String source, String[] copyfiles) {
      if (CobolCore.debugMode) debug("setSourceCopyfiles(String sourceFile, String[] copyfiles): sourceFile=" + source + 
    		  ". copyfiles=" + CobolCore.arrayToString(copyfiles));
      if (!tablesLoaded) loadTables();
      if (copyfiles == null) {
         sourceToCopyfilesTable.remove(source);
      }
      else {
         sourceToCopyfilesTable.put(source, copyfiles);
      }
      changed = true;
   }

   public void setSourceCopyfiles(IResource sourceFile, String[] copyfiles) {
      setSourceCopyfiles(getResourceString(sourceFile), copyfiles);
   }

   /**
    * Works like removeCopyfileSource on the source-to-copyfiles table, removing the first match
    * only and deleting the key when the last copyfile goes.
    */
   public boolean removeSourceCopyfile(String source, String copyfile) {
      if (CobolCore.debugMode) debug(
    	"removeSourceCopyfile(String sourceFile, String copyfile): sourceFile=" + source + ". copyfiles=" + copyfile);
      if (copyfile == null) return false;
      String[] arr = getSourceCopyfiles(source);
      if (arr == null) return false;
      int len = arr.length;
      if (len == 0) return false;
      int i = 0;
      for (; i<len; i++) {
         if (copyfile.equals(arr[i])) {
            break;
         }
      }
      if (i == len) return false;
      if (len == 1) {
         setSourceCopyfiles(source, (String[])null);
         return true;
      }
      String[] result = new String[len-1];
      if (i > 0) System.arraycopy(arr, 0, result, 0, i);
      if (i < len-1) System.arraycopy(arr, i+1, result, i, len-i-1);
      setSourceCopyfiles(source, result);
      return true;
   }

   public boolean removeSourceCopyfile(IResource sourceFile, String copyfile) {
      return removeSourceCopyfile(getResourceString(sourceFile), copyfile);
   }

   public boolean removeSourceCopyfile(IResource sourceFile, IResource copyfile) {
      return removeSourceCopyfile(getResourceString(sourceFile), getResourceString(copyfile));
   }

   public String[] getSourceTargets(IResource sourceFile) {
      return getSourceTargets(getResourceString(sourceFile));
   }

   /**
    * Returns null when the source has no targets.
    */
   public String[] getSourceTargets(String source) {
      if (!tablesLoaded) loadTables();
      String[] sjf = sourceToJavafilesTable.get(source);
      if (CobolCore.debugMode) debug("getSourceTargets(String sourceFile): sourceFile=" + source + ". sjf=" + CobolCore.arrayToString(sjf));
      return sjf;
   }

   /**
    * Appends without checking duplicates, using the same rule as the other add methods.
    */
   public void addSourceTarget(String source, String target) {
      if (!tablesLoaded) loadTables();
      setSourceTargets(source, append(sourceToJavafilesTable.get(source), target));
   }

   public void addSourceTarget(IResource source, String target) {
      addSourceTarget(getResourceString(source), target);
   }

   public void setSourceTargets(String source, String[] targets) {
      if (!tablesLoaded) loadTables();
      if (targets == null) {
         sourceToJavafilesTable.remove(source);
      }
      else {
         sourceToJavafilesTable.put(source, targets);
      }
      changed = true;
   }

   public void setSourceTargets(IResource sourceFile, String[] targets) {
      setSourceTargets(getResourceString(sourceFile), targets);
   }

   /**
    * The file's copyfile list must be read before its own row is removed, because it tells which
    * copyfile entries still list the file as a source. Entries keyed by this file as a copyfile
    * are left unchanged.
    */
   public void removeFromTables(IResource file) {
      String[] cpyfiles = getSourceCopyfiles(file);
      if (cpyfiles != null) {
         for (String element : cpyfiles) {
            removeCopyfileSource(element, file);
         }
      }
      sourceToCopyfilesTable.remove(getResourceString(file));
      sourceToJavafilesTable.remove(getResourceString(file));
      changed = true;
   }

   public IResource getCobolFileResource(IResource targetFile) {
      return getCobolFileResource(getResourceString(targetFile));
   }

   /**
    * Reverse lookup by scanning every source's targets; with several matches, the first in
    * Hashtable order wins, and the result may be the workspace root when the source path no longer
    * resolves.
    */
   public IResource getCobolFileResource(String targetFile) {
      if (!tablesLoaded) loadTables();
      for (Enumeration e = sourceToJavafilesTable.keys(); e.hasMoreElements();) {
         String source = (String)e.nextElement();
         String[] targets = getSourceTargets(source);
         if (targets == null) {
            continue;
         }
         for (String element : targets) {
            if (element.equals(targetFile)) {
               return getResource(source);
            }
         }
      }
      // Null means no source in the table lists this exact target path.
      return null;
   }

}
