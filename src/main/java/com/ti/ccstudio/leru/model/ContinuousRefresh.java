/*
 * Keeps the expression, register and variable debug views refreshing on a timer while a toolbar
 * toggle is on, and adds that toggle and a one-shot refresh button to their toolbars. All
 * scheduling state is static and guarded by the clients map's monitor: one daemon Timer, one
 * Client per view model, and a preference listener that is registered only while clients exist.
 * Each refresh is a chain: a RefreshTask calls refreshFor on the timer thread, the viewer's update
 * cycle then finishes in the Client, and only then is the next task scheduled. So refreshes are
 * spaced by the interval after each finished cycle, not fired at a fixed rate.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.lerm.base.IExprFmtDataDMContext;
import com.ti.ccstudio.lerm.base.IRegContextExt;
import com.ti.ccstudio.leru.Activator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.IFormattedValueVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ITreeModelViewer;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdateListener;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Utility class for continuous refresh functionality
 */
@SuppressWarnings("restriction")
public class ContinuousRefresh {
	
	/**
	 * One timer is shared by every client; it is created in scheduleTask and cancelled and nulled
	 * when the last client goes, and reschedule reads null as stopped.
	 */
	private static Timer refreshTimer = null;
	// viewmodel-client pairs that have established continuous refresh
	private static HashMap<IMyVMProvider, Client> clients = new HashMap<IMyVMProvider, Client>(4);
	/**
	 * -1 means not yet read from preferences; getInterval loads it on first use, and setInterval
	 * keeps it at 100 ms or more.
	 */
	private static int interval = -1;
	/**
	 * Updated by the preference listener and read by each Client when an update completes.
	 */
	static boolean autoDisable = true;
	/**
	 * Non-null exactly while it is registered on the preference store, so hooking and unhooking
	 * happen once each.
	 */
	private static RefreshPropListener refreshPropListener = null;

	/**
	 * Toolbar contribution ids that alignState and viewerUpdatesComplete use to find the installed
	 * actions again.
	 */
	final static String continuousRefreshId = "com.ti.ccstudio.leru.view.continuousrefresh";	//$NON-NLS-1$
	final static String refreshId = "com.ti.ccstudio.leru.view.refresh";	//$NON-NLS-1$
	
	
	/**
	 * Ties one view model to its workbench part and listens to the part's tree viewer, so it
	 * learns when the refresh it triggered has been fully updated.
	 */
	private static class Client implements IViewerUpdateListener {
		private final IMyVMProvider viewmodel;
		private final IWorkbenchPart part;
		/**
		 * The single pending or running task; createTask replaces it and cancelTask nulls it.
		 */
		private RefreshTask refreshTask;
		private boolean viewerUpdatesBegin = false;
		private boolean bad = false;
		/* ctor */
		Client(IMyVMProvider vm, IWorkbenchPart pt) {
			viewmodel = vm; part = pt;
			// hooking
			if (part instanceof IDebugView) {
				Viewer viewer = ((IDebugView)part).getViewer();
				if (viewer instanceof ITreeModelViewer) {
					ITreeModelViewer tmv = (ITreeModelViewer)viewer;
					tmv.addViewerUpdateListener(this);
				}
			}
		}
		/* create refresh task for this client, cancelling the previous one */
		RefreshTask createTask() {
			// Cancelling the old task first leaves at most one pending task per client, so
			// changing the interval does not double the refresh rate.
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
			refreshTask = new RefreshTask(this);
			return refreshTask;
		}
		/* cancel refresh task for this client */
		void cancelTask() {
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
			// unhooking
			if (part instanceof IDebugView) {
				Viewer viewer = ((IDebugView)part).getViewer();
				if (viewer instanceof ITreeModelViewer) {
					ITreeModelViewer tmv = (ITreeModelViewer)viewer;
					tmv.removeViewerUpdateListener(this);
				}
			}
		}
		IMyVMProvider getViewModel() { return viewmodel; }
		IWorkbenchPart getPart() { return part; }
		// IViewerUpdateListener
		public void viewerUpdatesBegin() {
			/* Only track update cycles while a refresh task exists; the error
			 * state is reset at the start of every cycle
			 */
			if (refreshTask != null) {
				viewerUpdatesBegin = true;
				bad = false;
			}
		}
		
		public void updateStarted(IViewerUpdate update) {}
		
