// Stand-in for CDT's DSF view-model context: an element shown in a view, tied to the node that made it.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IVMContext extends IAdaptable {
	IVMNode getVMNode();
}
