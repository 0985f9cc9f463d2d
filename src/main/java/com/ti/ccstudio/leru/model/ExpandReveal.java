/*
 * Records which register and expression nodes the user expands or collapses in a debug tree
 * viewer, as a ModelDelta tree keyed by expression text, and saves and restores that tree through
 * an IMemento. born attaches the object to a viewer as tree and update listener, and dead detaches
 * it. Between those calls, expand and collapse events go through record into expandedModel. After
 * each finished batch of viewer updates, an ExpandRevealEvent carrying that tree is sent to the
 * view-model provider on its executor. Collapse-all empties the tree, and setCollapseAllAction
 * puts that action on the view toolbar.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.SuspendedEvent;
import com.ti.ccstudio.lerm.base.IExprFmtDataDMContext;
import com.ti.ccstudio.lerm.base.IRegContextExt;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.ModelProxyInstalledEvent;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.actions.CollapseAllAction;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdateListener;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;

@SuppressWarnings("restriction")
class ExpandReveal implements LervmBuddy.IPersistableState
, ITreeViewerListener
, IViewerUpdateListener
{
	// ******************** *** started ***
	TreeModelViewer tmv;
	AbstractDMVMProvider vmp;
	// ******************** *** running ***
	Object lastEvent;
	/**
	 * Mode switch: 2 also records expression contexts, and 1 sends the replay event only for
	 * thread contexts that did not come from a SuspendedEvent.
	 */
	int whichcase;
	/**
	 * Root of the recorded tree, whose element is this object; each child is keyed by an
	 * expression string, and its flag is EXPAND, COLLAPSE or NO_CHANGE.
	 */
	ModelDelta expandedModel = new ModelDelta(this, IModelDelta.NO_CHANGE); 
	// ******************** *** State ***
	String siteId;

	void born(AbstractDMVMProvider provider_, TreeModelViewer tmv_, int whichcase_, String siteId_)
	{
		// Detaching first means calling born twice leaves no listeners on the earlier viewer.
		dead();
		this.vmp = provider_;
		this.tmv = tmv_;
		this.whichcase = whichcase_;
		this.siteId = siteId_;
		tmv_.addTreeListener(this);
		tmv_.addViewerUpdateListener(this);
	}

	void dead()
	{
		// Calling dead more than once is harmless, because a null viewer means nothing is
		// attached.
		if (tmv == null) return;
		vmp = null;
		TreeModelViewer dead = tmv;
		tmv = null;
		dead.removeTreeListener(this);
		dead.removeViewerUpdateListener(this);
	}

	@Override
	public String id() {	return "ExpandReveal";	}
	
	@Override
	public void saveState(IMemento memento) 
	{ 
		// Only the root's descendants are written; the root itself is rebuilt by the field
		// initializer.
		IMemento mm = memento.createChild("Model"); 
		recursiveSaveState(expandedModel, mm);
	}
	void recursiveSaveState(IModelDelta model, IMemento mem)
	{
		for (IModelDelta node : model.getChildDeltas()) {
			IMemento mm = mem.createChild("Element"); 
			// Elements are expression strings added by recursiveConstruct or restore, so the cast
			// matches what loadState reads back.
			mm.putString("Id", (String)node.getElement());
			mm.putInteger("Flags", node.getFlags());
			recursiveSaveState(node, mm);
		}
	}
	
	@Override
	public void loadState(IMemento memento) 
	{ 
		IMemento mm = memento.getChild("Model");
		// Restored nodes are added to whatever the tree already holds, and a memento with no Model
		// child leaves the tree unchanged.
		if (mm != null) recursiveRestoreState(expandedModel, mm); 
	}
	void recursiveRestoreState(ModelDelta model, IMemento mem)
	{
		for (IMemento child : mem.getChildren("Element")) {
			String id = child.getString("Id");
			Integer flags = child.getInteger("Flags");

			ModelDelta node = model.addNode(id, flags);
				recursiveRestoreState(node, child);
		}
	}
	
	void record(Object x, boolean expand)
	{
		if (x instanceof IDMVMContext) {
			IDMVMContext vmctx = (IDMVMContext)x;
			IDMContext dmctx = vmctx.getDMContext();
			// Register contexts are recorded in every mode. For a child "b" under parent "a", the
			// path a then b is built, with a left as NO_CHANGE if it is new, and b set to EXPAND;
			// a later collapse sets b to COLLAPSE and keeps b's children.
			if (dmctx instanceof IRegContextExt) {
				ModelDelta me = recursiveConstruct((IRegContextExt)dmctx);
				me.setFlags( expand ? IModelDelta.EXPAND : IModelDelta.COLLAPSE);
			}
			if (whichcase == 2) {
				if (dmctx instanceof IExprFmtDataDMContext) {
					ModelDelta me = recursiveConstruct((IExprFmtDataDMContext)dmctx);
					me.setFlags( expand ? IModelDelta.EXPAND : IModelDelta.COLLAPSE);
				}
			}
		}
	}
	/**
	 * Builds or reuses the node path from the top-level expression down to exprctx, so one
	 * expression path never gets duplicate nodes. Intermediate nodes created here start with
	 * NO_CHANGE.
	 */
	ModelDelta recursiveConstruct(IExprFmtDataDMContext exprctx)
	{
		IExprFmtDataDMContext parent = exprctx.getParentExpressionDMContext();
		String s = exprctx.getExpression();
		if (parent == null) {
			ModelDelta x = expandedModel.getChildDelta(s);
			if (x == null) x = expandedModel.addNode(s, IModelDelta.NO_CHANGE);
			return x;
		}
		// Resolving the parent first ensures each ancestor node exists before the child is looked
		// up under it.
		ModelDelta p = recursiveConstruct(parent); 
		ModelDelta x = p.getChildDelta(s);
		if (x == null) x = p.addNode(s, IModelDelta.NO_CHANGE);
		return x;
	}
	/**
	 * Same walk as the expression overload, but it follows the parent register context instead.
	 */
	ModelDelta recursiveConstruct(IRegContextExt exprctx)
	{
		IRegContextExt parent = exprctx.getParentRegisterDMContext();
		String s = exprctx.getExpression();
		if (parent == null) {
			ModelDelta x = expandedModel.getChildDelta(s);
			if (x == null) x = expandedModel.addNode(s, IModelDelta.NO_CHANGE);
			return x;
		}
		ModelDelta p = recursiveConstruct(parent); 
		ModelDelta x = p.getChildDelta(s);
		if (x == null) x = p.addNode(s, IModelDelta.NO_CHANGE);
		return x;
	}
	

	
	// ******************** *** start: TreeModelViewer listeners ***
	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		record(event.getElement(), false);
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		record(event.getElement(), true);
	}
	// ******************** *** end: TreeModelViewer listeners ***
	
	// ******************** *** start: viewer update listeners ***
	@Override
	public void viewerUpdatesBegin() 
	{
	}

	@Override
	public void viewerUpdatesComplete() 
	{
		// Kept here, as dead() may clear the field before the task below runs.
		final AbstractDMVMProvider vmp = this.vmp;
		if (vmp == null) return;

		// The task runs later on the provider's executor, so lastEvent and whichcase are read when
		// it runs, not when it is queued.
		vmp.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				IDMContext evtdmctx = null;
				boolean lastEventWasSuspended = false;
				
				// DSF Dispatch thread
				if (lastEvent instanceof ModelProxyInstalledEvent) {
					Object x = ((ModelProxyInstalledEvent)lastEvent).getRootElement();
					// Only a root that is a ViewInputElement yields a context; any other root
					// leaves evtdmctx null and sends nothing.
					if (x instanceof ViewInputElement) evtdmctx = ((ViewInputElement)x).getDMContext();
				} else if (lastEvent instanceof SuspendedEvent) {
					evtdmctx = ((SuspendedEvent)lastEvent).getDMContext();
					lastEventWasSuspended = true;
				}
				// The event holds the live expandedModel reference, so the provider sees later
				// edits to the same tree.
				if (whichcase == 1) {
					// *** ExpandRevealEvent only for a thread context that did not come from a SuspendedEvent
					if (evtdmctx != null  && evtdmctx instanceof ThreadDMContext && !lastEventWasSuspended)
						vmp.handleEvent(new ExpandRevealEvent(expandedModel));
				} else {
					if (evtdmctx != null)
						vmp.handleEvent(new ExpandRevealEvent(expandedModel));
				}
			}
		});
	}

	@Override
	public void updateStarted(IViewerUpdate update) {	}

	@Override
	public void updateComplete(IViewerUpdate update) {	}
	// ******************** *** 	end: viewer update listeners ***
	
	void collapseAll()
	{
		// Does nothing when no viewer is attached; otherwise it drops every recorded state, so
		// later replays restore no expansions.
		if (tmv != null) {
			expandedModel = new ModelDelta(this, IModelDelta.NO_CHANGE);
			tmv.collapseAll();
		}
	}

	// ******************** *** Nested ***
	// ******************** *** 
	static class MyCollapseAllAction extends CollapseAllAction 
	{
		/**
		 * Owner that run delegates to; use can rebind it when the toolbar item outlives an earlier
		 * ExpandReveal.
		 */
		ExpandReveal	patch;

		public MyCollapseAllAction(ExpandReveal reveal) {
			super(reveal.tmv);
			patch = reveal;
			// setCollapseAllAction recognises and reuses an existing toolbar item by this id.
			setId("com.ti.ccstudio.leru.CollapseAllAction");
		}
		@Override
		public void run()
		{
			// Replaces the inherited collapse behaviour, so the recorded tree is cleared together
			// with the viewer.
			if (patch != null) patch.collapseAll();
		}
		void use(ExpandReveal reveal)
		{
			patch = reveal;
		}
		
		// Always enabled
		public void update() {
			// Overriding update keeps the button enabled whatever the viewer holds.
			setEnabled(true);
		}
	}
	// ******************** *** *************************************************************************** ***
	static class ExpandRevealEvent
	{
		ModelDelta expandedModel;
		ExpandRevealEvent(ModelDelta expanded) {
			expandedModel = expanded;
		}
	}
