// Stand-in for CDT's DSF counting request monitor: completes after a given number of done() calls.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;

public class CountingRequestMonitor extends RequestMonitor {
	private int fDoneCount = -1;
	private int fDoneCalls;

	public CountingRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}

	// The count may come after some of the sub-requests already finished.
	public void setDoneCount(int count) {
		boolean complete;
		synchronized (this) {
			fDoneCount = count;
			complete = fDoneCalls >= count;
		}
		if (complete) {
			super.done();
		}
	}

	@Override
	public void done() {
		boolean complete;
		synchronized (this) {
			fDoneCalls++;
			complete = fDoneCount >= 0 && fDoneCalls >= fDoneCount; // an extra call reaches super.done(), which reports it
		}
		if (complete) {
			super.done();
		}
	}

	// Sub-requests report errors here: keep the most severe.
	@Override
	public synchronized void setStatus(IStatus status) {
		if (status != null && status.getSeverity() > getStatus().getSeverity()) {
			super.setStatus(status);
		}
	}
}
