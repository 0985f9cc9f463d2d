/*
 * Supports a debug view model: it saves and restores view state as XML mementos in the plugin
 * preference store, resolves number format ids, and decides whether incoming debug events should
 * reach the view. Its one instance field maps thread contexts to refresh hooks. Every change to
 * that map runs inside a runnable or request monitor handed to a DSF session executor. Each hook
 * listens to a thread's DSP user and turns probe-point or user-requested refreshes into
 * RefreshEvents, which it posts to the view model provider. A viewer update listener then marks
 * pending refresh events as begun, ended or impossible to update, following the tree viewer's
 * update cycle.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.leru.Activator;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IRegisteredView;
import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.debug.internal.ui.pinclone.PinCloneUtils;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.FormattedValueVMUtil;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.IElementFormatProvider;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ITreeModelViewer;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdateListener;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * The refresh-hook map is the only instance state; every other member is a static helper or a
 * nested type.
 */
@SuppressWarnings("restriction")
class LervmBuddy
{
    // CCStudio view state ID's
    static final String lermId = "com.ti.ccstudio.lerm";

    // CDI format ids as used by CCStudio
    interface ICDIFormat
    {
        /**
         * The values 0 to 5 are the integer keys that translateCdifmt turns into format id
         * strings; any other integer falls back to the natural format.
         */
        public static final int NATURAL=0;
        public static final int DECIMAL=1;
        public static final int BINARY=2;
        public static final int OCTAL=3;
        public static final int HEXADECIMAL=4;
        public static final int FLOAT=5;
    }

    // CCStudio view state save/restore APIs. The methods are intended to be
    // called as individual component persistable-state supporting methods. Upon
    // save time, each said component is called upon to save it's interested
    // state. At restore time, each component is provided with a set of 'states'
    // from which it loads it's interested state. Each persistable id is
    // provided by the component itself meaning no lookup
    static interface IPersistableState
    {
        /**
         * The id must be unique among the states handed to one save or load call, because loading
         * gives each saved child to the first state whose id matches.
         */
        public String id(); // return persistable id
        public void saveState(IMemento state); // save state
        public void loadState(IMemento state); // load state if necessary
    }

    // CCStudio view state utility save APIs.
    static void saveState(String siteFullId, IPersistableState[] states)
    {
        // Each state gets its own PERSISTABLE child, tagged with its id, so loading can route each
        // child back to its owner without any lookup table.
        XMLMemento memento = XMLMemento.createWriteRoot("View"); //$NON-NLS-1$
        for (IPersistableState state : states)
        {
            IMemento childMem = memento.createChild("PERSISTABLE", state.id()); //$NON-NLS-1$
            state.saveState(childMem);
        }
        // The key prefix must match the one built in loadState, or saved state is never found; for
        // example, a siteFullId of "v.1" is stored under "state_.v.1".
        saveState("state_." + siteFullId, memento); //$NON-NLS-1$
    }

    static void saveState(String stateName, XMLMemento state)
    {
        // The writer and the later toString both use the platform default charset, and so do the
        // getBytes and InputStreamReader in loadState, so a round trip on the same platform gives
        // back the same text.
        try (ByteArrayOutputStream bout = new ByteArrayOutputStream(); OutputStreamWriter writer = new OutputStreamWriter(bout);)
        {
            state.save(writer);

            // putValue stores the text without firing a property change event; if serialization
            // throws an IOException, nothing is stored and the old value stays.
            IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
            String xmlString = bout.toString();
            preferenceStore.putValue(stateName, xmlString);
        }
        catch (IOException e)
        {
            // ignore
        }
    }

