/*
 * Keeps the OSGi bundle context in a static field while the bundle is active, so code in this
 * package can reach it through getContext.
 */
package com.welbenex.headless.utils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HeadlessUtilsActivator implements BundleActivator {

	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext ctx) throws Exception {
		HeadlessUtilsActivator.context = ctx;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext ctx) throws Exception {
		// Cleared on stop, so getContext returns null both before start and after stop.
		HeadlessUtilsActivator.context = null;
	}

}
