// Stand-in for the host debugger's suspended event: a thread stopped.
package com.ti.ccstudio.debug.service.events;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl;

public class SuspendedEvent extends AbstractDMEvent<IRunControl.IExecutionDMContext> implements IRunControl.ISuspendedDMEvent {
	public SuspendedEvent(IRunControl.IExecutionDMContext ctx) {
		super(ctx);
	}
}
