// Stand-in for CDT's DSF child-count update: hands the count a node gives to a data monitor.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public class VMChildrenCountUpdate extends VMViewerUpdate implements IChildrenCountUpdate {
	private final DataRequestMonitor<Integer> fRm;

	public VMChildrenCountUpdate(IViewerUpdate client, DataRequestMonitor<Integer> rm) {
		super(client, rm);
		fRm = rm;
		rm.setData(0);
	}

	@Override
	public void setChildCount(int numChildren) {
		fRm.setData(numChildren);
	}
}
