/*
 * Builds the register view's DSF view model as a tree of register groups, registers and bit
 * fields, and keeps that tree in step with the debug session. The constructor swaps in a progress
 * service that ignores busy calls, seeds the numeric style from the CDT default register format,
 * adds a preference listener, patches the tree viewer and restores saved state; dispose removes
 * the listener and hooks and saves that state. Services are looked up on the session executor, so
 * regsvc and runsvc are filled in asynchronously and looked up again when an application starts.
 * Incoming events either refresh a thread after flushing the register service cache, add or remove
 * per-thread refresh hooks, or fall through to the base provider. Per-register formats live in
 * varPersistable, keyed by register expression, and take precedence over the view's preferred
 * format.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.AppStartedEvent;
import com.ti.ccstudio.debug.service.events.AppTerminatedEvent;
import com.ti.ccstudio.debug.service.events.ThreadStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadTerminatedEvent;
import com.ti.ccstudio.lerm.base.IExtRegService;
import com.ti.ccstudio.lerm.base.IRegContextExt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.core.ICDebugConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.IElementFormatProvider;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterRootDMVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterVMProvider;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.update.ElementFormatEvent;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.DefaultVMModelProxyStrategy;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMModelProxy;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.update.UserEditEvent;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewActionProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.progress.WorkbenchSiteProgressService;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * The view model for the register view. This implementation is similar to
 * {@link org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterVMProvider}
 * with some features added:
 * <ul>
 *     <li>Refresh automatically after stopped event</li>
 *     <li>Update format to preference change</li>
 * </ul>
 */
