// Stand-in for CDT's expression manager node: the platform's watch expressions and an "Add new expression" entry.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.VMViewerUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IElementPropertiesProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the platform's watch expressions, then one last "Add new expression" entry whose name cell
 * turns typed text into a new watch expression. For each expression the provider asks the nodes
 * for an element, and if no node sets one, an invalid-expression element is shown instead. The
 * element is remembered per expression. A children update finishes once every expression in its
 * range has answered. Delta flags and deltas come from each expression's node, which is found from
 * its remembered element or else by the provider. A change to the expression list marks the whole
 * content.
 */
public class ExpressionManagerVMNode extends AbstractVMNode implements IElementEditor, IElementPropertiesProvider {

	static final String COL_NAME = "org.eclipse.cdt.dsf.ui.COLUMN_ID__NAME"; //$NON-NLS-1$

	// The "Add new expression" entry.
	public static class NewExpressionVMC extends AbstractVMContext {
		NewExpressionVMC(IVMNode node) {
			super(node);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NewExpressionVMC && ((NewExpressionVMC) obj).fNode == fNode;
		}

		@Override
		public int hashCode() {
			return fNode.hashCode();
		}
	}

	static class ExpressionUpdate extends VMViewerUpdate implements IExpressionUpdate {
		final IExpression fExpression;
		volatile Object fElement;

		ExpressionUpdate(IViewerUpdate client, IExpression expression, RequestMonitor rm) {
			super(client, rm);
			fExpression = expression;
		}

		@Override
		public IExpression getExpression() {
			return fExpression;
		}

		@Override
		public void setExpressionElement(Object element) {
			fElement = element;
		}
	}

	// expression -> the element last shown for it, for the deltas of later events.
	private final Map<IExpression, Object> fElements = Collections.synchronizedMap(new WeakHashMap<>());

	public ExpressionManagerVMNode(ExpressionVMProvider provider) {
		super(provider);
	}

	@Override
	public ExpressionVMProvider getVMProvider() {
		return (ExpressionVMProvider) super.getVMProvider();
	}

	// The expressions listed below the given view input.
	protected IExpression[] getExpressions(Object viewerInput) {
		return DebugPlugin.getDefault().getExpressionManager().getExpressions();
	}

	protected boolean showsNewExpressionEntry() {
		return true;
	}

	private int count(Object input) {
		return getExpressions(input).length + (showsNewExpressionEntry() ? 1 : 0);
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate u : updates) {
			u.setChildCount(count(u.getViewerInput()));
			u.done();
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate u : updates) {
			u.setHasChilren(count(u.getViewerInput()) > 0);
			u.done();
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate u : updates) {
			IExpression[] exprs = getExpressions(u.getViewerInput());
			int from = Math.max(u.getOffset(), 0);
			int to = Math.min(count(u.getViewerInput()), u.getLength() < 0 ? Integer.MAX_VALUE : from + u.getLength());
			CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					u.done();
				}
			};
			int n = 0;
			for (int i = from; i < to; i++) {
				if (i == exprs.length) {
					u.setChild(new NewExpressionVMC(this), i);
					continue;
				}
				IExpression expr = exprs[i];
				int idx = i;
				ExpressionUpdate[] eu = new ExpressionUpdate[1];
				// An expression no node could resolve still gets an element: the invalid one.
				eu[0] = new ExpressionUpdate(u, expr, new RequestMonitor(ImmediateExecutor.getInstance(), crm) {
					@Override
					protected void handleCompleted() {
						Object element = eu[0].fElement;
						if (element == null) {
							element = new AbstractExpressionVMNode.InvalidExpressionVMContext(ExpressionManagerVMNode.this, expr);
						}
						fElements.put(expr, element);
						u.setChild(element, idx);
						crm.done();
					}
				});
				getVMProvider().update(eu[0]);
				n++;
			}
			crm.setDoneCount(n);
		}
	}

	private IExpressionVMNode nodeFor(IExpression expr, Object element) {
		if (element instanceof IVMContext && ((IVMContext) element).getVMNode() instanceof IExpressionVMNode) {
			return (IExpressionVMNode) ((IVMContext) element).getVMNode();
		}
		return getVMProvider().findNode(expr);
	}

	@Override
	public int getDeltaFlags(Object event) {
		if (event instanceof ExpressionVMProvider.ExpressionsChangedEvent) {
			return IModelDelta.CONTENT;
		}
		int flags = 0;
		for (IExpression expr : getExpressions(null)) {
			IExpressionVMNode node = nodeFor(expr, fElements.get(expr));
			if (node != null) {
				flags |= node.getDeltaFlagsForExpression(expr, event);
			}
		}
		return flags;
	}

	// Each expression's node adds its part, for the expression and then for the element shown for it.
	@Override
	public void buildDelta(Object event, VMDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		if (event instanceof ExpressionVMProvider.ExpressionsChangedEvent) {
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			rm.done();
			return;
		}
		IExpression[] exprs = getExpressions(parentDelta.getElement());
		CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
		int n = 0;
		for (int i = 0; i < exprs.length; i++) {
			Object element = fElements.get(exprs[i]);
			IExpressionVMNode node = nodeFor(exprs[i], element);
			if (node == null || node.getDeltaFlagsForExpression(exprs[i], event) == 0) {
				continue;
			}
			node.buildDeltaForExpression(exprs[i], i, event, parentDelta, TreePath.EMPTY, crm);
			n++;
			if (element != null) {
				node.buildDeltaForExpressionElement(element, i, event, parentDelta, crm);
				n++;
			}
		}
		crm.setDoneCount(n);
	}

	@Override
	public void update(IPropertiesUpdate[] updates) {
		for (IPropertiesUpdate u : updates) {
			u.setProperty(PROP_NAME, "Add new expression"); //$NON-NLS-1$
			u.done();
		}
	}

	@Override
	public CellEditor getCellEditor(IPresentationContext context, String columnId, Object element, Composite parent) {
		return COL_NAME.equals(columnId) ? new TextCellEditor(parent) : null;
	}

	@Override
	public ICellModifier getCellModifier(IPresentationContext context, Object element) {
		return new ICellModifier() {
			@Override
			public boolean canModify(Object el, String property) {
				return el instanceof NewExpressionVMC;
			}

			@Override
			public Object getValue(Object el, String property) {
				return ""; //$NON-NLS-1$
			}

			@Override
			public void modify(Object el, String property, Object value) {
				String text = value instanceof String ? ((String) value).trim() : ""; //$NON-NLS-1$
				if (el instanceof NewExpressionVMC && text.length() > 0) {
					IExpressionManager mgr = DebugPlugin.getDefault().getExpressionManager();
					mgr.addExpression(mgr.newWatchExpression(text));
				}
			}
		};
	}
}
