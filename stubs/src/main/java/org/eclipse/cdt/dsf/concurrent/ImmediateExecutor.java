// Stand-in for CDT's DSF immediate executor: runs the task at once in the calling thread.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class ImmediateExecutor implements Executor {
	private static final ImmediateExecutor INSTANCE = new ImmediateExecutor();

	public static ImmediateExecutor getInstance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
