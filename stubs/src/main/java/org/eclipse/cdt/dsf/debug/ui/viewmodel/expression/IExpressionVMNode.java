// Stand-in for CDT's DSF expression VM node: a node that can turn an expression of the Expressions view into its element.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.jface.viewers.TreePath;

public interface IExpressionVMNode extends IVMNode {
	boolean canParseExpression(IExpression expression);

	// Sets the element for the expression (or an invalid-expression element) and completes the update.
	void update(IExpressionUpdate update);

	// Delta flags for the event on the element of this expression; 0 = none.
	int getDeltaFlagsForExpression(IExpression expression, Object event);

	// parentDelta = the delta of the expressions' parent; elementIdx = the expression's index there.
	void buildDeltaForExpression(IExpression expression, int elementIdx, Object event, VMDelta parentDelta, TreePath path,
			RequestMonitor rm);

	// Same, once the expression's element is known.
	void buildDeltaForExpressionElement(Object element, int elementIdx, Object event, VMDelta parentDelta, RequestMonitor rm);
}
