// Stand-in for the host debugger's formatted-values extension: views contribute the format of elements shown without one.
package com.ti.ccstudio.lerm.base;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;

public interface IExtFormattedValues {
	interface IFormatContributor {
		void getFormat(IFormattedValues.IFormattedDataDMContext ctx, DataRequestMonitor<String> rm);
	}

	void addFormatContributor(IFormatContributor contributor);

	void removeFormatContributor(IFormatContributor contributor);
}
