// Stand-in for CDT's DSF query: runs an asynchronous request on an executor and lets another thread wait for its result.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;

/**
 * Runs execute() at most once and lets get() wait on a latch; cancel() ends the wait at once, and
 * get() then throws CancellationException. Unlike CDT's Query, this stub implements Runnable
 * directly instead of extending DsfRunnable.
 */
public abstract class Query<V> implements Runnable, Future<V> {
	private final CountDownLatch fLatch = new CountDownLatch(1);
	private final AtomicBoolean fStarted = new AtomicBoolean();
	private volatile V fResult;
	private volatile Throwable fError;
	private volatile boolean fCanceled;

	protected Query() {
	}

	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		if (fStarted.getAndSet(true) || fLatch.getCount() == 0) {
			return;
		}
		DataRequestMonitor<V> rm = new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				if (isSuccess()) {
					fResult = getData();
				} else {
					fError = new CoreException(getStatus());
				}
				fLatch.countDown();
			}

			@Override
			public boolean isCanceled() {
				return fCanceled || super.isCanceled();
			}
		};
		try {
			execute(rm);
		} catch (Throwable t) {
			fError = t;
			fLatch.countDown();
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (fLatch.getCount() == 0) {
			return false;
		}
		fCanceled = true;
		fLatch.countDown();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fCanceled;
	}

	@Override
	public boolean isDone() {
		return fLatch.getCount() == 0;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		fLatch.await();
		return result();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fLatch.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return result();
	}

	private V result() throws ExecutionException {
		if (fCanceled) {
			throw new CancellationException();
		}
		if (fError != null) {
			throw new ExecutionException(fError);
		}
		return fResult;
	}
}
