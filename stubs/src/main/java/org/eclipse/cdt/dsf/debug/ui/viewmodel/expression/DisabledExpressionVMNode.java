// Stand-in for CDT's node of disabled watch expressions: shown with their text, not evaluated.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IElementPropertiesProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;

/**
 * Matches only watch expressions that are disabled and gives each an element with no children and
 * the fixed value text "(disabled)"; two such elements are equal when their expressions are equal.
 */
public class DisabledExpressionVMNode extends AbstractExpressionVMNode implements IElementPropertiesProvider {

	// Adapts to its expression, so the platform's enable/remove actions find it.
	static class DisabledExpressionVMC extends AbstractVMContext {
		final IExpression fExpression;

		DisabledExpressionVMC(DisabledExpressionVMNode node, IExpression expression) {
			super(node);
			fExpression = expression;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return adapter.isInstance(fExpression) ? adapter.cast(fExpression) : super.getAdapter(adapter);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof DisabledExpressionVMC && ((DisabledExpressionVMC) obj).fExpression.equals(fExpression);
		}

		@Override
		public int hashCode() {
			return fExpression.hashCode();
		}
	}

	public DisabledExpressionVMNode(AbstractDMVMProvider provider) {
		super(provider, provider.getSession());
	}

	@Override
	public boolean canParseExpression(IExpression expression) {
		return expression instanceof IWatchExpression && !((IWatchExpression) expression).isEnabled();
	}

	@Override
	public void update(IExpressionUpdate update) {
		DisabledExpressionVMC vmc = new DisabledExpressionVMC(this, update.getExpression());
		associateExpression(vmc, update.getExpression());
		update.setExpressionElement(vmc);
		update.done();
	}

	@Override
	protected void updateElementsInSessionThread(IChildrenUpdate update) {
		update.done();
	}

	@Override
	public void update(IPropertiesUpdate[] updates) {
		for (IPropertiesUpdate u : updates) {
			u.setProperty(PROP_VALUE, "(disabled)"); //$NON-NLS-1$
			u.done();
		}
	}
}
