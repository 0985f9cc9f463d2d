// Stand-in for CDT's expression view-model provider: the platform's watch expressions, each shown by the expression node that can parse it.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionsListener;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

public class ExpressionVMProvider extends AbstractDMVMProvider implements IExpressionsListener {

	// The platform's expression list changed: the expressions are listed again.
	static class ExpressionsChangedEvent {
	}

	// Set from configureLayout, which runs inside the super constructor: a field initializer would overwrite them.
	private IExpressionVMNode[] fExpressionNodes;
	private List<IExpressionVMNode> fSearchOrder;

	public ExpressionVMProvider(AbstractVMAdapter adapter, IPresentationContext context, DsfSession session) {
		super(adapter, context, session);
		DebugPlugin.getDefault().getExpressionManager().addExpressionListener(this);
	}

	public synchronized void setExpressionNodes(IExpressionVMNode[] nodes) {
		fExpressionNodes = nodes;
		fSearchOrder = null;
	}

	// Disabled-expression nodes first, then the expression nodes and their child nodes, deepest first: a child's
	// expression text is usually also matched by its parent's pattern (a bit field's by its register's).
	synchronized IExpressionVMNode findNode(IExpression expression) {
		if (fSearchOrder == null) {
			fSearchOrder = new ArrayList<>();
			List<List<IVMNode>> levels = new ArrayList<>();
			Set<IVMNode> seen = new HashSet<>();
			List<IVMNode> level = fExpressionNodes == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(fExpressionNodes));
			while (!level.isEmpty()) {
				List<IVMNode> next = new ArrayList<>();
				List<IVMNode> here = new ArrayList<>();
				for (IVMNode n : level) {
					if (seen.add(n)) {
						here.add(n);
						next.addAll(Arrays.asList(getChildVMNodes(n)));
					}
				}
				levels.add(0, here);
				level = next;
			}
			for (List<IVMNode> l : levels) {
				for (IVMNode n : l) {
					if (n instanceof DisabledExpressionVMNode) {
						fSearchOrder.add(0, (IExpressionVMNode) n);
					} else if (n instanceof IExpressionVMNode) {
						fSearchOrder.add((IExpressionVMNode) n);
					}
				}
			}
		}
		for (IExpressionVMNode n : fSearchOrder) {
			if (n.canParseExpression(expression)) {
				return n;
			}
		}
		return null;
	}

	public void update(IExpressionUpdate update) {
		IExpressionVMNode node = findNode(update.getExpression());
		if (node != null) {
			node.update(update);
		} else {
			update.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", "No node for " + update.getExpression().getExpressionText())); //$NON-NLS-1$ //$NON-NLS-2$
			update.done();
		}
	}

	@Override
	public void expressionsAdded(IExpression[] expressions) {
		handleEvent(new ExpressionsChangedEvent());
	}

	@Override
	public void expressionsRemoved(IExpression[] expressions) {
		handleEvent(new ExpressionsChangedEvent());
	}

	@Override
	public void expressionsChanged(IExpression[] expressions) {
		handleEvent(new ExpressionsChangedEvent());
	}

	@Override
	public void dispose() {
		DebugPlugin.getDefault().getExpressionManager().removeExpressionListener(this);
		super.dispose();
	}
}