		public void updateComplete(IViewerUpdate update) {
			// With auto-disable off, bad stays false, so every qualifying cycle reschedules.
			if ( !ContinuousRefresh.autoDisable ) return;
			TreePath elementPath = update.getElementPath();
			if (elementPath != null) {
				// The last segment is the element this update was for; only formatted-value
				// elements backed by register or expression contexts are checked.
				Object lastSegment = elementPath.getLastSegment();
				if (lastSegment instanceof IFormattedValueVMContext) {
					Object dmContext = ((IFormattedValueVMContext)lastSegment).getAdapter(IDMContext.class);
					if (dmContext instanceof IRegContextExt) {
						if (((IRegContextExt)dmContext).was()) bad = true;
					}
					else if (dmContext instanceof IExprFmtDataDMContext) {
						if (((IExprFmtDataDMContext)dmContext).was()) bad = true;
					}
				}
			}
		}
		
		public void viewerUpdatesComplete() {
			// refreshCalled is true only after the current task has called refreshFor, and
			// reschedule always makes a fresh task with it false, so each timer refresh leads to
			// at most one reschedule however many cycles follow.
			if (refreshTask != null 
			  &&refreshTask.refreshCalled 
			  &&viewerUpdatesBegin) {
				if ( !bad ) { // do schedule if workflow is OK
					// Uses the normal interval; reschedule drops the request if this client was
					// removed meanwhile.
					ContinuousRefresh.reschedule(this, getInterval(false));
				}
				else {
					// disable the continuous refresh automatically
					try {
						// No task is scheduled here, so the chain stops; the toggle is found by id
						// and greyed out, and any failure, such as a site that is not an
						// IViewSite, is ignored.
						IToolBarManager tbmgr = ((IViewSite)part.getSite()).getActionBars().getToolBarManager();
						IContributionItem ci = tbmgr.find(continuousRefreshId);
						if (ci instanceof ActionContributionItem) {	// must be true actually
							IAction action = ((ActionContributionItem)ci).getAction();
							action.setEnabled(false);
						}
					}
					catch (Exception ex) {}
				}
			}
			// Reset in every case so that only a cycle that reports its begin can count next time.
			viewerUpdatesBegin = false;
		}

	}
	
	/**
	 * One timer firing for one client; refreshCalled tells the Client that this firing actually
	 * issued a refresh.
	 */
	private static class RefreshTask extends TimerTask {
		private final Client client;
		boolean refreshCalled = false;
		RefreshTask(Client owner) { client = owner; }
		public void run() { // Note. NO lock held while executing this method
			IMyVMProvider vm = client.getViewModel();
			// Returns without rescheduling, so the chain ends; the client stays registered until
			// cancelTask removes it.
			if (vm.isDisposed()) return; // don't schedule more refresh related stuff
			ThreadDMContext threadctx = getContextForRefresh();
			// With no usable context the refresh is skipped and retried after the 100 ms catch-up
			// delay, not the full interval.
			if (threadctx != null) {
				// Set before refreshFor so the update cycle that this refresh starts already
				// qualifies for rescheduling.
				refreshCalled = true;
				vm.refreshFor(threadctx);
			}
			else {
				// schedule itself again...
				ContinuousRefresh.reschedule(client, getInterval(true));
			}
		}
		/**
		 * Returns null when there is no part, no thread context for its site, an active cell
		 * editor, or any exception; each null leads to a catch-up retry.
		 */
		private ThreadDMContext getContextForRefresh() {
			try {
				IWorkbenchPart part = client.getPart();
				ThreadDMContext ctx = part==null?null:LervmBuddy.getThreadDMContext(part.getSite());
				if (ctx==null) return null;
				// for AbstractDebugView
				if (part instanceof AbstractDebugView) {
					Viewer viewer = ((AbstractDebugView)part).getViewer();
					if (viewer instanceof ColumnViewer) {
						boolean active = ((ColumnViewer)viewer).isCellEditorActive();
						// Refreshing would disturb a value the user is typing, so the refresh
						// waits until editing ends.
						if (active) return null; // don't refresh while in editing
					}
				}
				return ctx;
			}
			catch (Exception ex) { 
				return null; 
			}
		}
	}
	
