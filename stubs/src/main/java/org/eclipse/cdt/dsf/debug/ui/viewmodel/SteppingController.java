// Stand-in for CDT's DSF stepping controller: counts steps queued but not yet run (none here: steps are not queued).
package org.eclipse.cdt.dsf.debug.ui.viewmodel;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

public class SteppingController {
	public int getPendingStepCount(IExecutionDMContext ctx) {
		return 0;
	}
}
