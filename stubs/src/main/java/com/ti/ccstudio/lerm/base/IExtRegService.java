// Stand-in for the host debugger's extended register service: paged registers and bit fields, cache flush.
package com.ti.ccstudio.lerm.base;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IBitFieldDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IRegisterDMContext;

// ctx may be a composite context: the group / register is found among its ancestors.
public interface IExtRegService {
	void getRegistersCount(IDMContext ctx, DataRequestMonitor<Integer> rm);

	void getRegisters(IDMContext ctx, int offset, int length, DataRequestMonitor<IRegisterDMContext[]> rm);

	void getBitFieldsCount(IDMContext ctx, DataRequestMonitor<Integer> rm);

	void getBitFields(IDMContext ctx, int offset, int length, DataRequestMonitor<IBitFieldDMContext[]> rm);

	// Drops cached target state for the thread in ctx (any thread when null); the next reads go to the target.
	void flushCache(IDMContext ctx);
}