	/**
	 * Applies preference changes to a running refresh, ignoring events whose value did not change
	 * or has the wrong type.
	 */
	private static class RefreshPropListener implements IPropertyChangeListener {
		RefreshPropListener() {}
		public void propertyChange(PropertyChangeEvent event) {
			if (event == null) return;
			if ("CONTINUE_REFRESH_INTERVAL".equals(event.getProperty()) //$NON-NLS-1$
				 && !event.getOldValue().equals(event.getNewValue())
			   && event.getNewValue() instanceof Integer) {
				// Goes through setInterval, which clamps and reschedules every client; e.g.
				// changing 1000 to 50 stores 100 and replaces each pending task with one due in
				// 100 ms.
				setInterval((Integer)event.getNewValue(), true);
			}
			if ("CONTINUE_REFRESH_AUTO_DISABLE_ON_SEVERE_ERROR".equals(event.getProperty()) //$NON-NLS-1$
				 && !event.getOldValue().equals(event.getNewValue())
			   && event.getNewValue() instanceof Boolean) {
				ContinuousRefresh.autoDisable = (Boolean)event.getNewValue();
			}
		}
	}

	/* ctor */
	public ContinuousRefresh() {}
	
	/* cancel all refresh tasks */
	public void dispose() {
		// The state is static, so disposing any instance stops refreshing for every view.
		cancelAll();
	}
	
	private static void cancelAll() {
		Collection<Client> local = null;
		synchronized (clients) { // must lock. otherwise possible access exception
			// Copies and clears under the lock, then cancels the clients after releasing it, so
			// any reschedule that runs in between finds its client gone and does nothing.
			local = new ArrayList<Client>(clients.values());
			clients.clear();
			if (refreshTimer != null) {
				refreshTimer.cancel(); refreshTimer = null;
			}
			if (refreshPropListener != null) {
				unhookRefreshPropListener(refreshPropListener);
				refreshPropListener = null;
			}
		}
		if (local != null) {
			for (Client client : local) {
				client.cancelTask();
			}
		}
	}
	
	/**
	 * Removes one view model's client and unhooks it; when none remain, the timer and preference
	 * listener are released, and a later scheduleTask creates them again.
	 */
	static void cancelTask(IMyVMProvider vm) { /* cancel refresh for one viewmodel */
		synchronized (clients) {
			Client client = clients.remove(vm);
			if (client != null) {
				client.cancelTask();
			}			
			if (clients.isEmpty()) {
				if (refreshTimer != null) {
					refreshTimer.cancel(); refreshTimer = null;
				}
				if (refreshPropListener != null) {
					unhookRefreshPropListener(refreshPropListener);
					refreshPropListener = null;
				}
			}
		}
	}
	
	/* schedule (or re-schedule) refresh delays */
	static void reschedule(Client client, long delay) {
		if (client == null) return;
		// A null timer means the last client was removed, and a client no longer registered was
		// cancelled, so this silently ends the chain instead of scheduling onto a cancelled timer.
		// The lock keeps cancelTask from running in between.
		synchronized (clients) {
			// The identity check also rejects a stale Client object for a view model that was
			// re-registered with a new one.
			if (refreshTimer != null && clients.get(client.getViewModel()) == client) {
				RefreshTask task = client.createTask();
				refreshTimer.schedule(task, delay);
			}
		}
	}
	
	/**
	 * The nested lock in reschedule is the same monitor and re-entrant, and reschedule does not
	 * change the map, so iterating its live values here is allowed.
	 */
	private static void rescheduleAll(long delay) {
		synchronized (clients) { // must lock. otherwise possible access exception
			Collection<Client> local = clients.values();
			for (Client client : local) {
				reschedule(client, delay);
			}
		}		
	}
	
	/**
	 * Part is used only when a new Client is made; calling again for a registered view model just
	 * replaces its pending task.
	 */
	private static void scheduleTask(IMyVMProvider vm, IWorkbenchPart part, long delay) {
		if (vm == null) return;
		synchronized (clients) { // must lock. otherwise possible access exception
			Client client = clients.get(vm);
			if (client == null) {
				client = new Client(vm, part);
				clients.put(vm, client);
			}
			if (refreshTimer == null) {
				// A daemon thread, so the timer does not keep the JVM running.
				refreshTimer = new Timer("Continuous Refresh Thread", true);  //$NON-NLS-1$
			}			
			if (refreshPropListener == null) {
				refreshPropListener = new RefreshPropListener();
				hookRefreshPropListener(refreshPropListener);
			} 
			RefreshTask task = client.createTask();
			refreshTimer.schedule(task, delay);
		}
	}
	
	private static void hookRefreshPropListener(IPropertyChangeListener listener) {
		if (listener == null) return;
		IPreferenceStore store = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		if (store == null) return;
		store.addPropertyChangeListener(listener);
		return;
	}
	
