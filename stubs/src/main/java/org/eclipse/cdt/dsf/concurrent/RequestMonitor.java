// Stand-in for CDT's DSF request monitor: completion callback run on an executor, chained to a parent monitor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs handleCompleted() on the given executor, or in the calling thread when none is given, and
 * passes status and completion on to the parent.
 */
public class RequestMonitor {
	private final Executor fExecutor;
	private final RequestMonitor fParent;
	private volatile IStatus fStatus = Status.OK_STATUS;
	private volatile boolean fCanceled;
	private final AtomicBoolean fDone = new AtomicBoolean();

	public RequestMonitor(Executor executor, RequestMonitor parent) {
		fExecutor = executor != null ? executor : ImmediateExecutor.getInstance();
		fParent = parent;
	}

	public void setStatus(IStatus status) {
		fStatus = status != null ? status : Status.OK_STATUS;
	}

	public IStatus getStatus() {
		return fStatus;
	}

	// Warnings and errors both go to handleErrorOrWarning.
	public boolean isSuccess() {
		return fStatus.getSeverity() <= IStatus.INFO;
	}

	public void cancel() {
		fCanceled = true;
	}

	public boolean isCanceled() {
		return fCanceled || (fParent != null && fParent.isCanceled());
	}

	public void done() {
		// A second done() only prints a stack trace and returns here, whereas DSF's RequestMonitor
		// throws IllegalStateException.
		if (fDone.getAndSet(true)) {
			new IllegalStateException("RequestMonitor.done() called twice: " + this).printStackTrace();
			return;
		}
		try {
			fExecutor.execute(this::handleCompleted);
		} catch (RejectedExecutionException e) {
			// executor shut down (session ended): complete here so no caller waits forever
			setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", "Executor shut down", e));
			handleCompleted();
		}
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleErrorOrWarning();
		}
	}

	protected void handleSuccess() {
		if (fParent != null) {
			fParent.done();
		}
	}

	protected void handleErrorOrWarning() {
		if (fParent != null) {
			fParent.setStatus(getStatus());
			fParent.done();
		}
	}
}
