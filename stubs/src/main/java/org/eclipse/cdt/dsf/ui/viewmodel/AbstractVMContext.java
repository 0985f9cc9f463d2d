// Stand-in for CDT's DSF view-model context base: adapts to the view-model adapter, the provider and the node.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.AbstractExpressionVMNode;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.model.IExpression;

public abstract class AbstractVMContext implements IVMContext {
	protected final IVMNode fNode;

	protected AbstractVMContext(IVMNode node) {
		fNode = node;
	}

	@Override
	public IVMNode getVMNode() {
		return fNode;
	}

	// The adapter comes first: content/label/proxy/column/input requests must go through the provider's dispatch, not
	// straight to the node (a node is an IElementContentProvider too). Then the provider (IViewActionProvider,
	// IElementFormatProvider), then the node (IElementEditor). A watch expression's element gives its expression
	// (the platform's Remove/Edit actions).
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		Object e = IExpression.class.isAssignableFrom(adapter) ? AbstractExpressionVMNode.getAssociatedExpression(this) : null;
		if (adapter.isInstance(e)) {
			return adapter.cast(e);
		}
		IVMProvider provider = fNode != null ? fNode.getVMProvider() : null;
		Object[] candidates = { provider != null ? provider.getVMAdapter() : null, provider, fNode };
		for (Object o : candidates) {
			if (adapter.isInstance(o)) {
				return adapter.cast(o);
			}
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
