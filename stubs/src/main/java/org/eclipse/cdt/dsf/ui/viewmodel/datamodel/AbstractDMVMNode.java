// Stand-in for CDT's DSF data-model VM node: serves DSF data-model contexts as view elements; the work runs on the session executor.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMChildrenCountUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.VMChildrenUpdate;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementCompareRequest;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.TreePath;

public abstract class AbstractDMVMNode extends AbstractVMNode {

	// Equal when of the same class, from the same node and for an equal DM context (new instances match viewer items).
	public static class DMVMContext extends AbstractVMContext implements IDMVMContext {
		private final IDMContext fDmc;

		public DMVMContext(IVMNode node, IDMContext dmc) {
			super(node);
			fDmc = dmc;
		}

		@Override
		public IDMContext getDMContext() {
			return fDmc;
		}

		// Then the DM context's own adapters.
		@Override
		public <T> T getAdapter(Class<T> adapter) {
			T a = super.getAdapter(adapter);
			if (a == null && fDmc != null) {
				a = adapter.isInstance(fDmc) ? adapter.cast(fDmc) : fDmc.getAdapter(adapter);
			}
			return a;
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass() && ((DMVMContext) obj).fNode == fNode
					&& Objects.equals(((DMVMContext) obj).fDmc, fDmc);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(fDmc) + 31 * getClass().hashCode();
		}

		@Override
		public String toString() {
			return String.valueOf(fDmc);
		}
	}

	private final DsfSession fSession;
	private DsfServicesTracker fServicesTracker;

	protected AbstractDMVMNode(AbstractDMVMProvider provider, DsfSession session) {
		super(provider);
		fSession = session;
	}

	public DsfSession getSession() {
		return fSession;
	}

	protected synchronized DsfServicesTracker getServicesTracker() {
		if (fServicesTracker == null) {
			fServicesTracker = new DsfServicesTracker(null, fSession.getId());
		}
		return fServicesTracker;
	}

	protected AbstractDMVMProvider getDMVMProvider() {
		return (AbstractDMVMProvider) getVMProvider();
	}

	@Override
	public void dispose() {
		synchronized (this) {
			if (fServicesTracker != null) {
				fServicesTracker.dispose();
			}
		}
		super.dispose();
	}

	protected IDMVMContext createVMContext(IDMContext dmc) {
		return new DMVMContext(this, dmc);
	}

	// dmcs[i] is child number firstIndex + i of the parent; only those inside the update's range are set.
	protected void fillUpdateWithVMCs(IChildrenUpdate update, IDMContext[] dmcs, int firstIndex) {
		int from = update.getOffset() < 0 ? 0 : update.getOffset();
		int to = update.getLength() < 0 ? Integer.MAX_VALUE : from + update.getLength();
		for (int i = 0; i < dmcs.length; i++) {
			int idx = firstIndex + i;
			if (idx >= from && idx < to) {
				update.setChild(createVMContext(dmcs[i]), idx);
			}
		}
	}

	// The DM context the update's children live below: the nearest DM element on the path, else the input's.
	protected IDMContext createCompositeDMVMContext(IViewerUpdate update) {
		TreePath path = update.getElementPath();
		for (int i = path.getSegmentCount() - 1; i >= 0; i--) {
			if (path.getSegment(i) instanceof IDMVMContext) {
				return ((IDMVMContext) path.getSegment(i)).getDMContext();
			}
		}
		Object input = update.getViewerInput();
		return input instanceof IDMVMContext ? ((IDMVMContext) input).getDMContext() : null;
	}

	// The nearest context of the type on the path (leaf first), else below the input.
	protected <V extends IDMContext> V findDmcInPath(Object viewerInput, TreePath path, Class<V> dmcType) {
		for (int i = path.getSegmentCount() - 1; i >= 0; i--) {
			if (path.getSegment(i) instanceof IDMVMContext) {
				V v = DMContexts.getAncestorOfType(((IDMVMContext) path.getSegment(i)).getDMContext(), dmcType);
				if (v != null) {
					return v;
				}
			}
		}
		return viewerInput instanceof IDMVMContext ? DMContexts.getAncestorOfType(((IDMVMContext) viewerInput).getDMContext(), dmcType) : null;
	}

	// A canceled update is completed here and needs no work.
	protected boolean checkUpdate(IViewerUpdate update) {
		if (update.isCanceled()) {
			update.done();
			return false;
		}
		return true;
	}

	protected void handleFailedUpdate(IViewerUpdate update) {
		update.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", 10005, "Update failed", null)); //$NON-NLS-1$ //$NON-NLS-2$
		update.done();
	}

	// The session's service of the type; without one the update fails (and null is returned).
	protected <S> S service(IViewerUpdate update, Class<S> type) {
		S svc = getServicesTracker().getService(type);
		if (svc == null) {
			handleFailedUpdate(update);
		}
		return svc;
	}

	// A monitor that completes the update with the (whole list of) child contexts it receives.
	protected <V extends IDMContext> DataRequestMonitor<V[]> childrenMonitor(IChildrenUpdate update) {
		return new ViewerDataRequestMonitor<V[]>(ImmediateExecutor.getInstance(), update) {
			@Override
			protected void handleSuccess() {
				fillUpdateWithVMCs(update, getData(), 0);
				update.done();
			}
		};
	}

	private void inSessionThread(IViewerUpdate update, Runnable r) {
		try {
			fSession.getExecutor().execute(() -> {
				if (checkUpdate(update)) {
					r.run();
				}
			});
		} catch (RejectedExecutionException e) {
			handleFailedUpdate(update);
		}
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate u : updates) {
			inSessionThread(u, () -> updateElementCountInSessionThread(u));
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate u : updates) {
			inSessionThread(u, () -> updateElementsInSessionThread(u));
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate u : updates) {
			inSessionThread(u, () -> updateHasElementsInSessionThread(u));
		}
	}

	protected abstract void updateElementsInSessionThread(IChildrenUpdate update);

	// Default: the size of the full child list.
	protected void updateElementCountInSessionThread(IChildrenCountUpdate update) {
		updateElementsInSessionThread(new VMChildrenUpdate(update, -1, -1,
				new DataRequestMonitor<List<Object>>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						update.setChildCount(isSuccess() ? getData().size() : 0);
						update.done();
					}
				}));
	}

	// Default: the count is positive.
	protected void updateHasElementsInSessionThread(IHasChildrenUpdate update) {
		updateElementCountInSessionThread(new VMChildrenCountUpdate(update,
				new DataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						update.setHasChilren(isSuccess() && getData() > 0);
						update.done();
					}
				}));
	}

	// No element mementos here: nothing compares equal.
	public void compareElements(IElementCompareRequest[] requests) {
		for (IElementCompareRequest r : requests) {
			r.setEqual(false);
			r.done();
		}
	}
}
