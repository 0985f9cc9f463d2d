// Stand-in for CDT's DSF has-children update: hands the answer a node gives to a data monitor.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public class VMHasChildrenUpdate extends VMViewerUpdate implements IHasChildrenUpdate {
	private final DataRequestMonitor<Boolean> fRm;

	public VMHasChildrenUpdate(IViewerUpdate client, DataRequestMonitor<Boolean> rm) {
		super(client, rm);
		fRm = rm;
		rm.setData(Boolean.FALSE);
	}

	@Override
	public void setHasChilren(boolean hasChildren) {
		fRm.setData(hasChildren);
	}
}
