// Stand-in for the debug engine's user of the target's thread: refresh notifications to registered views when the target file changes.
package com.ti.ccstudio.debug.sim;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IRefreshTransaction;
import com.ti.debug.engine.IRegisteredView;
import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.types.ObjectEventSource;

class SimDspUser implements IDspUser {
	private static final long POLL_MS = 500;
	// an open refresh older than this no longer holds back the next one
	private static final long STALE_MS = 5000;

	private final SimTarget fTarget;
	private final Map<String, ObjectEventSource<IRefreshEventData>> fViews = new ConcurrentHashMap<>();
	private final AtomicInteger fOpen = new AtomicInteger();
	private long fSeen;
	private long fLastFired;

	SimDspUser(SimTarget target) {
		fTarget = target;
	}

	@Override
	public IRegisteredView registerViewForRefresh(String name) {
		ObjectEventSource<IRefreshEventData> source = fViews.computeIfAbsent(name, n -> new ObjectEventSource<>());
		return () -> source;
	}

	@Override
	public IRefreshTransaction beginRefresh() {
		fOpen.incrementAndGet();
		AtomicBoolean ended = new AtomicBoolean();
		return () -> {
			if (!ended.getAndSet(true)) {
				fOpen.decrementAndGet();
			}
		};
	}

	// A change of the target file raises a user-requested refresh, but not while an earlier refresh is still open.
	void startPolling() {
		fSeen = fTarget.stamp();
		new Timer("target file poll", true).schedule(new TimerTask() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				long stamp = fTarget.stamp();
				if (stamp != fSeen && (fOpen.get() <= 0 || now - fLastFired > STALE_MS)) {
					fSeen = stamp;
					fLastFired = now;
					IRefreshEventData data = () -> IRefreshEventData.RefreshReason.UserRequested;
					for (ObjectEventSource<IRefreshEventData> view : fViews.values()) {
						view.fire(data);
					}
				}
			}
		}, POLL_MS, POLL_MS);
	}
}
