// Stand-in for the debug engine's registered view: the source of its refresh notifications.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.types.ObjectEventSource;

public interface IRegisteredView {
	ObjectEventSource<IRefreshEventData> onRefreshWithReason();
}
