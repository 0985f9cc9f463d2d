// Stand-in for CDT's DSF root view-model node: the node of the view input.
package org.eclipse.cdt.dsf.ui.viewmodel;

public interface IRootVMNode extends IVMNode {
}
