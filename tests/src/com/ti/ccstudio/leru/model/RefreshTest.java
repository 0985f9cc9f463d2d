/*
 * Drives the Registers and Expressions views of a running debug session by editing the target file
 * named by the leru.target system property and waiting for the shown values to change. Each test
 * instance reads the file when it is made. After each test, restore writes the file back, turns
 * the engine hooks on again and waits for the Status ID to read 21930. With hooks(false) engine
 * notifications no longer reach the views, so an edit shows up only through Refresh, Continuous
 * Refresh or a hand-made RefreshEvent. Values are polled through RegistersViewTest and
 * ExpressionsViewTest helpers, and fixed sleeps are used only to prove that nothing changed.
 */
package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdateListener;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewSite;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.IdeApplication;
import com.ti.debug.engine.events.data.IRefreshEventData;

/** The Refresh button, Continuous Refresh, and the debug engine's refresh notifications. */
@SuppressWarnings("restriction")
public class RefreshTest {
	static final String REG = IDebugUIConstants.ID_REGISTER_VIEW, EXPR = IDebugUIConstants.ID_EXPRESSION_VIEW;
	/**
	 * Evaluated when the class loads; Paths.get throws there if the leru.target property is unset.
	 */
	static final Path FILE = Paths.get(System.getProperty("leru.target"));
	/**
	 * JUnit 4 makes a new instance for each test method, so this holds the file as it was just
	 * before the running test.
	 */
	final String original = read();
	final IExpressionManager mgr = DebugPlugin.getDefault().getExpressionManager();
	/**
	 * A one-element array because the expression manager adds and removes expressions in arrays;
	 * restore removes it after every test.
	 */
	final IExpression[] counter = { mgr.newWatchExpression("counter") };

