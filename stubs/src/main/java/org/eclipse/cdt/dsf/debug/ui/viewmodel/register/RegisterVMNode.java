// Stand-in for CDT's register VM node: the registers of a group, named from the register service; watchable and editable.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import java.util.function.Function;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IRegisterDMContext;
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
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public abstract class RegisterVMNode extends AbstractExpressionVMNode implements IElementPropertiesProvider, IElementEditor {

	// Also the element's watch-expression factory (the platform's Watch action asks the element).
	public static class RegisterVMC extends DMVMContext implements IFormattedValueVMContext {
		public RegisterVMC(RegisterVMNode node, IDMContext dmc) {
			super(node, dmc);
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			if (adapter == IWatchExpressionFactoryAdapter2.class) {
				return adapter.cast(((RegisterVMNode) fNode).getWatchExpressionFactory());
			}
			return super.getAdapter(adapter);
		}
	}

	public static class RegisterExpressionFactory implements IWatchExpressionFactoryAdapter2 {
		public RegisterExpressionFactory(RegisterVMNode node) {
		}

		@Override
		public boolean canCreateWatchExpression(Object element) {
			return element instanceof IDMVMContext;
		}

		// The plug-in's factories give the expression text.
		@Override
		public String createWatchExpression(Object element) throws CoreException {
			// Always null in this stub, so the platform gets no watch-expression text from the
			// register element itself, whereas CDT's register node returns the register's
			// expression text.
			return null;
		}
	}

	private final SyncRegisterDataAccess fSyncAccess;

	public RegisterVMNode(AbstractDMVMProvider provider, DsfSession session, SyncRegisterDataAccess access) {
		super(provider, session);
		fSyncAccess = access;
	}

	public SyncRegisterDataAccess getSyncRegisterDataAccess() {
		return fSyncAccess;
	}

	public IWatchExpressionFactoryAdapter2 getWatchExpressionFactory() {
		return new RegisterExpressionFactory(this);
	}

	@Override
	protected void updateElementsInSessionThread(IChildrenUpdate update) {
		IRegisters regs = service(update, IRegisters.class);
		if (regs != null) {
			regs.getRegisters(createCompositeDMVMContext(update), childrenMonitor(update));
		}
	}

	// Name from the register data (the value comes from the subclass's formatted value retriever).
	protected void updatePropertiesInSessionThread(IPropertiesUpdate[] updates) {
		for (IPropertiesUpdate update : updates) {
			fillName(this, update, IRegisterDMContext.class, (regs, r, rm) -> regs.getRegisterData(r, rm), IRegisters.IRegisterDMData::getName);
		}
	}

	interface DataCall<C, D> {
		void call(IRegisters regs, C ctx, DataRequestMonitor<D> rm);
	}

	// Sets PROP_NAME of the update from the data of its element's context of the type, then completes it.
	static <C extends IDMContext, D> void fillName(AbstractExpressionVMNode node, IPropertiesUpdate update, Class<C> type,
			DataCall<C, D> call, Function<D, String> name) {
		IRegisters regs = node.getSession().getService(IRegisters.class);
		Object e = update.getElement();
		C ctx = e instanceof IDMVMContext ? DMContexts.getAncestorOfType(((IDMVMContext) e).getDMContext(), type) : null;
		if (regs == null || ctx == null) {
			update.done();
			return;
		}
		call.call(regs, ctx, new DataRequestMonitor<D>(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				if (isSuccess()) {
					update.setProperty(PROP_NAME, name.apply(getData()));
				} else {
					update.setStatus(getStatus());
				}
				update.done();
			}
		});
	}

	// The value column is edited as text.
	@Override
	public CellEditor getCellEditor(IPresentationContext context, String columnId, Object element, Composite parent) {
		return columnId == null || columnId.endsWith("VALUE") ? new TextCellEditor(parent) : null; //$NON-NLS-1$
	}
}
