// Stand-in for the host debugger's thread started event.
package com.ti.ccstudio.debug.service.events;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl;

public class ThreadStartedEvent extends AbstractDMEvent<IRunControl.IExecutionDMContext> {
	public ThreadStartedEvent(IRunControl.IExecutionDMContext ctx) {
		super(ctx);
	}
}