	static String read() {
		try {
			return Files.readString(FILE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rewrites the whole file with every occurrence of from replaced; if from is absent the file
	 * is written back unchanged, and a later wait for the new value times out.
	 */
	static void edit(String from, String to) throws Exception {
		Files.writeString(FILE, read().replace(from, to));
	}

	/** The button as the view's toolbar shows it: a tool item there, not only an entry of its manager. */
	static IAction action(String view, String id) {
		// Searches the SWT tool items rather than calling find on the manager, so an action that
		// is contributed but not shown fails the assertion below.
		IAction a = Harness.ui(() -> {
			ToolBarManager bar = (ToolBarManager) ((IViewSite) Harness.view(view).getSite()).getActionBars().getToolBarManager();
			for (ToolItem i : bar.getControl().getItems())
				if (i.getData() instanceof ActionContributionItem && id.equals(((ActionContributionItem) i.getData()).getId()))
					return ((ActionContributionItem) i.getData()).getAction();
			return null;
		});
		assertNotNull(id + " shown in " + view, a);
		return a;
	}

	/** A click on the button: a toggle changes its state first. */
	static void click(IAction a, Boolean checked) {
		Harness.ui(() -> {
			// null leaves the checked state alone, as for push buttons like Refresh and Collapse
			// All.
			if (checked != null)
				a.setChecked(checked);
			a.run();
			return null;
		});
	}

	/** The view model of the Registers or Expressions view. */
	static AbstractDMVMProvider provider(String view) {
		return (AbstractDMVMProvider) Harness.ui(() -> ContinuousRefresh.getHandler(Harness.view(view)));
	}

	/** The engine's notifications reach the views (on) or not (off), so only the buttons refresh them. */
	static void hooks(boolean on) throws Exception {
		for (String v : new String[] { REG, EXPR }) {
			AbstractDMVMProvider vm = provider(v);
			// Any provider that is not a RegViewModel is cast to ExprViewModel, so only the two
			// views in the loop can be handled here.
			LervmBuddy b = vm instanceof RegViewModel ? ((RegViewModel) vm).buddy : ((ExprViewModel) vm).buddy;
			if (on)
				b.addRefreshHook(vm, vm.getPresentationContext(), IdeApplication.thread);
			else
				b.removeRefreshHooks(vm);
			// Waiting on an empty task run by the session's executor lets work already queued
			// there finish before the test goes on.
			vm.getSession().getExecutor().submit(() -> null).get();
		}
	}

	/** The plug-in's Collapse All, which also forgets the expansions to restore. */
	static void collapse() {
		click(action(REG, "com.ti.ccstudio.leru.CollapseAllAction"), null);
	}

	static TreeItem status() throws Exception {
		// Collapsing first clears any expansion the plug-in would restore, so Status is expanded
		// from a known state.
		collapse();
		return RegistersViewTest.expand(null, "Status");
	}

	/** Ends once the Registers view shows the restored file, so its refresh meets no later test. */
	@After
	public void restore() throws Exception {
		mgr.removeExpressions(counter);
		// Hooks go back on before the file is restored, because the wait below expects the
		// engine's notification, not a button, to bring the view back to 21930 (0x55AA in
		// decimal).
		hooks(true);
		Files.writeString(FILE, original);
		RegistersViewTest.waitValue(RegistersViewTest.waitItem(null, "Status"), "ID", "21930");
		collapse();
	}

	@Test
	public void refreshButtons() throws Exception {
		// both buttons on the Expressions view as first opened (the views are reopened only in later tests)
		action(EXPR, ContinuousRefresh.continuousRefreshId);
		mgr.addExpressions(counter);
		TreeItem status = status();
		ExpressionsViewTest.waitValue(null, "counter", "5");
		RegistersViewTest.waitValue(status, "ID", "21930");
		// From here on the edits below reach the views only through the Refresh buttons.
		hooks(false);
		edit("global counter main.c int 5", "global counter main.c int 77");
		edit("register ID 0x55AA", "register ID 0x55AB");
		// The pause gives a stray refresh time to happen, so the next check proves ID still reads
		// 21930 after the edit to 0x55AB.
		Thread.sleep(1500);
		RegistersViewTest.waitValue(status, "ID", "21930");
		// Refresh on Registers shows 21931 (0x55AB), but counter stays at 5 until the Expressions
		// view's own Refresh shows 77.
		click(action(REG, ContinuousRefresh.refreshId), null);
		RegistersViewTest.waitValue(status, "ID", "21931");
		click(action(EXPR, ContinuousRefresh.refreshId), null);
		ExpressionsViewTest.waitValue(null, "counter", "77");
	}

	@Test
	public void continuousRefresh() throws Exception {
		TreeItem status = status();
		RegistersViewTest.waitValue(status, "ID", "21930");
		// Notifications are off, so every cycle counted below comes from Continuous Refresh.
		hooks(false);
		IAction on = action(REG, ContinuousRefresh.continuousRefreshId);
		AtomicInteger cycles = new AtomicInteger();
		// Each viewerUpdatesBegin counts one update cycle of the Registers viewer.
		IViewerUpdateListener l = new IViewerUpdateListener() {
			public void viewerUpdatesBegin() {
				cycles.incrementAndGet();
			}
			public void viewerUpdatesComplete() {}
			public void updateStarted(IViewerUpdate u) {}
			public void updateComplete(IViewerUpdate u) {}
		};
		TreeModelViewer viewer = Harness.ui(RegistersViewTest::viewer);
		viewer.addViewerUpdateListener(l);
		try {
			click(on, true);
			CCSDebugUIPlugin.getDefault().getPreferenceStore().setValue("CONTINUE_REFRESH_INTERVAL", 10);
			edit("register ID 0x55AA", "register ID 0x55AB");
			RegistersViewTest.waitValue(status, "ID", "21931");
			cycles.set(0);
			Thread.sleep(1000);
			// The message names a 100 ms floor for the interval of 10 set above: at most about ten
			// cycles fit in one second, and at least two must happen.
			assertTrue("refreshes in 1 s at the 100 ms floor: " + cycles, cycles.get() >= 2 && cycles.get() <= 10);
			click(on, false);
			// The pause lets a cycle already under way finish before counting starts again.
			Thread.sleep(300);
			cycles.set(0);
			edit("register ID 0x55AB", "register ID 0x55AC");
			Thread.sleep(1000);
			assertEquals("no refresh once off", 0, cycles.get());
			// ACC cannot be read: once it is shown, the button turns itself off
			click(on, true);
			RegistersViewTest.waitValue(status, "ID", "21932");
			RegistersViewTest.expand(null, "CPU");
			Harness.waitFor(() -> !on.isEnabled(), "Continuous Refresh disabled");
		} finally {
			// Runs even on failure; setEnabled(true) undoes the self-disable so that later tests
			// find the button usable.
			viewer.removeViewerUpdateListener(l);
			CCSDebugUIPlugin.getDefault().getPreferenceStore().setToDefault("CONTINUE_REFRESH_INTERVAL");
			click(on, false);
			on.setEnabled(true);
		}
	}

	@Test
	public void engineRefresh() throws Exception {
		TreeItem status = status();
		edit("register ID 0x55AA", "register ID 0x55AB");
		RegistersViewTest.waitValue(status, "ID", "21931");
		// The next notification comes at once only if the views ended the first one's transaction.
		long t = System.currentTimeMillis();
		edit("register ID 0x55AB", "register ID 0x55AC");
		RegistersViewTest.waitValue(status, "ID", "21932");
		// 3.5 s is the test's bound for the second refresh to arrive promptly.
		assertTrue("transaction still open", System.currentTimeMillis() - t < 3500);
		// A notification for another thread ends its transaction and leaves the view alone.
		RegViewModel vm = RegistersViewTest.vm();
		// The event names thread 2 of the same session rather than IdeApplication.thread, so it is
		// not for the thread the view shows.
		RefreshEvent e = new RefreshEvent(vm, new ThreadDMContext(IdeApplication.thread.getSessionId(), 2, null),
			() -> IRefreshEventData.RefreshReason.UserRequested);
		AtomicInteger ended = new AtomicInteger();
		e.setTransaction(ended::incrementAndGet);
		hooks(false);
		edit("register ID 0x55AC", "register ID 0x55AD");
		// Hooks are off and the event names another thread, so after the pause ID must still read
		// 21932, and the counter must show the transaction ended exactly once.
		vm.handleEvent(e);
		Thread.sleep(1500);
		assertEquals(1, ended.get());
		RegistersViewTest.waitValue(status, "ID", "21932");
	}

	@Test
	public void anEngineNotificationHandedOnWithAMonitorCompletesIt() throws Exception {
		for (String v : new String[] { REG, EXPR }) {
			AbstractDMVMProvider vm = provider(v);
			// The Query runs on the session's executor and returns only when handleEvent completes
			// rm; otherwise get times out after 5 seconds and the test fails.
			Query<Object> q = new Query<Object>() {
				@Override
				protected void execute(DataRequestMonitor<Object> rm) {
					RefreshEvent e = new RefreshEvent(vm, IdeApplication.thread, () -> IRefreshEventData.RefreshReason.UserRequested);
					e.setTransaction(() -> {});
					vm.handleEvent(e, rm);
				}
			};
			vm.getSession().getExecutor().execute(q);
			q.get(5, TimeUnit.SECONDS);
		}
	}
}
