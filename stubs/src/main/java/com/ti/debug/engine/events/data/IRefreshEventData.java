// Stand-in for the debug engine's refresh notification data.
package com.ti.debug.engine.events.data;

public interface IRefreshEventData {
	enum RefreshReason {
		ProbePointHit, UserRequested
	}

	RefreshReason getReasonForRefresh();
}