    // CCStudio view state utility load APIs.
    static boolean loadState(String siteFullId, IPersistableState[] states)
    {
        String stateName = "state_." + siteFullId; //$NON-NLS-1$
        XMLMemento memento = loadState(stateName);
        if (memento != null)
        {
            // A saved child whose id matches no state is skipped, and a state with no saved child
            // is never called; the result is true whenever a memento could be read, even if
            // nothing matched.
            IMemento[] mems = memento.getChildren("PERSISTABLE"); //$NON-NLS-1$
            for (IMemento mem : mems)
            {
                final String id = mem.getID();
                for (IPersistableState state : states)
                {
                    if (state.id().equals(id))
                    {
                        state.loadState(mem);
                        break;
                    }
                }
            }
            return true;
        }
        return false;
    }

    static XMLMemento loadState(String stateName)
    {

        XMLMemento memento = null;
        IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
        // A key that was never set yields an empty string from getString, so parsing is skipped
        // and null is returned.
        String xmlString = preferenceStore.getString(stateName);
        if (xmlString.length() > 0)
        {

            try (ByteArrayInputStream bin = new ByteArrayInputStream(xmlString.getBytes());

                    InputStreamReader reader = new InputStreamReader(bin);)
            {
                // A parse or read failure leaves the memento null, which callers treat the same as
                // having no saved state.
                memento = XMLMemento.createReadRoot(reader);
            }
            catch (WorkbenchException e)
            {
                // ignore
                memento = null;
            }
            catch (IOException e)
            {
                // ignore
                memento = null;
            }
        }
        return memento;
    }

    static void loadOldState(IPresentationContext context, String id, VarPersistable varPersistable)
    {
        // if the site id has no secondary id part (a reload), replace a format
        // stored as a site property so it is not applied at load time
        final String siteId = getSiteId(context.getPart(), false/*
                                                                 * main
                                                                 */, true/*
                                                                          * secondary
                                                                          */);
        // With main off and secondary on, getSiteId returns only the secondary id, so the result
        // is empty for a view opened without one, for a site that is not an IViewSite, or when the
        // part or site is null; properties of any other type are left as they are.
        if (siteId.length() == 0)
        {
            Object oldProp = context.getProperty(id);
            if (oldProp instanceof VarPersistable)
            {
                context.setProperty(id, "dummy"); //$NON-NLS-1$
            }
        }
    }

