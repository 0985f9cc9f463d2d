// Stand-in for CDT's register view root node.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.RootDMVMNode;

public class RegisterRootDMVMNode extends RootDMVMNode {
	public RegisterRootDMVMNode(AbstractVMProvider provider) {
		super(provider);
	}
}