//	***************************
	void removeExpressions(IExpression[] expressions)
	{
	  // Only top-level nodes whose text matches are marked COLLAPSE, and their recorded children
	  // stay in the tree.
	  for (int i = 0; i < expressions.length; i++) {
	    String s = expressions[i].getExpressionText();
	    ModelDelta x = expandedModel.getChildDelta(s);
	    if (x != null) x.setFlags(IModelDelta.COLLAPSE);
	    }
	}
	
	void changeExpression(String oldexpr, String newexpr)
	{
    // Only the old top-level entry is marked collapsed; nothing is recorded for newexpr.
    ModelDelta x = expandedModel.getChildDelta(oldexpr);
    if (x != null) x.setFlags(IModelDelta.COLLAPSE);
	}

  MyCollapseAllAction myCollapseAllAction;
	/**
	 * Hides every other CollapseAllAction on the view's toolbar and makes sure exactly one
	 * MyCollapseAllAction is bound to this instance.
	 */
	void setCollapseAllAction(IWorkbenchPart part, String insertbeforeid) 
	{
		IViewSite site = (IViewSite)part.getSite();
		IActionBars bars = site.getActionBars();
		IToolBarManager tbmgr = bars.getToolBarManager();
		IContributionItem[] items = tbmgr.getItems();
		for (int i = 0; i < items.length; ++i) {
			if (items[i] instanceof ActionContributionItem) {
				IAction action = ((ActionContributionItem)items[i]).getAction();
				// hide every other collapse-all action, reuse our own
				if (action instanceof CollapseAllAction) {
					// A matching id whose action is not a MyCollapseAllAction is neither hidden
					// nor reused.
					if ("com.ti.ccstudio.leru.CollapseAllAction".equals(items[i].getId())) {
						if (action instanceof MyCollapseAllAction) myCollapseAllAction = (MyCollapseAllAction)action;
					} else {
						items[i].setVisible(false);
					}
				}
			}
		}
		// A found action is rebound to this instance; otherwise a new one is inserted before
		// insertbeforeid.
		if (myCollapseAllAction != null) {
			myCollapseAllAction.use(this);
		} else {
			myCollapseAllAction = new MyCollapseAllAction(this);
			tbmgr.insertBefore(insertbeforeid, myCollapseAllAction);
		}
	}
}
