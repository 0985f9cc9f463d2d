/*
 * Describes the three columns (expression, type and value) that the Expressions view offers. Both
 * the available and the initial column lists are copies of one fixed array, so all three columns
 * show by default in that order.
 */
package com.ti.ccstudio.leru.model;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Name, type and value columns of the Expressions view. The ids are the ones the nodes and the
 * cell modifiers test for.
 */
@SuppressWarnings("restriction")
class ExprColumnPresentation implements IColumnPresentation {

	static final String ID = "com.ti.ccstudio.leru.model.ExprColumnPresentation"; //$NON-NLS-1$
	static final String COL_NAME = "org.eclipse.cdt.dsf.ui.COLUMN_ID__NAME"; //$NON-NLS-1$
	static final String COL_TYPE = "org.eclipse.cdt.dsf.ui.COLUMN_ID__TYPE"; //$NON-NLS-1$
	static final String COL_VALUE = "org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE"; //$NON-NLS-1$
	/**
	 * The column order is name, type, value. Both column lists below are built from this array.
	 */
	private static final String[] ALL = { COL_NAME, COL_TYPE, COL_VALUE };

	public ExprColumnPresentation() {
	}

	static String getDefaultId() {
		return ID;
	}

	@Override
	public void init(IPresentationContext context) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public String[] getAvailableColumns() {
		// This returns a clone, so a caller that reorders or edits the returned array leaves ALL
		// unchanged for later calls.
		return ALL.clone();
	}

	@Override
	public String[] getInitialColumns() {
		return ALL.clone();
	}

	@Override
	public String getHeader(String id) {
		if (COL_NAME.equals(id))
			return "Expression"; //$NON-NLS-1$
		if (COL_TYPE.equals(id))
			return "Type"; //$NON-NLS-1$
		if (COL_VALUE.equals(id))
			return "Value"; //$NON-NLS-1$
		// Any other id, including null, has no header.
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String id) {
		return null;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isOptional() {
		// Optional means the viewer may let the user switch these columns off.
		return true;
	}
}
