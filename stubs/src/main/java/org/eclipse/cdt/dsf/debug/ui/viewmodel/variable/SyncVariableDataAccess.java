// Stand-in for CDT's synchronous variable access: blocking reads and writes of expression values for cell editing.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.variable;

import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;

public class SyncVariableDataAccess {
	private final DsfSession fSession;

	public SyncVariableDataAccess(DsfSession session) {
		fSession = session;
	}

	static IExpressionDMContext getExpressionDMC(Object element) {
		if (element instanceof IDMVMContext)
			return DMContexts.getAncestorOfType(((IDMVMContext) element).getDMContext(), IExpressionDMContext.class);
		return null;
	}

	/** The element's value in the given format, or null when it can't be read. */
	public String readFormattedValue(Object element, String formatId) {
		IExpressionDMContext ctx = getExpressionDMC(element);
		if (ctx == null)
			return null;
		return call(new Query<String>() {
			@Override
			protected void execute(DataRequestMonitor<String> rm) {
				IExpressions svc = fSession.getService(IExpressions.class);
				if (svc == null)
					rm.done();
				else
					svc.getFormattedValue(ctx, formatId, rm);
			}
		});
	}

	/** Writes the value (text in the given format) and waits for the target; false when it failed. */
	public boolean writeVariable(Object element, String value, String formatId) {
		IExpressionDMContext ctx = getExpressionDMC(element);
		if (ctx == null)
			return false;
		Boolean ok = call(new Query<Boolean>() {
			@Override
			protected void execute(DataRequestMonitor<Boolean> rm) {
				IExpressions svc = fSession.getService(IExpressions.class);
				if (svc == null) {
					rm.done();
					return;
				}
				svc.writeValue(ctx, value, formatId, new DataRequestMonitor<Boolean>(fSession.getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						rm.setData(Boolean.TRUE);
						rm.done();
					}
				});
			}
		});
		return Boolean.TRUE.equals(ok);
	}

	private <V> V call(Query<V> query) {
		if (fSession.getExecutor().isInExecutorThread()) {
			// Waiting here would block the very thread the query needs.
			query.run();
			return query.isDone() ? get(query) : null;
		}
		fSession.getExecutor().execute(query);
		return get(query);
	}

	private static <V> V get(Query<V> query) {
		try {
			return query.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			return null;
		}
	}
}
