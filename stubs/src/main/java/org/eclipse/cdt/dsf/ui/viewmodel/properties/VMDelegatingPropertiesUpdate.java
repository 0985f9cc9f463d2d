// Stand-in for CDT's DSF delegating properties update: writes into another update, reports completion to a monitor.
package org.eclipse.cdt.dsf.ui.viewmodel.properties;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.VMViewerUpdate;
import org.eclipse.core.runtime.IStatus;

public class VMDelegatingPropertiesUpdate extends VMViewerUpdate implements IPropertiesUpdate {
	private final IPropertiesUpdate fDelegate;

	public VMDelegatingPropertiesUpdate(IPropertiesUpdate delegate, RequestMonitor rm) {
		super(delegate, rm);
		fDelegate = delegate;
	}

	@Override
	public void setProperty(String property, Object value) {
		fDelegate.setProperty(property, value);
	}

	// An error belongs to the element, so the delegate gets it too.
	@Override
	public void setStatus(IStatus status) {
		super.setStatus(status);
		fDelegate.setStatus(status);
	}
}
