/*
 * Creates the view-model provider for each presentation context of a debug session. The
 * Expressions view and the expression hover both get an ExprViewModel, and the Registers view gets
 * a RegViewModel.
 */
package com.ti.ccstudio.leru.model;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMAdapter;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

/**
 * The session's view-model adapter: the host makes it through the vmAdapters extension.
 */
public class LeruVMAdapter extends AbstractDMVMAdapter {

	public LeruVMAdapter(DsfSession session) {
		super(session);
	}

	@Override
	protected IVMProvider createViewModelProvider(IPresentationContext context) {
		String id = context.getId();
		if ("org.eclipse.debug.ui.ExpressionView".equals(id) || "org.eclipse.cdt.dsf.ui.expression_hover".equals(id)) { //$NON-NLS-1$ //$NON-NLS-2$
			return new ExprViewModel(this, context, getSession());
		} else if ("org.eclipse.debug.ui.RegisterView".equals(id)) { //$NON-NLS-1$
			return new RegViewModel(this, context, getSession());
		}
		// Any other view gets no provider from this adapter.
		return null;
	}
}