public class RegViewModel extends RegisterVMProvider implements IElementFormatProvider, IMyVMProvider,
        IViewActionProvider {
    /** Id of the old persisted state */
    private static final String myPersistId = "com.ti.ccstudio.varPersistable";
    static final String crid = "com.ti.ccstudio.leru.regview.continuousrefresh";
    /** Helper class */
    LervmBuddy buddy = new LervmBuddy();
    /** Pref change listener */
    PreferenceListener preferenceListener;
    /**
     * Follows the CDT default register format preference. When it changes, the new value is
     * translated by LervmBuddy and written to the presentation context's CurrentNumericStyle
     * property, the same property the constructor seeds. Other keys are ignored, and nothing
     * happens once the presentation context is gone.
     */
    class PreferenceListener implements IEclipsePreferences.IPreferenceChangeListener {
      public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
          String key = event.getKey();
          if (ICDebugConstants.PREF_DEFAULT_REGISTER_FORMAT.equals(key)) {
              IPresentationContext ctx = getPresentationContext();
              if (ctx == null) return;
              String fmt = LervmBuddy.translateCdifmt(event.getNewValue());
              ctx.setProperty("CurrentNumericStyle", fmt);
          }
      }
    }
    /** Listener to be added by the model */
    LervmBuddy.MyViewerUpdateListener viewerUpdateListener = new LervmBuddy.MyViewerUpdateListener();
    /** Reg svc */
    IExtRegService regsvc;
    /** Run control */
    IRunControl runsvc;
    /** Collapse/expand/reveal patch */
    ExpandReveal expandrevealpatch = new ExpandReveal();
    /** save/load */
    VarPersistable varPersistable = new VarPersistable();
    
    /** Workbench site id */
    String siteFullId;
    /** Progress indicator */
    WorkbenchSiteProgressService progressService;
    
    /**
     * Constructor
     * 
     * @param adapter
     * @param context
     * @param session
     */
    public RegViewModel(AbstractVMAdapter adapter, IPresentationContext context,
            DsfSession session) {
        super(adapter, context, session);
        
        // The part may be null; the site lookup below and the IDebugView check both allow for
        // that.
        IWorkbenchPart part = context.getPart();
        this.siteFullId = LervmBuddy.getSiteId(part, true, true);
        
        // Replace the site's progress service with one that never shows the busy state
        IWorkbenchPartSite wbsite = part != null ? part.getSite() : null;
        if (wbsite instanceof PartSite) {
            IEclipseContext e4Context = ((PartSite)wbsite).getContext();
            // The function runs lazily when the site's progress service is first requested and
            // caches one instance in progressService, so every later lookup gets the same object,
            // whose busy counter calls do nothing.
            e4Context.set(IWorkbenchSiteProgressService.class.getName(),  new ContextFunction() {
                @Override
                public Object compute(IEclipseContext context, String contextKey) {
                    if (progressService == null) {
                        progressService = new WorkbenchSiteProgressService((PartSite)wbsite) {
                            public void incrementBusy() {
                                // do nothing
                            }
                            public void decrementBusy() {
                                // do nothing
                            }
                        };
                    }
                    return progressService;
                }
            });
        }
        
        // The lookup runs asynchronously on the session executor, so regsvc and runsvc can still
        // be null when the constructor returns.
        this.initServices();
        
        // A style is seeded only when none is set yet, so an existing style is kept; -1 is the
        // default when the preference is absent.
        if (context != null && context.getProperty("CurrentNumericStyle") == null) {
            int cdifmt = Platform.getPreferencesService().getInt("org.eclipse.cdt.debug.core", ICDebugConstants.PREF_DEFAULT_REGISTER_FORMAT, -1, null);
            String fmt = LervmBuddy.translateCdifmt(cdifmt);
            context.setProperty("CurrentNumericStyle", fmt);
        }
        
        // Registered here and removed in dispose under the same preference node, so the listener
        // does not outlive the model.
        this.preferenceListener = new PreferenceListener();
        LervmBuddy.addPreferenceListener(this.preferenceListener, "org.eclipse.cdt.debug.core");

        if (part instanceof IDebugView) {
            Viewer viewer = ((IDebugView)part).getViewer();
            // Tool tips and the expand/reveal patch are installed only for a TreeModelViewer.
            if (viewer instanceof TreeModelViewer) {
                ColumnViewerToolTip.enableFor((TreeModelViewer)viewer);
                expandrevealpatch.born(this, (TreeModelViewer)viewer, 1, this.siteFullId);
                expandrevealpatch.setCollapseAllAction(part, "emptyRegisterGroup");
            }
        }
        
        ContinuousRefresh.alignState(part, true);
        
        // The array order matches the one used when saving in dispose. If no state is stored under
        // the site id, state saved under the older myPersistId key is read into varPersistable
        // alone.
        boolean loaded = LervmBuddy.loadState(this.siteFullId, new LervmBuddy.IPersistableState[]{
            this.varPersistable, this.expandrevealpatch
        });
        if (!loaded) {
            LervmBuddy.loadOldState(context, myPersistId, this.varPersistable);
        }
    }

    /**
     * Looks up the application, register and run control services on the session's DSF executor
     * thread, where DSF services are meant to be used, and then disposes the tracker. It also
     * installs the refresh hooks through buddy using the application service. If the executor has
     * already shut down, the task is rejected and the fields keep their previous values.
     */
    private void initServices() {
        // will be called in the model constructor and after AppStartedEvent
        try {
            this.getSession().getExecutor().execute(new Runnable() {
                public void run() {
                    DsfSession session = getSession();
                    IPresentationContext context = getPresentationContext();
                    DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), session.getId());
                    ApplicationService appsvc = tracker.getService(ApplicationService.class);
                    buddy.addRefreshHooks(RegViewModel.this, context, session, appsvc);
                    regsvc = tracker.getService(IExtRegService.class);
                    runsvc = tracker.getService(IRunControl.class);
                    tracker.dispose();
                }
            });
        } catch (RejectedExecutionException e) {
            // session executor already shut down
        }
    }

    @Override
    protected void configureLayout() {
        final DsfSession session = getSession();
        SyncRegisterDataAccess access = new SyncRegisterDataAccess(session);

        // Create model layout nodes.
        IRootVMNode rootNode = new RegisterRootDMVMNode(this);
        // Group nodes list group nodes among their own children, so groups can nest to any depth.
        // Register nodes sit under groups and bit-field nodes sit under registers, and all of them
        // read through the one SyncRegisterDataAccess.
        IVMNode grpnode = new RegGroupNode(this, session, access);
        this.addChildNodes(rootNode, new IVMNode[]{grpnode});
        
        IVMNode rs = new RegNode(this, session, access);
        this.addChildNodes(grpnode, new IVMNode[]{grpnode, rs});

        IVMNode bfrs = new RegBitFieldNode(this, session, access);
        this.addChildNodes(rs, new IVMNode[]{bfrs});
        
        // Set the composite root node.
        setRootNode(rootNode);

    }
    
    @Override
    protected IVMModelProxy createModelProxyStrategy(Object rootElement) {
        return new DefaultVMModelProxyStrategy(this, rootElement);
    }
    
    @Override
    public void dispose() {
        // Makes dispose idempotent. It is reached from the disposed-property event and from
        // AppTerminatedEvent as well, and the listeners must not be removed or the state saved a
        // second time.
        if (this.isDisposed()) return;
        
        IPresentationContext context = getPresentationContext();
        
        if (this.buddy != null) {
            LervmBuddy.removePreferenceListener(this.preferenceListener, "org.eclipse.cdt.debug.core");
            this.buddy.removeRefreshHooks(this);
            LervmBuddy.removeViewerUpdateListener(this.viewerUpdateListener, context);

            // Saving comes before dead() and super.dispose(), so the persistable objects are
            // written before the patch is torn down.
            LervmBuddy.saveState(this.siteFullId, new LervmBuddy.IPersistableState[]{
                this.varPersistable, this.expandrevealpatch
            });
            
            ContinuousRefresh.cancelTask(this);
        }
        this.expandrevealpatch.dead();
        super.dispose();
    }
    
    @Override
    public boolean isDisposed() {
        return super.isDisposed();
    }

    @Override
    public void handleEvent(Object event) {
        // A disposed-property change whose new value is TRUE disposes the model and is not passed
        // on. Every other event goes to the base handler.
        if (event instanceof PropertyChangeEvent) {
            PropertyChangeEvent e = (PropertyChangeEvent)event;
            String p = e.getProperty();
            if ("PROPERTY_DISPOSED".equals(p) && Boolean.TRUE.equals(e.getNewValue())) {
                this.dispose();
                return;
            }
        }
        super.handleEvent(event);
    }

    @Override
    public void handleEvent(Object event, RequestMonitor rm) {
        // Events that LervmBuddy filters out still complete rm, so a caller waiting on the monitor
        // is not left hanging.
        if (!LervmBuddy.needHandleEvent(event, this.isDisposed(), this.getPresentationContext(),
                this.shouldWaitHandleEventToComplete(), this.runsvc)){
            if (rm != null) rm.done();
            return; // ignore the event
        }
        // Recorded before dispatch so the expand/reveal patch can see the event currently being
        // handled.
        this.expandrevealpatch.lastEvent = event;
        
        // Refresh hooks are kept per thread. A hook is added when a ThreadDMContext starts and
        // removed when it terminates; other execution contexts are ignored.
        if (event instanceof ThreadStartedEvent) {
            IRunControl.IExecutionDMContext dmc = ((ThreadStartedEvent)event).getDMContext();
            if (this.buddy != null && dmc instanceof ThreadDMContext) {
                this.buddy.addRefreshHook(this, this.getPresentationContext(), (ThreadDMContext)dmc);
            }
        } else if (event instanceof ThreadTerminatedEvent) {
            IRunControl.IExecutionDMContext dmc = ((ThreadTerminatedEvent)event).getDMContext();
            if (this.buddy != null && dmc instanceof ThreadDMContext) {
                this.buddy.removeRefreshHook(this, (ThreadDMContext)dmc);
            }
        } else if (event instanceof AppStartedEvent) {
            // Services and refresh hooks are looked up again for the newly started application.
            this.initServices();
        } else if (event instanceof AppTerminatedEvent) {
            this.dispose(); // We are no longer in the whole debug session.
        } else if (event instanceof IRefreshEvent) { // refresh requested by the refresh hooks
            // Only refresh events that ask for tracking register the viewer update listener and
            // queue themselves. The refresh itself happens either way, for the thread that owns
            // the event's context.
            if (((IRefreshEvent)event).needTrackUpdate()) {
                LervmBuddy.addViewerUpdateListener(this.viewerUpdateListener, this.getPresentationContext());
                ((IRefreshEvent)event).markRefreshCalled();
                this.viewerUpdateListener.addEvent((IRefreshEvent)event);
            }
            this.refreshFor(DMContexts.getAncestorOfType(((IRefreshEvent)event).getDMContext(), ThreadDMContext.class));
        } else if (event instanceof UserEditEvent) {
            // The cache for the thread currently shown is flushed before the base class handles
            // the edit, so the refresh that follows reads the new value from the register service
            // instead of from the cache.
            this.flushServiceCache(LervmBuddy.getThreadDMContext(this.getPresentationContext()));
            super.handleEvent(event, rm);
            return;
        } else { // baseClass will handle those unknown events
            if (event instanceof IExpressions.IExpressionChangedDMEvent) {
                // Expression changes flush the cache for the changed context before the base class
                // refreshes.
                this.flushServiceCache(((IExpressions.IExpressionChangedDMEvent)event).getDMContext());
            }
            super.handleEvent(event, rm);
            return;
        }
        // Events handled here rather than by the base class complete rm here.
        if (rm != null) rm.done();
    }
    
    private void flushServiceCache(IDMContext ctx) {
        this.regsvc.flushCache(ctx);
    }

    @Override
    public void refreshFor(ThreadDMContext threadctx) {
        // Flushes only the given thread's cache but then refreshes the whole view through the base
        // class.
        this.flushServiceCache(threadctx);
        super.refresh();
    }
    
    @Override
    public void refresh() {
        // Uses the thread of the current presentation context, so only that thread's cached
        // register data is dropped.
        this.flushServiceCache(LervmBuddy.getThreadDMContext(this.getPresentationContext()));
        super.refresh();
    }

    /* ~~~~ Persistable save/load supporting ~~~~ */
    
    // Format provider
    @Override
    public String resolveFormat(IPresentationContext context, IVMNode node, Object viewerInput,
        TreePath elementPath, String preferredFormat)
    {
        // Looks up a per-register format saved in varPersistable under the register's expression,
        // without creating an entry. Only the last path segment counts, and only when it wraps an
        // IRegContextExt. Anything else, or a register with no saved format, gets preferredFormat
        // back; for example, a register whose meta exists but holds a null format still returns
        // preferredFormat.
        VarMeta meta;
        String format;
        
        Object lastSegment = elementPath.getLastSegment();
        if (lastSegment instanceof IDMVMContext) {
             IDMContext dmctx = ((IDMVMContext)lastSegment).getDMContext();
             if (dmctx instanceof IRegContextExt) {
                  meta = this.varPersistable.getMeta(((IRegContextExt)dmctx).getExpression(), false);
                  format = (meta == null ? null : meta.getFormat());
                  if (format != null) return format;
             }
        }
        return preferredFormat;
   }

   @Override
   public void getActiveFormat(
       IPresentationContext context, final IVMNode node, final Object viewerInput,
       final TreePath elementPath, final DataRequestMonitor<String> rm
   ) {
       // Passing null as the preferred format means the answer is null unless the element has its
       // own saved format. The monitor completes synchronously.
       final String ans = this.resolveFormat(context, node, viewerInput, elementPath, null);
       rm.setData(ans);
       rm.done();
   }

   @Override
   public void setActiveFormat(
       IPresentationContext context, final IVMNode[] node, final Object viewerInput,
       final TreePath[] elementPath, final String format
   ) {
       final ArrayList<IDMVMContext> changed = new ArrayList<IDMVMContext>(elementPath.length);
       VarMeta meta;
       for(int i = 0; i < elementPath.length; i++) {
           Object segment = elementPath[i].getLastSegment();
           if (segment instanceof IDMVMContext) {
               IDMContext dmctx = ((IDMVMContext)segment).getDMContext();
               if (dmctx instanceof IRegContextExt) {
                   // Clearing a format with null touches only registers that already have meta,
                   // while setting one creates meta as needed. For example, clearing a register
                   // that was never formatted adds no entry and leaves it out of the event.
                   meta = (format == null) ?
                       this.varPersistable.getMeta(((IRegContextExt)dmctx).getExpression(), false) :
                       this.varPersistable.getMeta(((IRegContextExt)dmctx).getExpression(), true);
                   if (meta != null) {
                       meta.setFormat(format);
                       changed.add((IDMVMContext)segment);
                   }
               }
           }
       }
       // An event is sent only when something changed, and the HashSet drops an element that
       // appears in more than one path.
       if (changed.size() > 0) {
           this.handleEvent(new ElementFormatEvent(new HashSet<>(changed), 1));
       }
   }

   public boolean supportFormat(IVMContext context) {
       // Every context is reported as supporting formats.
       return true;
   }
   // ~~~~ Format provider
   
   @Override
   public IAction getAction(IPresentationContext presentationContext, final String actionID) {
       // Find gets a new action for the part on each call, while CollapseAll returns the single
       // action held by the expand/reveal patch. Any other id returns null.
       if (ActionFactory.FIND.getId().equals(actionID)) {
           return new Find.MyFindAction(presentationContext.getPart());
       } else if ("CollapseAll".equals(actionID)) {
           return this.expandrevealpatch.myCollapseAllAction;
       }
       return null;
   }

   @Override
   public void update(IViewerInputUpdate update) {
       // A disposed model cancels the update instead of answering it.
       if (this.isDisposed()) { // model already disposed
           update.cancel();
           return;
       }
       
       Object element = update.getElement();
       if (element instanceof IDMVMContext) {
           IDMContext ctx = ((IDMVMContext)element).getDMContext();
           // Elements below a thread are mapped to a ViewInputElement built from the root node and
           // that thread context, so the view input follows the thread rather than the exact
           // element selected. Elements with no thread ancestor, or updates that arrive before a
           // root node exists, use the base behavior.
           IDMContext selDmc = DMContexts.getAncestorOfType(ctx, ThreadDMContext.class);
           IVMNode node = this.getRootVMNode();
           if (selDmc != null && node != null) {
               update.setInputElement(new ViewInputElement(node, selDmc));
               update.done();
               return;
           }
       }

       super.update(update);
   }
}
