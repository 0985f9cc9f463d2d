// Stand-in for CDT's DSF children update: collects the children a node gives into a list (offset/length -1 = all).
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public class VMChildrenUpdate extends VMViewerUpdate implements IChildrenUpdate {
	private final int fOffset;
	private final int fLength;
	private final List<Object> fChildren = new ArrayList<>();
	private final DataRequestMonitor<List<Object>> fRm;

	public VMChildrenUpdate(IViewerUpdate client, int offset, int length, DataRequestMonitor<List<Object>> rm) {
		super(client, rm);
		fOffset = offset;
		fLength = length;
		fRm = rm;
	}

	@Override
	public int getOffset() {
		return fOffset;
	}

	@Override
	public int getLength() {
		return fLength;
	}

	// The list starts at the requested offset.
	@Override
	public synchronized void setChild(Object child, int offset) {
		int i = offset - Math.max(fOffset, 0);
		if (i < 0 || (fLength >= 0 && i >= fLength)) {
			return;
		}
		while (fChildren.size() <= i) {
			fChildren.add(null);
		}
		fChildren.set(i, child);
	}

	@Override
	public void done() {
		synchronized (this) {
			fRm.setData(new ArrayList<>(fChildren));
		}
		super.done();
	}
}
