// Stand-in for CDT's DSF expression VM node base: expression association, invalid-expression elements, default expression deltas.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.jface.viewers.TreePath;

public abstract class AbstractExpressionVMNode extends AbstractDMVMNode implements IExpressionVMNode {

	// The element of an expression no node could resolve: labelled with the expression text and an error, no children.
	public static class InvalidExpressionVMContext extends AbstractVMContext {
		private final IExpression fExpression;

		public InvalidExpressionVMContext(IVMNode node, IExpression expression) {
			super(node);
			fExpression = expression;
		}

		public IExpression getExpression() {
			return fExpression;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return IExpression.class.isAssignableFrom(adapter) && adapter.isInstance(fExpression) ? adapter.cast(fExpression)
					: super.getAdapter(adapter);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof InvalidExpressionVMContext && ((InvalidExpressionVMContext) obj).fNode == fNode
					&& ((InvalidExpressionVMContext) obj).fExpression.equals(fExpression);
		}

		@Override
		public int hashCode() {
			return fExpression.hashCode();
		}
	}

	// element -> the watch expression it shows (the name column shows the expression text).
	private static final Map<Object, IExpression> fgExpressions = Collections.synchronizedMap(new WeakHashMap<>());

	protected AbstractExpressionVMNode(AbstractDMVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	// The newest element becomes the key: the viewer keeps it, an older equal one may be collected.
	protected void associateExpression(Object element, IExpression expression) {
		fgExpressions.remove(element);
		fgExpressions.put(element, expression);
	}

	public static IExpression getAssociatedExpression(Object element) {
		return element != null ? fgExpressions.get(element) : null;
	}

	protected Object createInvalidExpressionVMContext(IExpression expression) {
		return new InvalidExpressionVMContext(this, expression);
	}

	@Override
	public int getDeltaFlagsForExpression(IExpression expression, Object event) {
		return getDeltaFlags(event);
	}

	// Default: nothing at the expression level; the element level does the work.
	@Override
	public void buildDeltaForExpression(IExpression expression, int elementIdx, Object event, VMDelta parentDelta,
			TreePath path, RequestMonitor rm) {
		rm.done();
	}

	// Default: the element gets the CONTENT/STATE part of this node's flags for the event.
	@Override
	public void buildDeltaForExpressionElement(Object element, int elementIdx, Object event, VMDelta parentDelta,
			RequestMonitor rm) {
		int flags = getDeltaFlags(event) & (IModelDelta.CONTENT | IModelDelta.STATE);
		if (flags != 0) {
			VMDelta d = parentDelta.getChildDelta(element);
			if (d == null) {
				parentDelta.addNode(element, elementIdx, flags);
			} else {
				d.setFlags(d.getFlags() | flags);
			}
		}
		rm.done();
	}
}
