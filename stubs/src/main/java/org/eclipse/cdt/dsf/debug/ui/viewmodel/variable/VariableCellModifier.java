// Stand-in for CDT's variable cell modifier: edits an expression's value (through the sync access) or a watch expression's text.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.variable;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.FormattedValueVMUtil;
import org.eclipse.cdt.dsf.ui.viewmodel.update.AbstractCachingVMProvider;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jface.viewers.ICellModifier;

public class VariableCellModifier implements ICellModifier {
	static final String COL_NAME = "org.eclipse.cdt.dsf.ui.COLUMN_ID__NAME";
	static final String COL_VALUE = "org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE";
	static final String COL_VAR_NAME = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME";

	private final AbstractCachingVMProvider fProvider;
	private final SyncVariableDataAccess fAccess;
	/** The format the value being edited is shown in; the provider's preferred format when nobody set it. */
	public String formatInEditing;

	public VariableCellModifier(AbstractCachingVMProvider provider, SyncVariableDataAccess access) {
		fProvider = provider;
		fAccess = access;
	}

	static IWatchExpression watchExpression(Object element) {
		return element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IWatchExpression.class) : null;
	}

	static boolean isName(String property) {
		return COL_NAME.equals(property) || COL_VAR_NAME.equals(property);
	}

	@Override
	public boolean canModify(Object element, String property) {
		if (COL_VALUE.equals(property))
			return SyncVariableDataAccess.getExpressionDMC(element) != null;
		return isName(property) && watchExpression(element) != null;
	}

	@Override
	public Object getValue(Object element, String property) {
		if (COL_VALUE.equals(property)) {
			if (formatInEditing == null)
				formatInEditing = FormattedValueVMUtil.getPreferredFormat(fProvider.getPresentationContext());
			String v = fAccess.readFormattedValue(element, formatInEditing);
			return v != null ? v : ""; //$NON-NLS-1$
		}
		IWatchExpression w = watchExpression(element);
		return w != null ? w.getExpressionText() : ""; //$NON-NLS-1$
	}

	@Override
	public void modify(Object element, String property, Object value) {
		if (!(value instanceof String))
			return;
		if (COL_VALUE.equals(property)) {
			fAccess.writeVariable(element, (String) value, formatInEditing);
			return;
		}
		IWatchExpression w = watchExpression(element);
		String text = ((String) value).trim();
		// An empty name keeps the expression as it is.
		if (w != null && isName(property) && text.length() > 0 && !text.equals(w.getExpressionText())) {
			w.setExpressionText(text);
		}
	}
}
