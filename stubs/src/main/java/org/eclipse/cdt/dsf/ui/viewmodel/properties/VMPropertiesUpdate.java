// Stand-in for CDT's DSF properties update implementation: collects properties, then reports to a monitor.
package org.eclipse.cdt.dsf.ui.viewmodel.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.VMViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public class VMPropertiesUpdate extends VMViewerUpdate implements IPropertiesUpdate {
	private final Map<String, Object> fProperties = new ConcurrentHashMap<>();

	public VMPropertiesUpdate(IViewerUpdate client, RequestMonitor rm) {
		super(client, rm);
	}

	@Override
	public void setProperty(String property, Object value) {
		if (value != null) {
			fProperties.put(property, value);
		}
	}

	public Object getProperty(String property) {
		return fProperties.get(property);
	}
}