    // query the format id realized by a format provider for the given element
    static String queryElementFormat(final IElementFormatProvider provider, final IPresentationContext presCtx,
            final IVMContext ctx)
    {
        // The session comes from the DM context's session id; a VM context not backed by a DM
        // context, or one whose session no longer exists, yields null so queryFormat can fall
        // back.
        DsfSession session = null;
        if (ctx instanceof IDMVMContext)
        {
            IDMVMContext dmvmctx = (IDMVMContext) ctx;
            IDMContext dmctx = dmvmctx.getDMContext();
            if (dmctx != null)
            {
                session = DsfSession.getSession(dmctx.getSessionId());
            }
        }
        if (session == null)
        {
            return null;
        }
        // execute runs on the session executor; the inner monitor runs immediately on whatever
        // thread the provider completes it and forwards the result into rm, which completes the
        // query.
        Query<String> query = new Query<String>()
        {
            @Override
            protected void execute(final DataRequestMonitor<String> rm)
            {
                Object viewerInput = null;
                IWorkbenchPart part = presCtx.getPart();
                // The viewer input is only found when the part is a debug view with a viewer;
                // otherwise null is passed to the provider.
                if (part instanceof IDebugView)
                {
                    IDebugView debugView = (IDebugView) part;
                    Viewer viewer = debugView.getViewer();
                    if (viewer != null)
                    {
                        viewerInput = viewer.getInput();
                    }
                }

                provider.getActiveFormat(presCtx, ctx.getVMNode(), viewerInput, new TreePath(new Object[] { ctx }),
                        new DataRequestMonitor<String>(ImmediateExecutor.getInstance(), rm)
                        {
                            @Override
                            protected void handleSuccess()
                            {
                                // The data must be copied into rm before super.handleSuccess
                                // completes the parent monitor, or the query would resolve with
                                // null; a provider error reaches the query as a failed status
                                // instead.
                                rm.setData(getData());
                                super.handleSuccess();
                            }
                        });
            }
        };
        session.getExecutor().execute(query);
        try
        {
            // Blocks the caller for up to 5000 ms; interruption, a provider failure or a timeout
            // all end in a null result.
            return query.get(5000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException e)
        {
            // ignore
        }
        return null;
    }

    static boolean needHandleEvent(Object event, boolean isDisposed, IPresentationContext ctx,
            boolean delayEventHandleForViewUpdate, IRunControl runsvc)
    {
        // A disposed view handles nothing, and a refresh event is marked impossible so whoever
        // tracks its update is not left waiting for it.
        if (isDisposed)
        {
            if (event instanceof IRefreshEvent)
            {
                IRefreshEvent evt = (IRefreshEvent) event;
                evt.markUpdateImpossible();
            }
            return false;
        }
        // ctx should not be null. be safe and always deliver
        if (ctx == null)
        {
            return true;
        }
        IWorkbenchPart part = ctx.getPart();
        if (part == null)
        {
            return true;
        }
        IWorkbenchPartSite site = part.getSite();
        if (site == null)
        {
            return true;
        }
        IDMContext dmctx = null;
        // Only a debug context that is an IDMVMContext supplies a DM context; otherwise dmctx
        // stays null and the thread filters below let the event through.
        IAdaptable dbgctx = DebugUITools.getPartDebugContext(site);
        if (dbgctx instanceof IDMVMContext)
        {
            IDMVMContext dmvmctx = (IDMVMContext) dbgctx;
            dmctx = dmvmctx.getDMContext();
        }
        if (event instanceof IDMEvent)
        {
            final IDMEvent<?> devt = (IDMEvent<?>) event;
            IDMContext ectx = devt.getDMContext();
            // A DM event with a null context, or any DM event that is not a suspend event, falls
            // through and is delivered.
            if (ectx != null)
            {
                // deliver suspended events only when directed to our context,
                // and suppress them while a step is in progress or pending.
                // other event types are always delivered.
                if (event instanceof IRunControl.ISuspendedDMEvent)
                {
                    IRunControl.IExecutionDMContext execctx = ((IRunControl.ISuspendedDMEvent) event).getDMContext();
                    // Without a run control service, stepping counts as false and only the
                    // pending-step check can hold the event back.
                    boolean isStepping = runsvc != null ? runsvc.isStepping(execctx) : false;
                    if (isStepping)
                    {
                        return false;
                    }
                    SteppingController pendingstep = execctx != null
                            ? execctx.getAdapter(SteppingController.class)
                            : null;
                    // A step still queued in the stepping controller means another suspend will
                    // follow, so handling this one would update the view for a state that is about
                    // to change.
                    if (pendingstep != null && pendingstep.getPendingStepCount(execctx) > 0)
                    {
                        return false;
                    }

                    // For example, if the view shows a frame of thread T1 and thread T2 suspends,
                    // the ThreadDMContext ancestor of the view context is T1, which does not equal
                    // T2, so the event is dropped.
                    return dmctx != null ? ectx.equals(DMContexts.getAncestorOfType(dmctx, ThreadDMContext.class))
                            : true;
                }
            }
        }
        else if (event instanceof IRefreshEvent)
        {
            IRefreshEvent r_event = (IRefreshEvent) event;
            IDMContext ectx = r_event.getDMContext();
            // A refresh aimed at another thread is refused and marked impossible at once; when the
            // view has no DM context, the method falls through and delivers the event.
            if (dmctx != null)
            {
                boolean goahead = ectx.equals(DMContexts.getAncestorOfType(dmctx, ThreadDMContext.class));
                if (!goahead)
                {
                    // don't care
                    r_event.markUpdateImpossible();
                }
                return goahead;
            }
        }
        return true;
    }

    static void addPreferenceListener(IEclipsePreferences.IPreferenceChangeListener l, String nodeid)
    {
        if (l == null)
        {
            return;
        }

        // The listener is attached to the instance-scope node with this id, so removal must pass
        // the same node id to detach it.
        IEclipsePreferences ep = InstanceScope.INSTANCE.getNode(nodeid);
        if (ep != null)
        {
            ep.addPreferenceChangeListener(l);
        }
    }

    static void removePreferenceListener(IEclipsePreferences.IPreferenceChangeListener l, String nodeid)
    {
        if (l == null)
        {
            return;
        }
        IEclipsePreferences ep = InstanceScope.INSTANCE.getNode(nodeid);
        if (ep != null)
        {
            ep.removePreferenceChangeListener(l);
        }
    }

    static String queryFormat(IVMContext ctx)
    {
        String formatId = null;
        IVMNode node = ctx.getVMNode();
        IVMProvider provider = node.getVMProvider();
        IPresentationContext presCtx = provider.getPresentationContext();
        // Only a provider that implements IElementFormatProvider is asked; for any other provider,
        // or when the query gives null, the preferred format of the presentation context is used.
        if (provider instanceof IElementFormatProvider)
        {
            formatId = queryElementFormat((IElementFormatProvider) provider, presCtx, ctx);
        }
        // if a provider didn't respond, presentation context must have fall back format
        if (formatId == null)
        {
            formatId = FormattedValueVMUtil.getPreferredFormat(presCtx);
        }
        return formatId;
    }

    /**
     * The title doubles as the name under which refresh hooks register with a DSP user, so a null
     * here means no hook is created.
     */
    static String getViewTitle(IPresentationContext ctx)
    {
        if (ctx == null)
        {
            return null;
        }
        IWorkbenchPart part = ctx.getPart();
        if (part == null)
        {
            return null;
        }
        IWorkbenchPartSite site = part.getSite();
        if (site instanceof IViewSite)
        {
            if (part instanceof WorkbenchPart)
            {
                String sname = ((IViewSite) site).getSecondaryId();
                if (sname != null && sname.length() > 0)
                {
                    // decode the cloned name if present
                    sname = PinCloneUtils.decodeClonedPartSecondaryId(sname);
                    // For example, a part named "Variables" whose secondary id decodes to "2" gets
                    // "Variables <2>"; if the part name already contains " <2>", the method falls
                    // through to the part's title.
                    String title = " <" + sname + ">"; //$NON-NLS-1$ //$NON-NLS-2$
                    String whole = ((WorkbenchPart) part).getPartName();
                    if (!whole.contains(title))
                    {
                        return whole + title;
                    }
                }
            }
        }
        return part.getTitle();
    }

    /**
     * Returns the ThreadDMContext found by DMContexts.getAncestorOfType from the site's debug
     * context, or null when the debug context is not DM-backed or has no thread.
     */
    static ThreadDMContext getThreadDMContext(IWorkbenchPartSite site)
    {
        IAdaptable dbgctx = DebugUITools.getPartDebugContext(site);
        if (dbgctx instanceof IDMVMContext)
        {
            IDMVMContext dmvmctx = (IDMVMContext) dbgctx;
            IDMContext dmctx = dmvmctx.getDMContext();
            ThreadDMContext sfc = DMContexts.getAncestorOfType(dmctx, ThreadDMContext.class);
            if (sfc != null)
            {
                return sfc;
            }
        }
        return null;
    }

    /**
     * For example, a site id "view.a" with secondary id "2" yields "view.a.2" with both flags, "2"
     * with only secondary, and "view.a" with only main; the dot is added only when the main part
     * is non-empty, and a null part or site yields "".
     */
    static String getSiteId(IWorkbenchPart part, boolean main, boolean secondary)
    {
        String fullId = ""; //$NON-NLS-1$
        if (part != null)
        {
            IWorkbenchPartSite site = part.getSite();
            if (site != null)
            {
                if (main)
                {
                    fullId = site.getId();
                }
                if (secondary && site instanceof IViewSite)
                {
                    String sname = ((IViewSite) site).getSecondaryId();
                    if (sname != null)
                    {
                        if (fullId.length() > 0)
                        {
                            fullId += "."; //$NON-NLS-1$
                        }
                        fullId += sname;
                    }
                }
            }
        }
        return fullId;
    }

    /**
     * Registers with the thread's DSP user under the view title and forwards only probe-point and
     * user-requested refreshes to the provider as RefreshEvents.
     */
    static class RefreshHook implements IObjectEventListener<IRefreshEventData>
    {
        AbstractDMVMProvider vp;
        private ThreadDMContext ctx;
        private IRegisteredView view;

        RefreshHook(AbstractDMVMProvider vp, ThreadDMContext ctx, String idName)
        {
            this.vp = vp;
            this.ctx = ctx;
            final IDspUser dspuser = ctx.getUser();
            // With no DSP user the hook never registers, so it receives no events and unregister
            // does nothing.
            if (dspuser != null)
            {
                view = dspuser.registerViewForRefresh(idName);
                view.onRefreshWithReason().addIObjectEventListener(this);
            }
        }

        void unregister()
        {
            if (view != null)
            {
                view.onRefreshWithReason().removeIObjectEventListener(this);
                // Clearing view makes a second unregister call a no-op.
                view = null;
            }
        }

        @Override
        public void onEvent(IRefreshEventData event)
        {
            if (event == null)
            {
                return;
            }
            IRefreshEventData.RefreshReason rr = event.getReasonForRefresh();
            // Refreshes for any other reason are ignored by this hook.
            if (IRefreshEventData.RefreshReason.ProbePointHit.equals(rr)
                    || IRefreshEventData.RefreshReason.UserRequested.equals(rr))
            {
                final RefreshEvent e = new RefreshEvent(vp, ctx, event);
                final IDspUser dspuser = ctx.getUser();
                if (dspuser != null)
                {
                    // The refresh transaction starts on the event thread before the event is
                    // queued, so it is attached to the event by the time the provider handles it.
                    e.setTransaction(dspuser.beginRefresh());
                }
                // make sure the handle takes place on dispatch thread
                vp.getSession().getExecutor().execute(new DsfRunnable()
                {
                    @Override
                    public void run()
                    {
                        vp.handleEvent(e);
                    }
                });
            }
        }
    }

    /**
     * At most one hook per thread context; duplicates are prevented by get-before-put inside
     * executor runnables rather than by synchronization.
     */
    protected Map<ThreadDMContext, RefreshHook> refreshHooks = new HashMap<ThreadDMContext, RefreshHook>();

    /**
     * Returns early when the thread has no DSP user; otherwise an existing hook for the thread is
     * kept, and no hook is made when the view has no title.
     */
    void addRefreshHook(final AbstractDMVMProvider vp, final IPresentationContext presctx, final ThreadDMContext ctx)
    {
        final IDspUser dspUser = ctx.getUser();
        if (dspUser == null)
        {
            return;
        }
        vp.getSession().getExecutor().execute(new DsfRunnable()
        {
            public void run()
            {
                RefreshHook hook = refreshHooks.get(ctx);
                if (hook == null)
                {
                    String asName = getViewTitle(presctx);
                    if (asName == null)
                    {
                        return;
                    }
                    refreshHooks.put(ctx, new RefreshHook(vp, ctx, asName));
                }
            }
        });
    }

    // cleanup refresh hook if any
    void removeRefreshHook(final AbstractDMVMProvider vp, final ThreadDMContext ctx)
    {
        // Runs on the provider's session executor like addRefreshHook, so for the same provider a
        // removal posted after an add runs after it; an absent hook makes this a no-op.
        vp.getSession().getExecutor().execute(new DsfRunnable()
        {
            public void run()
            {
                RefreshHook hook = refreshHooks.remove(ctx);
                if (hook == null)
                {
                    return;
                }
                hook.unregister();
            }
        });
    }

    /**
     * Asks the application service for the visible threads and adds a hook for each thread that
     * has a DSP user and no hook yet; a null session or service does nothing.
     */
    void addRefreshHooks(final AbstractDMVMProvider vp, final IPresentationContext presctx, DsfSession session,
            ApplicationService svc)
    {
        if (session == null)
        {
            return;
        }
        if (svc == null)
        {
            return;
        }
        // The monitor runs handleSuccess on the session executor, keeping map updates on that
        // thread; the title is computed once and shared by every new hook.
        svc.getVisibleThreads(new DataRequestMonitor<ThreadDMContext[]>(session.getExecutor(), null)
        {
            @Override
            protected void handleSuccess()
            {
                ThreadDMContext threadctxs[] = getData();
                String asName = getViewTitle(presctx);
                if (asName == null)
                {
                    return;
                }
                for (int i = 0; i < threadctxs.length; i++)
                {
                    final IDspUser dspUser = threadctxs[i].getUser();
                    if (dspUser != null)
                    {
                        RefreshHook hook = refreshHooks.get(threadctxs[i]);
                        if (hook == null)
                        {
                            refreshHooks.put(threadctxs[i], new RefreshHook(vp, threadctxs[i], asName));
                        }
                    }
                }
            }
        });
    }

    // cleanup refresh hooks if any
    void removeRefreshHooks(final AbstractDMVMProvider vp)
    {
        try
        {
            vp.getSession().getExecutor().execute(new DsfRunnable()
            {
                public void run()
                {
                    // Every hook is unregistered before the map is cleared, so no listener stays
                    // attached to a DSP user after its hook has left the map.
                    if (refreshHooks.isEmpty())
                    {
                        return;
                    }
                    Collection<RefreshHook> hooks = refreshHooks.values();
                    for (Iterator<RefreshHook> it = hooks.iterator(); it.hasNext();)
                    {
                        RefreshHook hook = it.next();
                        hook.unregister();
                    }
                    refreshHooks.clear();
                }
            });
        }
        catch (Exception e)
        {
            // the executor may no longer accept work
        }
    }

    /**
     * Holds at most one pending refresh event, since adding an event first removes every earlier
     * one, and ties it to the viewer's update cycle.
     */
    static class MyViewerUpdateListener implements IViewerUpdateListener
    {
        private ArrayList<IRefreshEvent> events = new ArrayList<IRefreshEvent>();
        /**
         * Guards against adding the listener to the viewer twice or removing it when it was never
         * added.
         */
        boolean listening = false;

        void addEvent(IRefreshEvent e)
        {
            purgeOldEvents(e);
        }

        void purgeOldEvents(IRefreshEvent newevent)
        {
            IRefreshEvent[] local;
            synchronized (events)
            {
                // The list is copied and cleared under the lock, while superseded events are
                // marked impossible outside it, so event callbacks never run while the list lock
                // is held.
                local = events.toArray(new IRefreshEvent[events.size()]);
                events.clear();
                if (newevent != null)
                {
                    events.add(newevent);
                }
            }

            for (int i = 0; i < local.length; i++)
            {
                local[i].markUpdateImpossible();
            }
        }

        void dispose()
        {
            // Passing null empties the list, and every still-pending event is marked impossible.
            purgeOldEvents(null);
        }

        /*
         * viewer update listener interface
         */
        public void viewerUpdatesBegin()
        {
            // issue a view update has begun
            synchronized (events)
            {
                // Pending events are only marked as begun and stay in the list until the update
                // cycle completes or a newer event replaces them.
                Iterator<IRefreshEvent> i = events.iterator();
                while (i.hasNext())
                {
                    IRefreshEvent e = i.next();
                    e.markUpdateBegin();
                }
            }
        }

        public void viewerUpdatesComplete()
        {
            // issue a view update has ended
            // clean up event list after tracking begin/ends
            IRefreshEvent[] local;
            synchronized (events)
            {
                // The list is emptied here, so each event gets at most one end mark; an event that
                // still needs tracking after its end mark is marked impossible.
                local = events.toArray(new IRefreshEvent[events.size()]);
                events.clear();
            }
            for (IRefreshEvent e : local)
            {
                e.markUpdateEnd();
                if (e.needTrackUpdate())
                {
                    // still not updated
                    e.markUpdateImpossible();
                }
            }
        }

        public void updateStarted(IViewerUpdate update)
        {
            // don't care
        }

        public void updateComplete(IViewerUpdate update)
        {
            // don't care
        }

    }

    static void addViewerUpdateListener(MyViewerUpdateListener vulistener, IPresentationContext ctx)
    {
        // The listener is added once; if the part is not a debug view with a tree model viewer,
        // the flag stays false and a later call tries again.
        if (vulistener.listening)
        {
            return;
        }

        IWorkbenchPart part = ctx.getPart();
        if (part instanceof IDebugView)
        {
            Viewer viewer = ((IDebugView) part).getViewer();
            if (viewer instanceof ITreeModelViewer)
            {
                ITreeModelViewer tmv = (ITreeModelViewer) viewer;
                tmv.addViewerUpdateListener(vulistener);
                vulistener.listening = true;
            }
        }
    }

    static void removeViewerUpdateListener(MyViewerUpdateListener vulistener, IPresentationContext ctx)
    {

        if (!vulistener.listening)
        {
            return;
        }

        IWorkbenchPart part = ctx.getPart();
        if (part instanceof IDebugView)
        {
            Viewer viewer = ((IDebugView) part).getViewer();
            if (viewer instanceof ITreeModelViewer)
            {
                ITreeModelViewer tmv = (ITreeModelViewer) viewer;
                tmv.removeViewerUpdateListener(vulistener);
                // Disposing marks any pending event impossible, since no later update cycle will
                // reach this listener.
                vulistener.dispose();
                vulistener.listening = false;
            }
        }
    }

    /**
     * A string is parsed as an integer, so "4" gives "HEX.Format" and "9" gives "NATURAL.Format";
     * an unparsable string, a null, or any type other than String or Integer gives null.
     */
    static String translateCdifmt(Object cdifmt)
    {
        if (cdifmt instanceof String)
        {
            try
            {
                int ccsid = Integer.parseInt((String) cdifmt);
                return translateCdifmt(ccsid);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        if (cdifmt instanceof Integer)
        {
            return translateCdifmt(((Integer) cdifmt).intValue());
        }
        return null;
    }

    /**
     * Unknown integers fall through the switch to the natural format, unlike the null result for
     * unparsable strings.
     */
    static String translateCdifmt(int cdifmt)
    {
        switch (cdifmt)
        {
            case ICDIFormat.NATURAL:
                return "NATURAL.Format"; //$NON-NLS-1$
            case ICDIFormat.DECIMAL:
                return "DECIMAL.Format"; //$NON-NLS-1$
            case ICDIFormat.BINARY:
                return "BINARY.Format"; //$NON-NLS-1$
            case ICDIFormat.OCTAL:
                return "OCTAL.Format"; //$NON-NLS-1$
            case ICDIFormat.HEXADECIMAL:
                return "HEX.Format"; //$NON-NLS-1$
            case ICDIFormat.FLOAT:
                return "Float Scientific"; //$NON-NLS-1$
        }
        return "NATURAL.Format"; //$NON-NLS-1$
    }

    /**
     * A null presentation context, part or site yields null before the site-based lookup is tried.
     */
    static ThreadDMContext getThreadDMContext(IPresentationContext ctx)
    {
        if (ctx == null)
        {
            return null;
        }

        IWorkbenchPart part = ctx.getPart();
        if (part == null)
        {
            return null;
        }
        IWorkbenchPartSite site = part.getSite();
        if (site == null)
        {
            return null;
        }
        return getThreadDMContext(site);
    }
}
