// Stand-in for CDT's DSF registers service interface: register groups, registers and bit fields.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * Declares only part of CDT's IRegisters: the data interfaces lack members such as descriptions
 * and readability, and there are no methods to write registers or bit fields.
 */
public interface IRegisters extends IFormattedValues {
	interface IRegisterGroupDMContext extends IFormattedDataDMContext {
	}

	interface IRegisterDMContext extends IFormattedDataDMContext {
	}

	interface IBitFieldDMContext extends IFormattedDataDMContext {
	}

	interface IRegisterGroupDMData {
		String getName();
	}

	interface IRegisterDMData {
		String getName();

		boolean isWriteable();
	}

	interface IBitFieldDMData {
		String getName();

		boolean isWriteable();

		IMnemonic[] getMnemonics();
	}

	interface IMnemonic {
		String getShortName();

		String getLongName();
	}

	void getRegisterGroups(IDMContext parent, DataRequestMonitor<IRegisterGroupDMContext[]> rm);

	void getRegisters(IDMContext parent, DataRequestMonitor<IRegisterDMContext[]> rm);

	void getBitFields(IDMContext parent, DataRequestMonitor<IBitFieldDMContext[]> rm);

	void getRegisterGroupData(IRegisterGroupDMContext ctx, DataRequestMonitor<IRegisterGroupDMData> rm);

	void getRegisterData(IRegisterDMContext ctx, DataRequestMonitor<IRegisterDMData> rm);

	void getBitFieldData(IBitFieldDMContext ctx, DataRequestMonitor<IBitFieldDMData> rm);

	void findRegisterGroup(IDMContext parent, String expression, DataRequestMonitor<IRegisterGroupDMContext> rm);

	void findRegister(IDMContext parent, String expression, DataRequestMonitor<IRegisterDMContext> rm);

	void findBitField(IDMContext parent, String expression, DataRequestMonitor<IBitFieldDMContext> rm);
}
