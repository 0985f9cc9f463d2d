// Stand-in for CDT's register bit-field VM node: the bit fields of a register; watchable, edited as text or by mnemonic.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IBitFieldDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.AbstractExpressionVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.IFormattedValueVMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IElementPropertiesProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.actions.IWatchExpressionFactoryAdapter2;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the bit fields through the register service and names each from its data. The value column
 * gets a read-only combo of the mnemonics' short names when the field is writable and has
 * mnemonics, and a text editor otherwise.
 */
public abstract class RegisterBitFieldVMNode extends AbstractExpressionVMNode implements IElementPropertiesProvider, IElementEditor {

	public class BitFieldVMC extends DMVMContext implements IFormattedValueVMContext {
		public BitFieldVMC(IDMContext dmc) {
			super(RegisterBitFieldVMNode.this, dmc);
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			if (adapter == IWatchExpressionFactoryAdapter2.class) {
				return adapter.cast(getWatchExpressionFactory());
			}
			return super.getAdapter(adapter);
		}
	}

	public class BitFieldExpressionFactory implements IWatchExpressionFactoryAdapter2 {
		@Override
		public boolean canCreateWatchExpression(Object element) {
			return element instanceof IDMVMContext;
		}

		@Override
		public String createWatchExpression(Object element) throws CoreException {
			// This stub always returns null, so a bit field yields no watch expression text,
			// unlike CDT, which returns an expression for the field.
			return null;
		}
	}

	private final SyncRegisterDataAccess fSyncAccess;

	public RegisterBitFieldVMNode(AbstractDMVMProvider provider, DsfSession session, SyncRegisterDataAccess access) {
		super(provider, session);
		fSyncAccess = access;
	}

	public SyncRegisterDataAccess getSyncRegisterDataAccess() {
		return fSyncAccess;
	}

	public IWatchExpressionFactoryAdapter2 getWatchExpressionFactory() {
		return new BitFieldExpressionFactory();
	}

	@Override
	protected void updateElementsInSessionThread(IChildrenUpdate update) {
		IRegisters regs = service(update, IRegisters.class);
		if (regs != null) {
			regs.getBitFields(createCompositeDMVMContext(update), childrenMonitor(update));
		}
	}

	protected void updatePropertiesInSessionThread(IPropertiesUpdate[] updates) {
		for (IPropertiesUpdate update : updates) {
			RegisterVMNode.fillName(this, update, IBitFieldDMContext.class, (regs, f, rm) -> regs.getBitFieldData(f, rm),
					IRegisters.IBitFieldDMData::getName);
		}
	}

	// Value column: a combo of the mnemonics' short names for a writable field that has some, else text.
	@Override
	public CellEditor getCellEditor(IPresentationContext context, String columnId, Object element, Composite parent) {
		if (columnId != null && !columnId.endsWith("VALUE")) { //$NON-NLS-1$
			return null;
		}
		IRegisters.IBitFieldDMData data = fSyncAccess.readBitField(element);
		if (data != null && data.isWriteable() && data.getMnemonics() != null && data.getMnemonics().length > 0) {
			String[] items = new String[data.getMnemonics().length];
			for (int i = 0; i < items.length; i++) {
				items[i] = data.getMnemonics()[i].getShortName();
			}
			return new ComboBoxCellEditor(parent, items, SWT.READ_ONLY);
		}
		return new TextCellEditor(parent);
	}
}
