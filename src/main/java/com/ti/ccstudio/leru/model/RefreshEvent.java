package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IRefreshTransaction;
import com.ti.debug.engine.events.data.IRefreshEventData;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;

/**
 * A refresh that the debug engine asked a view for. The engine's refresh transaction stays open
 * until the viewer update that the refresh starts has ended, or can no longer happen.
 */
class RefreshEvent implements IRefreshEvent {
	private static final int NEW = 0, CALLED = 1, UPDATING = 2, ENDED = 3;

	private final ThreadDMContext ctx;
	private IRefreshTransaction transaction;
	private int state = NEW;

	RefreshEvent(AbstractDMVMProvider provider, ThreadDMContext ctx, IRefreshEventData data) {
		// The provider and the engine's data are not needed: the view refreshes the whole thread.
		this.ctx = ctx;
	}

	synchronized void setTransaction(IRefreshTransaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public IDMContext getDMContext() {
		return ctx;
	}

	@Override
	public synchronized boolean needTrackUpdate() {
		return state != ENDED;
	}

	@Override
	public synchronized void markRefreshCalled() {
		if (state == NEW)
			state = CALLED;
	}

	@Override
	public synchronized void markUpdateBegin() {
		if (state == CALLED)
			state = UPDATING;
	}

	@Override
	public void markUpdateEnd() {
		synchronized (this) {
			// An update that began before the refresh was called is not the one tracked.
			if (state != UPDATING)
				return;
		}
		end();
	}

	@Override
	public void markUpdateImpossible() {
		end();
	}

	/** Ends the tracking and the engine's transaction, once only. */
	private void end() {
		IRefreshTransaction t;
		synchronized (this) {
			if (state == ENDED)
				return;
			state = ENDED;
			t = transaction;
			transaction = null;
		}
		if (t != null)
			t.end();
	}
}