	private static void unhookRefreshPropListener(IPropertyChangeListener listener) {
		if (listener == null) return;
		IPreferenceStore store = CCSDebugUIPlugin.getDefault().getPreferenceStore();
		if (store == null) return;
		store.removePropertyChangeListener(listener);
		return;
	}	
		
	/* to retrieve the current refresh interval, in millisecond */
	static int getInterval(boolean catchup) {
		// Loads lazily; the store's int, 0 if unset, is clamped, so an unset preference gives 100
		// ms.
		if (interval == -1) {
			int value = -1;
			try {
				IPreferenceStore store = CCSDebugUIPlugin.getDefault().getPreferenceStore();
				value = store.getInt("CONTINUE_REFRESH_INTERVAL"); //$NON-NLS-1$
			} catch(Exception e) {
				// Falls back to one second when the store cannot be read.
				value = 1000;
			}
			// Passes false so the first load does not reschedule clients.
			setInterval(value, false);
		}
		// Catch-up retries always use 100 ms, whatever the preference.
		return catchup?100:interval;
	}
	
	static void setInterval(int value, boolean refreshall) {
		// Values under 100 become 100: 20 gives 100, 1500 stays 1500.
		int newvalue = value<100?100:value;
		// An unchanged value does nothing, so a repeated event does not reset the pending timers.
		if (interval != newvalue) {
			interval = newvalue;
			if (refreshall) rescheduleAll(interval);
		}
	}

	
/* ======================================================================
 * these methods are used for debugger UI related staff
 */

	static IMyVMProvider getHandler(IWorkbenchPart part) {
		if (part == null) return null;
		IWorkbenchPartSite site = part.getSite();
		String sid = site.getId();	
		
		// only the expression, register and variable views are handled;
		// their view ids are hard-coded here
		if ("org.eclipse.debug.ui.ExpressionView".equals(sid) //$NON-NLS-1$
			|| "org.eclipse.debug.ui.RegisterView".equals(sid) //$NON-NLS-1$
			|| "org.eclipse.debug.ui.VariableView".equals(sid) //$NON-NLS-1$
			) {
			// Returns null when the part's provider does not implement IMyVMProvider, which also
			// turns the actions off through canHandle.
			IVMProvider vmProvider = VMHandlerUtils.getVMProviderForPart(part);
			if (vmProvider instanceof IMyVMProvider) {
				return (IMyVMProvider)vmProvider;
			}
		}
		return null;
	}
	
	static boolean canHandle(IWorkbenchPart part) {
		if (getHandler(part) != null) return true;
		return false;
	}

	/**
	 * Turning on runs the first refresh after 10 ms; turning off removes the client; parts with no
	 * handler are ignored.
	 */
	static void setContinuousRefresh(IWorkbenchPart part, boolean refreshon) {
		IMyVMProvider handler = getHandler(part);
		if (handler == null) return; /* not performing the continuous refresh */
		if (refreshon) {
			scheduleTask(handler, part, 10);
		}
		else {
			cancelTask(handler);
		}
	}

	/**
	 * Shared base of the toolbar actions; it registers as part and debug-context listener on
	 * construction and removes both when its own part closes, so the part, its site and its page
	 * must exist.
	 */
	abstract static class ContextAction 
			extends Action
			implements IDebugContextListener, IPartListener {
		protected IWorkbenchPart part;
		
		/* ctor */
		public ContextAction(IWorkbenchPart initialPart, String text, int style) { 
			super(text, style);
			part = initialPart;
			part.getSite().getPage().addPartListener(this);
			DebugUITools.addPartDebugContextListener(part.getSite(), this);
		}
		
		public void partOpened(IWorkbenchPart part) {}
		
		public void partDeactivated(IWorkbenchPart part) {}
		
		public void partClosed(IWorkbenchPart closedPart) {
			// Close events for other parts are ignored.
			if (closedPart.equals(part)) {
				part.getSite().getPage().removePartListener(this);
				DebugUITools.removePartDebugContextListener(part.getSite(), this);
			}
		}
		
		public void partBroughtToTop(IWorkbenchPart part) {}
		
		public void partActivated(IWorkbenchPart part) {}

	}
	
	static class ContinuousRefreshAction extends ContextAction implements IDebugContextListener, IPartListener {
		
