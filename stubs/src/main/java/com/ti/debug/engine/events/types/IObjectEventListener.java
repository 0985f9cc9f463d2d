// Stand-in for the debug engine's event listener.
package com.ti.debug.engine.events.types;

public interface IObjectEventListener<T> {
	void onEvent(T event);
}
