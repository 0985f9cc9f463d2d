// Stand-in for the debug engine's event source: listeners added and removed from any thread.
package com.ti.debug.engine.events.types;

import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectEventSource<T> {
	private final CopyOnWriteArrayList<IObjectEventListener<T>> fListeners = new CopyOnWriteArrayList<>();

	public void addIObjectEventListener(IObjectEventListener<T> listener) {
		fListeners.addIfAbsent(listener);
	}

	public void removeIObjectEventListener(IObjectEventListener<T> listener) {
		fListeners.remove(listener);
	}

	public void fire(T event) {
		for (IObjectEventListener<T> l : fListeners) {
			l.onEvent(event);
		}
	}
}
