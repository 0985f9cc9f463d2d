// Stand-in for the debug engine's per-thread user: views register with it for refresh notifications.
package com.ti.debug.engine;

public interface IDspUser {
	IRegisteredView registerViewForRefresh(String name);

	// Opened by a view when it starts a refresh the engine asked for; the view ends it when its update is done.
	IRefreshTransaction beginRefresh();
}
