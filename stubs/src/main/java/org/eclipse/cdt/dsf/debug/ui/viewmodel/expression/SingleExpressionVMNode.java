// Stand-in for CDT's single-expression node of the expression hover: shows just the hover's expression.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IExpression;

public class SingleExpressionVMNode extends ExpressionManagerVMNode {
	// Presentation-context property with the hover's expression (an IExpression or its text), used when the view input
	// does not adapt to an expression itself.
	public static final String PROP_EXPRESSION = "org.eclipse.cdt.dsf.ui.expression_hover.expression"; //$NON-NLS-1$

	private IExpression fFromText;

	public SingleExpressionVMNode(ExpressionVMProvider provider) {
		super(provider);
	}

	@Override
	protected synchronized IExpression[] getExpressions(Object viewerInput) {
		IExpression e = viewerInput instanceof IAdaptable ? ((IAdaptable) viewerInput).getAdapter(IExpression.class) : null;
		if (e == null) {
			Object p = getVMProvider().getPresentationContext().getProperty(PROP_EXPRESSION);
			if (p instanceof IExpression) {
				e = (IExpression) p;
			} else if (p instanceof String) {
				// Kept, so the element and the deltas see one expression object; not added to the expression manager.
				if (fFromText == null || !fFromText.getExpressionText().equals(p)) {
					fFromText = DebugPlugin.getDefault().getExpressionManager().newWatchExpression((String) p);
				}
				e = fFromText;
			}
		}
		return e != null ? new IExpression[] { e } : new IExpression[0];
	}

	@Override
	protected boolean showsNewExpressionEntry() {
		return false;
	}
}
