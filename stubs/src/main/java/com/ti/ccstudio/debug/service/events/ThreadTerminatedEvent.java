// Stand-in for the host debugger's thread terminated event.
package com.ti.ccstudio.debug.service.events;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl;

public class ThreadTerminatedEvent extends AbstractDMEvent<IRunControl.IExecutionDMContext> {
	public ThreadTerminatedEvent(IRunControl.IExecutionDMContext ctx) {
		super(ctx);
	}
}
