// Stand-in for the host debugger's application service: the program's visible threads and its symbols.
package com.ti.ccstudio.debug.service;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.sim.SimTarget;
import com.ti.debug.engine.ISymbolInfo;
import com.ti.debug.engine.ISymbolSearchResult;

public class ApplicationService {
	record SymbolInfo(String getName, String getFileName) implements ISymbolInfo {
	}

	private final SimTarget fTarget;

	public ApplicationService(SimTarget target) {
		fTarget = target;
	}

	public void getVisibleThreads(DataRequestMonitor<ThreadDMContext[]> rm) {
		rm.setData(new ThreadDMContext[] { fTarget.getThread() });
		rm.done();
	}

	/** Symbols whose name matches the pattern ('*' and '?' wildcards, else a substring; case ignored; empty = all). */
	public void findSymbols(String pattern, List<ISymbolSearchResult.Type> types,
			DataRequestMonitor<List<ISymbolSearchResult>> rm) {
		List<ISymbolSearchResult> result = new ArrayList<>();
		if (types == null || types.contains(ISymbolSearchResult.Type.GLOBAL)) {
			for (String[] g : fTarget.findGlobals(pattern)) {
				ISymbolInfo info = new SymbolInfo(g[0], g[1]);
				result.add(() -> info);
			}
		}
		rm.setData(result);
		rm.done();
	}
}
