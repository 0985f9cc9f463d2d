// Stand-in for CDT's cast-to-type support of the variable nodes; the simulated target has no casts, so it does nothing.
package org.eclipse.cdt.dsf.debug.internal.ui.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.SyncVariableDataAccess;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;

public class DsfCastToTypeSupport {
	public DsfCastToTypeSupport(DsfSession session, AbstractVMProvider provider, SyncVariableDataAccess access) {
	}
}
