// Stand-in for CDT's DSF run-control service interface: execution contexts and their suspend events.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;

public interface IRunControl {
	interface IExecutionDMContext extends IDMContext {
	}

	interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	boolean isStepping(IExecutionDMContext ctx);
}
