// Stand-in for CDT's DSF view-model proxy: the model proxy of one viewer input; the provider fires its deltas through it.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;

public interface IVMModelProxy extends IModelProxy {
	Object getRootElement();

	void fireModelChanged(IModelDelta delta);
}
