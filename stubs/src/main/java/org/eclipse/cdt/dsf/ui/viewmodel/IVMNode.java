// Stand-in for CDT's DSF view-model node: one layer of the view's tree (serves the children of its parent node's elements).
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;

public interface IVMNode extends IElementContentProvider {
	IVMProvider getVMProvider();

	// Delta flags this node's elements need for the event; 0 = none (then buildDelta is not called).
	int getDeltaFlags(Object event);

	// Adds this node's part of the delta for the event below parentDelta; nodeOffset = index of this node's first element
	// among the parent's children (-1 when unknown).
	void buildDelta(Object event, VMDelta parentDelta, int nodeOffset, RequestMonitor rm);

	void dispose();
}
