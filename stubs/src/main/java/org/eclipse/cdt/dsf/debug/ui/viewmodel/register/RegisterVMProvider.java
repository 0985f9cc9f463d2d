// Stand-in for CDT's register VM provider: the Registers view's model, with name and value columns.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.resource.ImageDescriptor;

public class RegisterVMProvider extends AbstractDMVMProvider {
	static final String COLUMN_PRESENTATION_ID = "org.eclipse.cdt.dsf.debug.ui.viewmodel.register.columns"; //$NON-NLS-1$
	static final String[] COLUMNS = { "org.eclipse.cdt.dsf.ui.COLUMN_ID__NAME", "org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Builds no node layout; CDT's register provider installs its own root, group, register and
	 * bit-field nodes when constructed.
	 */
	public RegisterVMProvider(AbstractVMAdapter adapter, IPresentationContext context, DsfSession session) {
		super(adapter, context, session);
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		return new IColumnPresentation() {
			@Override
			public void init(IPresentationContext ctx) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public String[] getAvailableColumns() {
				return COLUMNS;
			}

			@Override
			public String[] getInitialColumns() {
				return COLUMNS;
			}

			@Override
			public String getHeader(String id) {
				return id.endsWith("NAME") ? "Name" : "Value"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			@Override
			public ImageDescriptor getImageDescriptor(String id) {
				return null;
			}

			@Override
			public String getId() {
				return COLUMN_PRESENTATION_ID;
			}

			@Override
			public boolean isOptional() {
				return true;
			}
		};
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		return COLUMN_PRESENTATION_ID;
	}
}
