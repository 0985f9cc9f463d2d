// Stand-in for CDT's DSF expression update: asks a node for the element of an expression.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public interface IExpressionUpdate extends IViewerUpdate {
	IExpression getExpression();

	void setExpressionElement(Object element);
}
