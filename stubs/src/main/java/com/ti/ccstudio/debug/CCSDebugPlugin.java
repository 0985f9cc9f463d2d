// Stand-in for the host debugger's core plug-in: the stubs bundle's activator, giving out its bundle context.
package com.ti.ccstudio.debug;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class CCSDebugPlugin implements BundleActivator {
	private static volatile BundleContext context;

	public static BundleContext getBundleContext() {
		return context;
	}

	@Override
	public void start(BundleContext ctx) {
		context = ctx;
	}

	@Override
	public void stop(BundleContext ctx) {
		context = null;
	}
}
