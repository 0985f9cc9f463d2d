// Stand-in for CDT's DSF viewer data request monitor: completes a viewer update (status on error) when the data arrives.
package org.eclipse.cdt.dsf.ui.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public class ViewerDataRequestMonitor<V> extends DataRequestMonitor<V> {
	private final IViewerUpdate fUpdate;

	public ViewerDataRequestMonitor(Executor executor, IViewerUpdate update) {
		super(executor, null);
		fUpdate = update;
	}

	// A canceled update is just completed.
	@Override
	protected void handleCompleted() {
		if (fUpdate.isCanceled()) {
			fUpdate.done();
			return;
		}
		super.handleCompleted();
	}

	@Override
	protected void handleSuccess() {
		fUpdate.done();
	}

	@Override
	protected void handleErrorOrWarning() {
		fUpdate.setStatus(getStatus());
		fUpdate.done();
	}
}
