// Stand-in for CDT's DSF services tracker: finds the services registered in one session.
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

public class DsfServicesTracker {
	private final String fSessionId;
	private volatile boolean fDisposed;

	public DsfServicesTracker(BundleContext context, String sessionId) {
		fSessionId = sessionId;
	}

	public <V> V getService(Class<V> type) {
		DsfSession session = fDisposed ? null : DsfSession.getSession(fSessionId);
		return session != null ? session.getService(type) : null;
	}

	public void dispose() {
		fDisposed = true;
	}
}
