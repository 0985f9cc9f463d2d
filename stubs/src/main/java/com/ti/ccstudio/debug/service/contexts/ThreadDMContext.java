// Stand-in for the host debugger's thread context: an execution context of the session, with the engine user that drives refreshes.
package com.ti.ccstudio.debug.service.contexts;

import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;

import com.ti.debug.engine.IDspUser;

public class ThreadDMContext extends AbstractDMContext implements IRunControl.IExecutionDMContext {
	private final int fThreadId;
	private final IDspUser fUser;

	public ThreadDMContext(String sessionId, int threadId, IDspUser user) {
		super(sessionId, new IDMContext[0]);
		fThreadId = threadId;
		fUser = user;
	}

	public IDspUser getUser() {
		return fUser;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && ((ThreadDMContext) obj).fThreadId == fThreadId;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + fThreadId;
	}

	@Override
	public String toString() {
		return "thread " + fThreadId;
	}
}
