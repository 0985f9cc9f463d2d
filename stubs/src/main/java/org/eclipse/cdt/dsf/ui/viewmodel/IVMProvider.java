// Stand-in for CDT's DSF view-model provider: the view model of one presentation context.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

public interface IVMProvider extends IElementContentProvider, IModelProxyFactory, IColumnPresentationFactory, IViewerInputProvider {
	AbstractVMAdapter getVMAdapter();

	IPresentationContext getPresentationContext();

	IRootVMNode getRootVMNode();

	IVMNode[] getChildVMNodes(IVMNode node);

	void handleEvent(Object event);

	void dispose();
}
