// Stand-in for CDT's DSF root node: stands for the view input; its child nodes serve the top-level elements.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;

public class RootDMVMNode extends AbstractVMNode implements IRootVMNode {
	public RootDMVMNode(AbstractVMProvider provider) {
		super(provider);
	}

	// The root's element is the input, never a child: nothing to serve.
	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate u : updates) {
			u.setChildCount(0);
			u.done();
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate u : updates) {
			u.done();
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate u : updates) {
			u.setHasChilren(false);
			u.done();
		}
	}
}
