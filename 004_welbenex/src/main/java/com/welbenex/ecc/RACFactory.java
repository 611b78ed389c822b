package com.welbenex.ecc;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/** Loads the RAC module named by the setting rac.class, from the class path rac.classpath if given. */
public class RACFactory
{
	/** The module, or null when it cannot be loaded. */
	public static IRAC getRAC(String className, String classpath)
	{
		if (className == null)
		{
			return null;
		}
		try
		{
			ClassLoader loader = RACFactory.class.getClassLoader();
			if (classpath != null && classpath.length() > 0)
			{
				List<URL> urls = new ArrayList<URL>();
				for (String entry : classpath.split(File.pathSeparator))
				{
					urls.add(new File(entry).toURI().toURL());
				}
				// Parent-first delegation: a class this class's own loader can see is taken from
				// there, not from rac.classpath.
				loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
			}
			return (IRAC)Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
		}
		catch (Exception | LinkageError e)
		{
			// A missing class, a link error, a failing constructor or a class that is not an IRAC
			// all end here.
			return null;
		}
	}
}
