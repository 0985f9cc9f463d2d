// Stand-in for CDT's register cell modifier: edits a register's value in the view, in the format it is shown in.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.FormattedValueVMUtil;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.IElementFormatProvider;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.update.AbstractCachingVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.update.UserEditEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TreePath;

public class RegisterCellModifier implements ICellModifier {
	private final AbstractCachingVMProvider fProvider;
	private final SyncRegisterDataAccess fSyncAccess;

	public RegisterCellModifier(AbstractCachingVMProvider provider, SyncRegisterDataAccess access) {
		fProvider = provider;
		fSyncAccess = access;
	}

	protected SyncRegisterDataAccess getSyncAccess() {
		return fSyncAccess;
	}

	// The element's active format (the provider answers at once), else the view's preferred format.
	protected String getFormat(Object element) {
		DataRequestMonitor<String> rm = new DataRequestMonitor<>(null, null);
		if (fProvider instanceof IElementFormatProvider && element instanceof IVMContext) {
			((IElementFormatProvider) fProvider).getActiveFormat(fProvider.getPresentationContext(), ((IVMContext) element).getVMNode(),
					null, new TreePath(new Object[] { element }), rm);
		}
		return rm.getData() != null ? rm.getData() : FormattedValueVMUtil.getPreferredFormat(fProvider.getPresentationContext());
	}

	protected static boolean isValueColumn(String property) {
		return property == null || property.endsWith("VALUE"); //$NON-NLS-1$
	}

	@Override
	public boolean canModify(Object element, String property) {
		IRegisters.IRegisterDMData data = isValueColumn(property) ? fSyncAccess.readRegister(element) : null;
		return data != null && data.isWriteable();
	}

	@Override
	public Object getValue(Object element, String property) {
		String value = fSyncAccess.getFormattedValue(element, getFormat(element));
		return value != null ? value : ""; //$NON-NLS-1$
	}

	// Writes, then refreshes the view (the value and what depends on it).
	@Override
	public void modify(Object element, String property, Object value) {
		if (value instanceof String) {
			fSyncAccess.writeValue(element, (String) value, getFormat(element));
			fProvider.handleEvent(new UserEditEvent(element));
		}
	}
}
