// Stand-in for CDT's DSF viewer update: an update made by the view model that reports to a request monitor when done.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.TreePath;

public class VMViewerUpdate implements IViewerUpdate {
	private final IViewerUpdate fClient;
	private final RequestMonitor fRm;
	private volatile IStatus fStatus = Status.OK_STATUS;
	private volatile boolean fCanceled;
	private final AtomicBoolean fDone = new AtomicBoolean();

	// Element, path, input and context are the client update's.
	public VMViewerUpdate(IViewerUpdate client, RequestMonitor rm) {
		fClient = client;
		fRm = rm;
	}

	@Override
	public IPresentationContext getPresentationContext() {
		return fClient.getPresentationContext();
	}

	@Override
	public Object getElement() {
		return fClient.getElement();
	}

	@Override
	public TreePath getElementPath() {
		return fClient.getElementPath();
	}

	@Override
	public Object getViewerInput() {
		return fClient.getViewerInput();
	}

	@Override
	public void setStatus(IStatus status) {
		fStatus = status != null ? status : Status.OK_STATUS;
	}

	@Override
	public IStatus getStatus() {
		return fStatus;
	}

	@Override
	public void cancel() {
		fCanceled = true;
	}

	@Override
	public boolean isCanceled() {
		return fCanceled || fClient.isCanceled();
	}

	// Once only; a non-OK status goes to the monitor (code kept: 10003 = not supported).
	@Override
	public void done() {
		if (fDone.getAndSet(true)) {
			return;
		}
		if (!fStatus.isOK()) {
			fRm.setStatus(fStatus);
		}
		fRm.done();
	}
}
