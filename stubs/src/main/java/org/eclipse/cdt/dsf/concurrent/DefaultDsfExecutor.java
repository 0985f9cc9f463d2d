// Stand-in for CDT's default DSF executor: one daemon thread, scheduling supported.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {
	private volatile Thread fThread;

	public DefaultDsfExecutor() {
		this("DSF executor");
	}

	public DefaultDsfExecutor(String name) {
		super(1);
		setThreadFactory(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			fThread = t;
			return t;
		});
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == fThread;
	}

	// Tasks given to execute() are wrapped in futures, which would swallow their exceptions: print them.
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone() && !((Future<?>) r).isCancelled()) {
			try {
				((Future<?>) r).get();
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (t != null) {
			System.err.println("Exception in DSF executor task:");
			t.printStackTrace();
		}
	}
}
