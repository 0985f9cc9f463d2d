package com.ti.ccstudio.leru.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.FrameworkUtil;

import com.ti.ccstudio.debug.ui.IdeApplication;

/**
 * Runs every *Test class of this fragment in the live workbench once the host's debug session is up and both views
 * have their input; prints "N passed, N failed" and exits. Also the tests' helpers.
 */
public class Harness implements IStartup {
	static final long TIMEOUT = 60000;

	@Override
	public void earlyStartup() {
		new Thread(Harness::runAll, "tests").start();
	}

	private static void runAll() {
		int code = 1;
		try {
			waitFor(() -> IdeApplication.thread != null, "the host's debug session");
			waitFor(() -> ui(() -> viewer(IDebugUIConstants.ID_EXPRESSION_VIEW).getInput() != null
				&& viewer(IDebugUIConstants.ID_REGISTER_VIEW).getInput() != null), "the views' input");
			Result r = new JUnitCore().run(testClasses());
			for (Failure f : r.getFailures()) {
				System.out.println("FAILED " + f.getTestHeader());
				System.out.println(f.getTrace());
			}
			System.out.println((r.getRunCount() - r.getFailureCount()) + " passed, " + r.getFailureCount() + " failed"
				+ (r.getIgnoreCount() > 0 ? ", " + r.getIgnoreCount() + " skipped" : ""));
			code = r.wasSuccessful() && r.getRunCount() > 0 ? 0 : 1;
		} catch (Throwable e) {
			System.out.println("the tests could not run:");
			e.printStackTrace(System.out);
		}
		System.out.flush();
		System.exit(code);
	}

	private static Class<?>[] testClasses() throws ClassNotFoundException {
		List<String> names = new ArrayList<>();
		Enumeration<URL> e = FrameworkUtil.getBundle(Harness.class).findEntries("/", "*Test.class", true);
		while (e != null && e.hasMoreElements()) {
			String p = e.nextElement().getPath();
			if (!p.contains("$"))
				names.add(p.substring(1, p.length() - 6).replace('/', '.'));
		}
		Collections.sort(names);
		List<Class<?>> classes = new ArrayList<>();
		for (String n : names)
			classes.add(Harness.class.getClassLoader().loadClass(n));
		return classes.toArray(new Class<?>[0]);
	}

	/** Runs the call on the UI thread and returns its result (its exception is rethrown as a RuntimeException). */
	static <T> T ui(Callable<T> call) {
		Object[] out = new Object[1];
		Throwable[] err = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				out[0] = call.call();
			} catch (Throwable t) {
				err[0] = t;
			}
		});
		if (err[0] != null)
			throw err[0] instanceof RuntimeException ? (RuntimeException) err[0] : new RuntimeException(err[0]);
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}

	/** Polls the condition (off the UI thread) until it holds; fails after TIMEOUT. */
	static void waitFor(BooleanSupplier cond, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Expands the item as a user's click does: once it shows an expander, the tree's Expand event, then the item
	 * opens. The Expand event keeps a pending restore of the view's state from collapsing it again.
	 */
	static void userExpand(TreeItem item) throws InterruptedException {
		waitFor(() -> ui(() -> item.getItemCount() > 0), "an expander on " + ui(() -> item.getText(0)));
		ui(() -> {
			Event e = new Event();
			e.item = item;
			item.getParent().notifyListeners(SWT.Expand, e);
			item.setExpanded(true);
			return null;
		});
	}

	/** The open view with this id (call on the UI thread). */
	static IViewPart view(String id) {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(id);
	}

	/** The tree viewer of the Expressions or Registers view (call on the UI thread). */
	static TreeModelViewer viewer(String id) {
		return (TreeModelViewer) ((AbstractDebugView) view(id)).getViewer();
	}
}
