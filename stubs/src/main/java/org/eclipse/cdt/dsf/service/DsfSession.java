// Stand-in for CDT's DSF session: an executor, the services registered in it and its event listeners.
package org.eclipse.cdt.dsf.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;

public class DsfSession {
	private static final Map<String, DsfSession> SESSIONS = new ConcurrentHashMap<>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final String fId;
	private final DsfExecutor fExecutor;
	private final List<Object> fServices = new CopyOnWriteArrayList<>();
	private final List<Consumer<Object>> fListeners = new CopyOnWriteArrayList<>();

	private DsfSession(DsfExecutor executor, String id) {
		fExecutor = executor;
		fId = id;
	}

	/**
	 * ownerId is ignored in this stub.
	 */
	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession s = new DsfSession(executor, Integer.toString(NEXT_ID.getAndIncrement()));
		SESSIONS.put(s.fId, s);
		return s;
	}

	public static DsfSession getSession(String id) {
		return id != null ? SESSIONS.get(id) : null;
	}

	public String getId() {
		return fId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public void registerService(Object service) {
		fServices.add(service);
	}

	/**
	 * First registered instance of the type, in registration order; CDT looks services up in the
	 * OSGi registry, filtered by session id.
	 */
	public <V> V getService(Class<V> type) {
		for (Object s : fServices) {
			if (type.isInstance(s)) {
				return type.cast(s);
			}
		}
		return null;
	}

	public void addServiceEventListener(Consumer<Object> listener) {
		fListeners.add(listener);
	}

	public void removeServiceEventListener(Consumer<Object> listener) {
		fListeners.remove(listener);
	}

	// Delivered on the session executor, like the services' own work.
	public void dispatchEvent(Object event) {
		fExecutor.execute(() -> {
			for (Consumer<Object> l : fListeners) {
				l.accept(event);
			}
		});
	}
}
