// Stand-in for CDT's cast-to-type support of the variable nodes; the simulated target has no casts, so it only holds its parts.
package org.eclipse.cdt.dsf.debug.internal.ui.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.SyncVariableDataAccess;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;

public class DsfCastToTypeSupport {
	final DsfSession fSession;
	final AbstractVMProvider fProvider;
	final SyncVariableDataAccess fAccess;

	public DsfCastToTypeSupport(DsfSession session, AbstractVMProvider provider, SyncVariableDataAccess access) {
		fSession = session;
		fProvider = provider;
		fAccess = access;
	}
}
