/*
 * Supplies the DSF view model behind an expressions-style tree or the expression hover. It builds
 * the node layout (expressions, register groups, registers, bit fields and nested variable
 * children) and resolves and stores per-expression number formats in varPersistable. The
 * constructor wires up progress, preference, tooltip and expand/reveal support and restores
 * persisted state; dispose removes the same pieces and saves that state under the same site id.
 * Services are fetched asynchronously on the session executor, and again after each application
 * start. Events pass a filter first, then drive thread refresh hooks, lifecycle changes and
 * refreshes that flush the register service cache before redrawing.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.AppStartedEvent;
import com.ti.ccstudio.debug.service.events.AppTerminatedEvent;
import com.ti.ccstudio.debug.service.events.ThreadStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadTerminatedEvent;
import com.ti.ccstudio.lerm.base.IExprFmtDataDMContext;
import com.ti.ccstudio.lerm.base.IExtFormattedValues;
import com.ti.ccstudio.lerm.base.IExtRegService;
import com.ti.ccstudio.lerm.base.IRegContextExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.core.ICDebugConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.internal.ui.viewmodel.DsfCastToTypeSupport;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.DisabledExpressionVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.ExpressionManagerVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.ExpressionVMProvider;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.IExpressionVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.SingleExpressionVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.IElementFormatProvider;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.update.ElementFormatEvent;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.SyncVariableDataAccess;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMChildrenCountUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.VMChildrenUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.VMHasChildrenUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.RootDMVMNode;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.progress.WorkbenchSiteProgressService;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

public class ExprViewModel extends ExpressionVMProvider implements IElementFormatProvider, IMyVMProvider {

	/**
	 * Key for older persisted state, read into varPersistable only when loading by siteFullId
	 * finds nothing.
	 */
	private final static String myPersistId =
	    "com.ti.ccstudio.varPersistable";
	
	/**
	 * Adds and removes the refresh hooks. dispose only detaches listeners and saves state while
	 * this is non-null.
	 */
	LervmBuddy buddy = new LervmBuddy();
	PreferenceListener preferenceListener;
	/**
	 * Registered on the presentation context only when a refresh event asks for update tracking,
	 * and removed again in dispose.
	 */
	LervmBuddy.MyViewerUpdateListener viewerUpdateListener = new LervmBuddy.MyViewerUpdateListener();
	/**
	 * Handed to the expression service in initServices so the service can ask this provider for an
	 * element's active format; removed in dispose.
	 */
	MyFormatContributor formatContributor = new MyFormatContributor();
	
	/**
	 * Listens on both preference nodes registered in the constructor. A change to the default
	 * expression format is translated and pushed into the presentation context's numeric style,
	 * and a change to the details format key refreshes the whole view.
	 */
	class PreferenceListener implements IEclipsePreferences.IPreferenceChangeListener {
		
		@Override
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			String key = event.getKey();
			if (ICDebugConstants.PREF_DEFAULT_EXPRESSION_FORMAT.equals(key)) {
				IPresentationContext ctx = getPresentationContext();
				// Without a presentation context there is nowhere to store the style, so the
				// change is ignored.
				if (ctx == null)
					return;
				String fmt = LervmBuddy.translateCdifmt(event.getNewValue());
				ctx.setProperty("CurrentNumericStyle", fmt);
			}
			else if ( "Pref_Default_Format_Details__".equals(key)) {
			    ExprViewModel.this.refresh();
			}
		}
	}
	
	/**
	 * Wraps the service's data context in a one-segment TreePath and runs it through
	 * getActiveFormat, so the service sees the same per-expression format the view uses. The null
	 * node and viewer input are never read by resolveFormat.
	 */
	class MyFormatContributor implements IExtFormattedValues.IFormatContributor {
		@Override
		public void getFormat(
				IFormattedValues.IFormattedDataDMContext ctx,
				DataRequestMonitor<String> rm)
		{
			getActiveFormat(getPresentationContext(), null, null, new TreePath(
					new Object[] { ctx }), rm);
		}
	}
	
    /**
     * These three services are assigned on the session executor inside initServices. They stay
     * null until that runnable has run, or if the executor rejects it.
     */
    IExpressions exprsvc;
    IExtRegService regsvc;
    IRunControl runsvc;
   	/**
   	 * Holds expand/reveal state; it is saved and loaded together with varPersistable under
   	 * siteFullId and told about expression renames and removals.
   	 */
   	ExpandReveal expandrevealpatch = new ExpandReveal();
   	/**
   	 * Maps expression strings to VarMeta entries, whose format is what resolveFormat and
   	 * setActiveFormat read and write.
   	 */
   	VarPersistable varPersistable = new VarPersistable();
    String siteFullId;
    /**
     * Created lazily by the context function below on the first lookup, then reused for every
     * later lookup.
     */
    WorkbenchSiteProgressService progressService;

	/**
	 * The order matters: the site id must exist before expand/reveal setup and state loading use
	 * it, and services are requested early because their fetch only completes later on the
	 * executor.
	 */
	public ExprViewModel(AbstractVMAdapter adapter, IPresentationContext context, DsfSession session) {
		super(adapter,context,session);
		
		final IWorkbenchPart part = context.getPart();
		siteFullId = LervmBuddy.getSiteId(part, true, true);
		
		// progress service with busy indication switched off
		IWorkbenchPartSite wbsite = part != null ? part.getSite() : null;
		// Only a PartSite exposes the e4 context. Replacing the progress service entry there makes
		// every lookup through this site return the shared instance built below.
		if ( wbsite instanceof PartSite ) {
			IEclipseContext e4Context = ((PartSite) wbsite).getContext();
			e4Context.set( IWorkbenchSiteProgressService.class.getName(), new ContextFunction() {
					@Override
					public Object compute(IEclipseContext context, String contextKey) {
						if ( progressService == null ) {
							progressService = new WorkbenchSiteProgressService((PartSite) wbsite) {
									@Override
									public void incrementBusy() {}
									@Override
									public void decrementBusy() {}
								};
						}
						return progressService;
					}
				});
		}
	
		// Queued, not run inline, so the service fields may still be null when the constructor
		// returns.
		initServices();
		
		// An already set numeric style is kept. Otherwise the CDT default expression format
		// preference is read, with -1 when it is unset, translated and stored.
		if ( context != null && context.getProperty("CurrentNumericStyle") == null )
		{
			int cdifmt = Platform.getPreferencesService().getInt(
					"org.eclipse.cdt.debug.core",
					ICDebugConstants.PREF_DEFAULT_EXPRESSION_FORMAT,
					-1,
					null);
			String fmt = LervmBuddy.translateCdifmt(cdifmt);
			context.setProperty("CurrentNumericStyle", fmt);
		}
		preferenceListener = new PreferenceListener();
    	// The same listener serves both preference nodes; dispose removes it from both.
    	LervmBuddy.addPreferenceListener(preferenceListener, "org.eclipse.cdt.debug.core");
    	LervmBuddy.addPreferenceListener(preferenceListener, "com.ti.ccstudio.lerm" );
        // Tooltips and expand/reveal tracking are only set up when the part is a debug view backed
        // by a TreeModelViewer; other parts get neither.
        if ( part instanceof IDebugView ) {
        	final Viewer viewer = ((IDebugView) part ).getViewer();
        	if ( viewer instanceof TreeModelViewer ) {
        		ColumnViewerToolTip.enableFor((TreeModelViewer) viewer);
        		
            	expandrevealpatch.born(this, (TreeModelViewer) viewer, 
            			2, siteFullId);
            	expandrevealpatch.setCollapseAllAction(part, "emptyExpressionGroup");
        	}
        }
        
		// Lines up the continuous-refresh state with this part; dispose later cancels this
		// provider's continuous-refresh task.
		ContinuousRefresh.alignState(part, true);
		
        // The array order here matches the one saveState receives in dispose, so each persistable
        // reads back what it wrote.
        boolean loaded = LervmBuddy.loadState(siteFullId, 
        		new LervmBuddy.IPersistableState[] { varPersistable, expandrevealpatch });
        
        if ( !loaded ) {
        	// check whether old state data available to load
        	LervmBuddy.loadOldState(context, myPersistId, varPersistable);
        }
	}
	
	/**
	 * DSF services are looked up on the session executor. The tracker is disposed once the
	 * references are taken, and a rejected submission (executor already shut down) is ignored,
	 * leaving the fields unchanged. Called again on AppStartedEvent, so the refresh hooks, the
	 * format contributor and the service references are set up once more for the new application.
	 */
	private void initServices() {
		try {
		    getSession().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
				   DsfSession session = getSession();
				   IPresentationContext context = getPresentationContext();
				   
	               DsfServicesTracker tracker = new DsfServicesTracker(
	               		CCSDebugPlugin.getBundleContext(), session.getId());
	               
	               ApplicationService appsvc = tracker.getService(ApplicationService.class);
	               buddy.addRefreshHooks( ExprViewModel.this, context, session, appsvc);

	               exprsvc =  tracker.getService(IExpressions.class);
	               // The contributor is only attached when the expression service supports the
	               // extended formatting interface; dispose checks the same condition before
	               // removing it.
	               if ( exprsvc instanceof IExtFormattedValues )
	            	   ((IExtFormattedValues) exprsvc).addFormatContributor(formatContributor); 

	               regsvc = tracker.getService(IExtRegService.class);
	               runsvc = tracker.getService(IRunControl.class);
	               tracker.dispose();
				}
		    });
		}
		catch (RejectedExecutionException e) {}

	}


	/**
	 * Builds the node tree under the root. The hover presentation gets a single-expression node;
	 * every other context gets an expression manager whose name cell can be edited.
	 */
	@Override
	protected void configureLayout() {
		DsfSession session = getSession();
        SyncRegisterDataAccess regaccess = new SyncRegisterDataAccess(session);
    	SyncVariableDataAccess varaccess = new SyncVariableDataAccess(session);
    	
    	// root
		IRootVMNode rootNode = new RootDMVMNode(this);
		String ctxid = getPresentationContext().getId();
		if ( ("org.eclipse.cdt.dsf.ui.expression_hover").equals( ctxid )) {
			// override for expression hover
			SingleExpressionVMNode mgrnode = new SingleExpressionVMNode(this);
			this.addChildNodes( rootNode, new IVMNode[] { mgrnode });
		}
		else {
			ExpressionManagerVMNode mgrnode = new ExpressionManagerVMNode(this) {
				@Override
				public CellEditor getCellEditor(IPresentationContext context, String columnId, Object element, Composite parent) {
					// Editing is allowed only in the Variables name column, or in the DSF name
					// column when the context's columns lack that Variables name column. With both
					// present, only the former is editable; any other column gets null and no
					// editor.
					if ( ! "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(columnId) &&
							!( "org.eclipse.cdt.dsf.ui.COLUMN_ID__NAME".equals(columnId) &&
									! Arrays.asList(context.getColumns()).contains("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME") ) )
						return null;
					return new VarExprNode.TextCompletionCellEditor(parent,context);
				}
			};
			this.addChildNodes( rootNode, new IVMNode[] { mgrnode });
		}
		
		
		IExpressionVMNode disablednode = new DisabledExpressionVMNode ( this );
		
		IExpressionVMNode grpnode = new RegGroupNode(this, session, regaccess);
		IExpressionVMNode regnode = new RegNode(this, session, regaccess);
		// Register groups list themselves as children, so groups can nest, and registers sit
		// inside groups.
		this.addChildNodes( grpnode, new IExpressionVMNode[] {grpnode, regnode});
		
		IVMNode fieldnode = new RegBitFieldNode(this, session, regaccess );
	    this.addChildNodes( regnode, new IVMNode[] { fieldnode });
	    
	    VarExprNode varnode = new VarExprNode ( this, session, varaccess);
	    // Children of a variable expression, such as fields of a structure, are again VarExprNode
	    // elements, to any depth.
	    this.addChildNodes(varnode, new IExpressionVMNode[] { varnode }); // recursive
	    varnode.setCastToTypeSupport( new DsfCastToTypeSupport( session, this, varaccess ) );
	    
	    // The expression manager picks the node that claims an expression from this list in order:
	    // disabled expressions first, then register groups, then variables.
	    setExpressionNodes(new IExpressionVMNode[] {
	    		disablednode,
	    		grpnode,
	    		varnode,
	    		} );
	    setRootNode(rootNode);
	}
	
	/**
	 * Returning early when already disposed keeps this idempotent; it can be reached from a
	 * disposed property change, from an AppTerminatedEvent and from the base class. State is saved
	 * before expandrevealpatch.dead() and super.dispose() run.
	 */
	@Override
	public void dispose() {
		if ( isDisposed() )
			return;
		
		if ( exprsvc instanceof IExtFormattedValues )
     	   ((IExtFormattedValues) exprsvc).removeFormatContributor(formatContributor); 
     
		IPresentationContext context = getPresentationContext();
		if ( buddy != null ) {
			LervmBuddy.removePreferenceListener(preferenceListener, "org.eclipse.cdt.debug.core" );
			LervmBuddy.removePreferenceListener(preferenceListener, "com.ti.ccstudio.lerm" );
			buddy.removeRefreshHooks( this );
			LervmBuddy.removeViewerUpdateListener( this.viewerUpdateListener, context );
			LervmBuddy.saveState(siteFullId, 
					new LervmBuddy.IPersistableState[] { varPersistable, expandrevealpatch });
			ContinuousRefresh.cancelTask(this);
		}
		expandrevealpatch.dead();
		super.dispose();
    }

	@Override
	public boolean isDisposed() {
		return super.isDisposed();
	}

	/**
	 * Every element gets a fresh expression column presentation under its default id, whatever the
	 * context.
	 */
	@Override
	public IColumnPresentation createColumnPresentation( IPresentationContext context, Object element ) {
	    return new ExprColumnPresentation();
	}
	
	@Override
	public String getColumnPresentationId( IPresentationContext context, Object element ) {
	    return ExprColumnPresentation.getDefaultId();
	}

	@Override
	public void handleEvent(Object event) {
		// A disposed property change with a TRUE value tears the provider down and is not passed
		// on; every other event goes to the base class.
		if ( event instanceof PropertyChangeEvent ) {
			PropertyChangeEvent e = (PropertyChangeEvent) event;
			String p = e.getProperty();
			if ( "PROPERTY_DISPOSED".equals(p) &&  Boolean.TRUE.equals(e.getNewValue()) ) {
				dispose();
				return;
			}
		}
		super.handleEvent(event);
	}
	@Override
    public void handleEvent(Object event, RequestMonitor rm) {
		// Events rejected by the shared filter still complete rm, so a caller waiting on it is not
		// left hanging.
		if ( ! LervmBuddy.needHandleEvent( event, isDisposed(), getPresentationContext(),
					shouldWaitHandleEventToComplete(), runsvc ) ) {
			if ( rm != null )
				rm.done();
			return;
		}
		
		// Recorded before dispatch so expand/reveal handling can see which event caused the
		// following viewer updates.
		expandrevealpatch.lastEvent = event;
		
		// Each started thread gets its own refresh hook, and a terminated thread's hook is
		// removed; contexts that are not ThreadDMContext are skipped.
		if ( event instanceof ThreadStartedEvent ) {
    		IRunControl.IExecutionDMContext c = ((ThreadStartedEvent) event).getDMContext();
    		if ( buddy != null && c instanceof ThreadDMContext ) {
    			buddy.addRefreshHook( ExprViewModel.this, getPresentationContext(), (ThreadDMContext) c );
    		}
    	}
    	else if ( event instanceof ThreadTerminatedEvent ) {
    		IRunControl.IExecutionDMContext c = ((ThreadTerminatedEvent) event).getDMContext();
    		if ( buddy != null && c instanceof ThreadDMContext ) 
    			buddy.removeRefreshHook( ExprViewModel.this, (ThreadDMContext) c );
    	}
    	else if ( event instanceof AppStartedEvent ) {
    		// A new application needs its services and hooks fetched again.
    		initServices();
    	}
    	else if ( event instanceof AppTerminatedEvent ) {
    		dispose();
    	}
    	else if ( event instanceof IRefreshEvent ) {
    		// When the event wants its viewer updates followed, the listener is registered and
    		// given the event before the refresh starts, so it sees the updates that refresh
    		// produces.
    		if ( ((IRefreshEvent) event ).needTrackUpdate() ) {
    			LervmBuddy.addViewerUpdateListener(viewerUpdateListener, getPresentationContext() );
    			((IRefreshEvent) event ).markRefreshCalled();
    			viewerUpdateListener.addEvent((IRefreshEvent) event);
    		}
    		// Only the register cache of the thread owning the event's context is flushed before
    		// the view is redrawn.
    		refreshFor( DMContexts.getAncestorOfType(((IRefreshEvent) event ).getDMContext(), 
    				ThreadDMContext.class ) );
    	} else {
    		// The base class completes rm itself, hence the early return.
    		super.handleEvent(event, rm);
    		return;
    	}
    	// Events handled here rather than by the base class complete rm here.
    	if ( rm != null )
    		rm.done();
    }

    /**
     * Asks the register service to flush what it cached for this thread, so the refresh that
     * follows reads fresh register values.
     */
    private void flushServiceCache(ThreadDMContext ctx) {
        regsvc.flushCache(ctx);
    }

	/**
	 * Calls super.refresh() rather than this.refresh() so only the given thread's cache is
	 * flushed, not the one of the thread found from the presentation context.
	 */
	@Override
	public void refreshFor(ThreadDMContext threadctx) {	// refreshing for a specific thread
        flushServiceCache(threadctx);
        super.refresh();
    }

	/**
	 * Also used by the preference listener; flushes the cache of the thread derived from the
	 * presentation context before the full refresh.
	 */
	@Override
    public void refresh() {
    	flushServiceCache(LervmBuddy.getThreadDMContext(getPresentationContext()));
        super.refresh();
    }

	@Override
	public String resolveFormat( IPresentationContext context, IVMNode node, Object viewerInput,
			TreePath elementPath, String preferedFormat ) {
		
		// walks the path from the leaf upwards, then the parent expressions of the
		// last expression context found
		
		int count = elementPath.getSegmentCount();
		// Overwritten at each expression segment, so after the walk it holds the parent of the
		// last expression reached, the one nearest the root.
		IExprFmtDataDMContext exprParent = null;
		
		// Walks segments from the leaf towards the root. Example: path [root, s, s.a] with a
		// format set only on "s": s.a has no meta, the walk goes on, and "s" returns its format.
		for ( int ii = count; --ii>=0; ) {
			Object x = elementPath.getSegment(ii);
			
			// "key" is the string key to lookup in a hash.
	        String key = null;
	        boolean searchparent = false;
	        if ( x instanceof VarExprNode.VarExprVMC || x instanceof IFormattedValues.IFormattedDataDMContext ) {
	            IExpressions.IExpressionDMContext ctx = null;
	            if ( x instanceof VarExprNode.VarExprVMC )
	                ctx = DMContexts.getAncestorOfType(((VarExprNode.VarExprVMC)x).getDMContext(), IExpressions.IExpressionDMContext.class);
	            else
	                ctx = DMContexts.getAncestorOfType((IFormattedValues.IFormattedDataDMContext) x, IExpressions.IExpressionDMContext.class);
	            // A segment with no expression context ends the walk; only the parent chain
	            // collected so far is still searched.
	            if ( ctx == null )
	                break;
	            
	            if ( ctx instanceof IExprFmtDataDMContext )
	            	exprParent = ((IExprFmtDataDMContext) ctx).getParentExpressionDMContext();
	            // The full expression string is the lookup key, so "s.a" and "a" are separate
	            // entries.
	            key = ctx.getExpression(); // want the full string key
	            searchparent = true;	// try searching for parents
	        } 
	        else if ( x instanceof IDMVMContext ) {
	            IDMContext dmctx = ((IDMVMContext)x).getDMContext();
	            if ( dmctx instanceof IRegContextExt )
	            	key = ((IRegContextExt) dmctx).getExpression();
	        } 
	        
        	// Passing false only reads a meta and never creates one, so a lookup does not add
        	// entries.
        	VarMeta meta = varPersistable.getMeta(key, false);
	        String format = meta != null ? meta.getFormat() : null;
	        if ( format != null )
	            return format;
	        // Register segments and unknown segment types stop the walk after their single lookup.
	        if ( ! searchparent )
	        	break;
		}
		// The expression service's parent chain covers ancestors not present as segments in the
		// tree path, such as a one-segment path from the format contributor.
		for ( ;exprParent != null; exprParent = exprParent.getParentExpressionDMContext()) {
			String key = exprParent.getExpression();
			VarMeta meta = varPersistable.getMeta(key, false);
			String format = meta != null ? meta.getFormat() : null;
			if ( format != null )
				return format;
		}
        // Reached only when no segment or parent has a format; getActiveFormat passes null here,
        // meaning no per-element format.
        return preferedFormat;  
	}

	@Override
	public void getActiveFormat (IPresentationContext context, IVMNode node, Object viewerInput,
			TreePath elementPath, DataRequestMonitor<String> rm) {
		// Resolution is synchronous, so rm is completed immediately with either a stored format or
		// null.
		String ans = resolveFormat(context, node, viewerInput, elementPath, null);
		rm.setData(ans);
		rm.done(); 
	}

	@Override
	public void setActiveFormat(IPresentationContext context, IVMNode[] node, Object viewerInput,
			TreePath[] elementPath, String format) {
		
		// Collects only the elements whose meta was actually changed, so the event below names
		// exactly those.
		ArrayList<Object> changed = new ArrayList<Object>(elementPath.length);
		
		for (int i=0; i<elementPath.length; i++) {
			// Only the last segment is keyed; formats are stored per element, and descendants
			// inherit through resolveFormat's walk.
			Object x = elementPath[i].getLastSegment();
			String key = null;
			
			if ( x instanceof VarExprNode.VarExprVMC ) {
				IExpressions.IExpressionDMContext ctx = DMContexts.getAncestorOfType(((VarExprNode.VarExprVMC)x).getDMContext(), IExpressions.IExpressionDMContext.class);
				// A variable element without an expression context has no key and is skipped.
				if ( ctx == null )
					continue;
				key = ctx.getExpression();
			} else if ( x instanceof IDMVMContext ) {
	            IDMContext dmctx = ((IDMVMContext)x).getDMContext();
	            if ( dmctx instanceof IRegContextExt )
	            	key = ((IRegContextExt) dmctx).getExpression();
			} else if ( x instanceof String){
				key = (String) x;
			}
			
			// A null format clears an existing meta's format, which lets inheritance from parents
			// apply again. An element with no meta is not touched and not reported as changed.
			VarMeta meta = varPersistable.getMeta(key, format != null );  // only create a meta when a format is set
			if ( meta != null ) {
				meta.setFormat(format);
				changed.add(x);
			}
		}
		// The HashSet merges elements that appear in several paths. No event is sent when nothing
		// changed.
		if ( changed.size() > 0 ) 
			handleEvent( new ElementFormatEvent ( 
						new HashSet<Object>(changed), -1 ) );
	}

	/**
	 * Every context is reported as formattable, whatever its type.
	 */
	public boolean supportFormat(IVMContext context) {
	  return true;
	}
	
	public void expressionPreChange(String oldexpr, String newexpr) {
        // Forwards the rename so saved expand/reveal state follows the expression to its new text.
        expandrevealpatch.changeExpression(oldexpr,newexpr);
	}
	
	@Override
	public void expressionsRemoved(IExpression[] expressions) {
		// Expand/reveal state is dropped before the base class removes the expressions.
		expandrevealpatch.removeExpressions(expressions);
		super.expressionsRemoved(expressions);
	}
	
	@Override
	public void update(IViewerInputUpdate update) {
        // A disposed provider cancels rather than completing the input update.
        if ( isDisposed() ) {
            update.cancel();
            return;
        }
        
        Object element = update.getElement();
        if ( element instanceof IDMVMContext ) {
        	IDMContext ctx = ((IDMVMContext) element).getDMContext();
        	// The view input is set at the stack frame level, or at the thread level when there is
        	// no frame. Example: selecting a thread without a frame context gives a thread-level
        	// input.
        	IDMContext selDmc = DMContexts.getAncestorOfType(ctx, IStack.IFrameDMContext.class);
        	if (selDmc == null)
        		selDmc = DMContexts.getAncestorOfType(ctx, ThreadDMContext.class);
        	IVMNode node = getRootVMNode();
        	// Without a frame, thread or root node the decision goes to the base class.
        	if ( selDmc != null && node != null )
        	{
        		update.setInputElement( new ViewInputElement(node, selDmc) );
        		update.done();
        		return;
        	}
        }
        super.update(update);
    }

	/**
	 * Executes the HasChildrenUpdate for a specific node.  When the node does not support
	 * the request, the children list is fetched and checked for being empty.
	 * @param node Node for which the updates are to be performed.
	 * @param updates Array of update requests to execute.
	 */
    public void updateNode(IVMNode node, IHasChildrenUpdate[] updates) {
        // Each proxy completes its own original update, and all proxies reach the node in one
        // call.
        final IHasChildrenUpdate[] updateProxies = new IHasChildrenUpdate[updates.length];
        for (int i = 0; i < updates.length; i++) {
            final IHasChildrenUpdate update = updates[i];
            // Trace output appears only when content-provider debugging is on and no presentation
            // id filter is set or the filter matches.
            if (DEBUG_CONTENT_PROVIDER && (DEBUG_PRESENTATION_ID == null || getPresentationContext().getId().equals(DEBUG_PRESENTATION_ID))) {
                DsfUIPlugin.debug( "updateNodeHasChildren(node = " + node + ", update = " + update + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            updateProxies[i] = new VMHasChildrenUpdate(update, new ViewerDataRequestMonitor<Boolean>(getExecutor(), update) {
                @Override
                protected void handleSuccess() {
                    update.setHasChilren(getData());                
                    update.done();
                }
                @Override
                protected void handleErrorOrWarning() {
                    // If the node does not support the query, get the children
                    // list and return whether there are any children.
                    if (getStatus().getCode() == 10003) {
                        if (DEBUG_CONTENT_PROVIDER && (DEBUG_PRESENTATION_ID == null || getPresentationContext().getId().equals(DEBUG_PRESENTATION_ID))) {
                            DsfUIPlugin.debug( "not-supported:updateNodeHasChildren(node = " + node + ", update = " + update + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                        updateNode(node, new VMChildrenUpdate(update, -1, -1,
                            new ViewerDataRequestMonitor<List<Object>>(ExprViewModel.this.getExecutor(), update) {
                                @Override
                                protected void handleSuccess() {
                                    update.setHasChilren(!getData().isEmpty());
                                    update.done();
                                }        
                        }));
                    } else {
                        update.setStatus(getStatus());
                        update.done();                        
                    }
                }
            });
        }
        node.update(updateProxies);
    }

    /**
     * Executes the ChildCountUpdate for a specific node.  When the node does not support
     * the request, the children list is fetched and its size is used.
     * @param node Node for which the update is to be performed.
     * @param update Update request to execute.
     */
    @Override
    public void updateNode(IVMNode node, IChildrenCountUpdate update) {
        if (DEBUG_CONTENT_PROVIDER && (DEBUG_PRESENTATION_ID == null || getPresentationContext().getId().equals(DEBUG_PRESENTATION_ID))) {
            DsfUIPlugin.debug( "updateNodeChildCount(node = " + node + ", update = " + update + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // Mirrors the has-children handling. On the not-supported status the child count is the
        // size of the full children list. Other errors go to the monitor's default handling rather
        // than being copied by hand.
        IChildrenCountUpdate proxyUpdate = new VMChildrenCountUpdate(
            update, new ViewerDataRequestMonitor<Integer>(getExecutor(), update) {
                @Override
                protected void handleSuccess() {
                    update.setChildCount(getData());
                    update.done();                    
                }
                @Override
                protected void handleErrorOrWarning() {
                    if (getStatus().getCode() == 10003) {
                        if (DEBUG_CONTENT_PROVIDER && (DEBUG_PRESENTATION_ID == null || getPresentationContext().getId().equals(DEBUG_PRESENTATION_ID))) {
                            DsfUIPlugin.debug( "not-supported:updateNodeChildCount(node = " + node + ", update = " + update + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                        updateNode(node, new VMChildrenUpdate(update, -1, -1,
                            new ViewerDataRequestMonitor<List<Object>>(ExprViewModel.this.getExecutor(), update) {
                                @Override
                                protected void handleSuccess() {
                                    update.setChildCount(getData().size());
                                    update.done();
                                }        
                        }));
                    } else {
                        super.handleErrorOrWarning();
                    }
                }
            });
            // The proxy is handed to the node on its own.
            node.update(new IChildrenCountUpdate[] { proxyUpdate });
        }

}
