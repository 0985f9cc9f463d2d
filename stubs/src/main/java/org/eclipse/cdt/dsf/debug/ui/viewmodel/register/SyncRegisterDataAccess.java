// Stand-in for CDT's synchronous register data access: blocking reads/writes of register elements for UI-thread callers.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues.IFormattedDataDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;

public class SyncRegisterDataAccess {
	private final DsfSession fSession;

	public SyncRegisterDataAccess(DsfSession session) {
		fSession = session;
	}

	// Runs the call on the session executor and waits (5 s); null on any failure. Not for the session thread.
	private <V> V query(java.util.function.BiConsumer<IRegisters, DataRequestMonitor<V>> call) {
		Query<V> q = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				IRegisters regs = fSession.getService(IRegisters.class);
				if (regs == null) {
					rm.done();
				} else {
					call.accept(regs, rm);
				}
			}
		};
		try {
			fSession.getExecutor().execute(q);
			return q.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			return null;
		}
	}

	private static <V extends IDMContext> V dmc(Object element, Class<V> type) {
		return element instanceof IDMVMContext ? DMContexts.getAncestorOfType(((IDMVMContext) element).getDMContext(), type) : null;
	}

	public IRegisters.IBitFieldDMData readBitField(Object element) {
		IRegisters.IBitFieldDMContext ctx = dmc(element, IRegisters.IBitFieldDMContext.class);
		return ctx == null ? null : query((regs, rm) -> regs.getBitFieldData(ctx, rm));
	}

	public IRegisters.IRegisterDMData readRegister(Object element) {
		IRegisters.IRegisterDMContext ctx = dmc(element, IRegisters.IRegisterDMContext.class);
		return ctx == null ? null : query((regs, rm) -> regs.getRegisterData(ctx, rm));
	}

	// The element's own register or bit-field context (the nearest formatted one).
	public String getFormattedValue(Object element, String formatId) {
		IFormattedDataDMContext ctx = dmc(element, IFormattedDataDMContext.class);
		return ctx == null ? null : query((regs, rm) -> regs.getFormattedValue(ctx, formatId, rm));
	}

	// Error message, or null when written.
	public String writeValue(Object element, String value, String formatId) {
		IFormattedDataDMContext ctx = dmc(element, IFormattedDataDMContext.class);
		if (ctx == null) {
			return "No register element"; //$NON-NLS-1$
		}
		String result = query((regs, rm) -> regs.writeValue(ctx, value, formatId, new RequestMonitor(null, rm) {
			@Override
			protected void handleSuccess() {
				rm.setData("");  //$NON-NLS-1$
				rm.done();
			}
		}));
		return "".equals(result) ? null : "Write failed"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
