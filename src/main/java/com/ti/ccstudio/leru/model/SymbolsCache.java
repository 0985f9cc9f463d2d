package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.debug.engine.ISymbolSearchResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The target's symbols as the debugger finds them, kept per session and search so that typing a
 * pattern again does not ask the debugger again. Used on the session executor.
 */
class SymbolsCache {
	private static final Map<String, SymbolsCache> caches = new HashMap<String, SymbolsCache>();

	private DsfSession session;
	private final Map<String, List<ISymbolSearchResult>> results = new HashMap<String, List<ISymbolSearchResult>>();

	static synchronized SymbolsCache getInstance(DsfSession session) {
		SymbolsCache cache = caches.get(session.getId());
		if (cache == null) {
			cache = new SymbolsCache();
			caches.put(session.getId(), cache);
		}
		return cache;
	}

	/** Binds the cache to the session it searches; a new session of the same id starts afresh. */
	void addSession(DsfSession s) {
		if (session != s) {
			session = s;
			results.clear();
		}
	}

	/**
	 * Finds the symbols of the given types whose names match the pattern. No caller narrows the
	 * search to a scope yet, so scope is not used.
	 */
	void searchSymbols(final DataRequestMonitor<List<ISymbolSearchResult>> rm, IDMContext ctx,
			String pattern, Object scope, List<ISymbolSearchResult.Type> types) {
		final String key = types + ":" + pattern; //$NON-NLS-1$
		List<ISymbolSearchResult> cached = results.get(key);
		if (cached != null) {
			rm.setData(cached);
			rm.done();
			return;
		}
		DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), session.getId());
		ApplicationService appsvc = tracker.getService(ApplicationService.class);
		tracker.dispose();
		if (appsvc == null) {
			rm.setStatus(new Status(IStatus.ERROR, "com.ti.ccstudio.leru", "No debugger for this session")); //$NON-NLS-1$ //$NON-NLS-2$
			rm.done();
			return;
		}
		appsvc.findSymbols(pattern, types, new DataRequestMonitor<List<ISymbolSearchResult>>(
				ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				results.put(key, getData());
				rm.setData(getData());
				super.handleSuccess();
			}
		});
	}
}
