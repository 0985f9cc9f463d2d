// Stand-in for CDT's DSF formatted-values service interface: values of data contexts in a chosen number format.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IFormattedValues {
	String NATURAL_FORMAT = "NATURAL.Format";
	String DECIMAL_FORMAT = "DECIMAL.Format";
	String HEX_FORMAT = "HEX.Format";
	String OCTAL_FORMAT = "OCTAL.Format";
	String BINARY_FORMAT = "BINARY.Format";

	interface IFormattedDataDMContext extends IDMContext {
	}

	void getFormattedValue(IFormattedDataDMContext ctx, String formatId, DataRequestMonitor<String> rm);

	void writeValue(IFormattedDataDMContext ctx, String value, String formatId, RequestMonitor rm);
}
