// Stand-in for CDT's DSF VM handler helpers: the view-model provider behind a debug view.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.actions;

import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkbenchPart;

public class VMHandlerUtils {
	// The provider whose node made the view's input (null if the view shows no view-model input).
	public static IVMProvider getVMProviderForPart(IWorkbenchPart part) {
		Viewer viewer = part instanceof IDebugView ? ((IDebugView) part).getViewer() : null;
		Object input = viewer != null ? viewer.getInput() : null;
		if (input instanceof IVMContext && ((IVMContext) input).getVMNode() != null) {
			return ((IVMContext) input).getVMNode().getVMProvider();
		}
		return null;
	}
}