		/* ctor */
		ContinuousRefreshAction(IWorkbenchPart part0) {  
			super(part0, ExtMsg.ContinuousRefreshItem_Label, AS_CHECK_BOX);
			setToolTipText(ExtMsg.ContinuousRefreshItem_Label);
			setId(continuousRefreshId);
			setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(Activator.getDefault().getBundle().getSymbolicName(), "icons/continuousrefresh.gif")); //$NON-NLS-1$
		}	

		public void run() {
			// For check-box actions JFace flips the checked state before run, so isChecked is
			// already the new state.
			ContinuousRefresh.setContinuousRefresh(part, isChecked());
		}
		
		/* implementation of 'IDebugContextListener' interface method */
		public void debugContextChanged(DebugContextEvent event) {			
			// Recomputed on every debug context change; this can also re-enable a toggle that
			// auto-disable greyed out.
			setEnabled(canHandle(part));
		}

	}
	
	/**
	 * Push button that asks the view model for one refresh at once, outside the timer chain.
	 */
	static class RefreshAction extends ContextAction implements IDebugContextListener, IPartListener {
		
		RefreshAction(IWorkbenchPart part0) {
			super(part0, ExtMsg.RefreshItem_Label, AS_PUSH_BUTTON);
			setToolTipText(ExtMsg.RefreshItem_Label);
			setId(refreshId);
			setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(Activator.getDefault().getBundle().getSymbolicName(), "icons/refresh.gif")); //$NON-NLS-1$
		}	

		public void run() {
			IMyVMProvider handler = ContinuousRefresh.getHandler(part);
			if (handler != null) {
				handler.refreshFor(LervmBuddy.getThreadDMContext(this.part.getSite()));
			}
			return;
		}
		
		/* implementation of 'IDebugContextListener' interface method */
		public void debugContextChanged(DebugContextEvent event) {			
			setEnabled(canHandle(part));
		}
	}
	
	static void alignState(final IWorkbenchPart part, final boolean supportContRefresh) { /* align state to the new part */
		try {
			// A part whose site is not an IViewSite fails this cast, and the exception is caught
			// and ignored.
			IViewSite viewsite = (IViewSite)part.getSite();
			// Toolbar changes must run on the UI thread; the caller returns before they happen.
			viewsite.getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
				try {
					IToolBarManager tbmgr = ((IViewSite)part.getSite()).getActionBars().getToolBarManager();
					IMenuManager menumgr = ((IViewSite)part.getSite()).getActionBars().getMenuManager();
					menumgr.getItems();
					IContributionItem[] items = tbmgr.getItems();
					for (IContributionItem item : items) {
						String iid = item.getId();
						// Removes these stock toolbar items by id so the actions added below are
						// the refresh controls shown.
						if (iid != null
						 && ("org.eclipse.debug.ui.ShowTypesAction".equals(iid) //$NON-NLS-1$
							|| "org.eclipse.debug.ui.ToggleObjectBrowsersAction".equals(iid) //$NON-NLS-1$
							|| "org.eclipse.cdt.dsf.debug.ui.expressions.viewmodel.update.actions.refresh".equals(iid) //$NON-NLS-1$
							|| "org.eclipse.cdt.dsf.debug.ui.registers.viewmodel.update.actions.refresh".equals(iid) //$NON-NLS-1$
							|| "org.eclipse.cdt.dsf.debug.ui.variables.viewmodel.update.actions.refresh".equals(iid)) ) { //$NON-NLS-1$
							tbmgr.remove(item);
						}
					}
					if (supportContRefresh) {
						// If the toggle already exists, its checked state is re-applied to start
						// or stop refreshing; otherwise a new, unchecked toggle is added, and
						// nothing refreshes until it is clicked.
						IContributionItem ci = tbmgr.find(continuousRefreshId); // search by id in toolbar
						if (ci instanceof ActionContributionItem) {
							ContinuousRefresh.setContinuousRefresh(part, ((ActionContributionItem)ci).getAction().isChecked());
						}
						else tbmgr.insertBefore("pinGroup", new ActionContributionItem(new ContinuousRefreshAction(part))); //$NON-NLS-1$
					}
					IContributionItem ci = tbmgr.find(refreshId); // search by id
					// Adds the refresh button only once per toolbar.
					if (ci == null) {
						tbmgr.insertBefore("additions", new ActionContributionItem(new RefreshAction(part))); //$NON-NLS-1$
					}
				} 
				catch (Exception ex) { }
				}
			});
		}
		catch (Exception e) { 
		}
	}

}
