// Stand-in for CDT's DSF executor interface: the single thread on which a session's services run.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

public interface DsfExecutor extends ScheduledExecutorService {
	boolean isInExecutorThread();
}
