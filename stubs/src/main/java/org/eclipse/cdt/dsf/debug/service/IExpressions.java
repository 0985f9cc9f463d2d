// Stand-in for CDT's DSF expressions service interface: expressions, their sub-expressions and data.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;

public interface IExpressions extends IFormattedValues {
	interface IExpressionDMContext extends IFormattedDataDMContext {
		String getExpression();
	}

	interface IExpressionDMData {
		String getName();

		String getTypeName();
	}

	interface IExpressionChangedDMEvent extends IDMEvent<IExpressionDMContext> {
	}

	IExpressionDMContext createExpression(IDMContext parent, String expression);

	void getSubExpressionCount(IExpressionDMContext ctx, DataRequestMonitor<Integer> rm);

	void getSubExpressions(IExpressionDMContext ctx, DataRequestMonitor<IExpressionDMContext[]> rm);

	// Fails with an error status when the target has no such variable.
	void getExpressionData(IExpressionDMContext ctx, DataRequestMonitor<IExpressionDMData> rm);
}
