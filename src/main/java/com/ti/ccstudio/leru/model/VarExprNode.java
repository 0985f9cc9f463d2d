/*
 * Shows variables and expressions as elements of its own VM context type, so later steps can tell
 * its elements apart with instanceof. Refresh, expression-changed and format events on those
 * elements become a CONTENT delta on the whole expression. An ExpandReveal event instead walks the
 * recorded expanded tree: each recorded element's sub-expressions are fetched so that its delta
 * carries EXPAND and a child count. The name-column editor offers global symbol names, fetched
 * through SymbolsCache on the session executor. The cell modifier is given the element's current
 * format.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.ISymbolSearchResult;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionChangedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.update.ElementFormatEvent;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.SyncVariableDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
class VarExprNode extends VariableVMNode {

	/**
	 * Kept because getCellModifier needs it to build each VarExprCellModifier; the superclass is
	 * handed the same object.
	 */
	private final SyncVariableDataAccess varaccess;

	/**
	 * Every context this node makes is one of these. It is an inner class, so the instanceof
	 * checks in formatChanged and expand match elements of any VarExprNode, but not plain
	 * VariableVMCs from other nodes.
	 */
	class VarExprVMC extends VariableVMC {
		VarExprVMC(IDMContext dmc) {
			super(VarExprNode.this, dmc);
		}
	}

	/**
	 * Name-column editor that completes the target's global variable names (Ctrl+Space). The
	 * names are read once, when the editor is made.
	 */
	static class TextCompletionCellEditor extends TextCellEditor {

		TextCompletionCellEditor(Composite parent, IPresentationContext context) {
			super(parent);
			SimpleContentProposalProvider proposals = new SimpleContentProposalProvider(globalNames(context));
			// With filtering on, the popup only keeps the names that start with the text already
			// typed.
			proposals.setFiltering(true);
			// No auto-activation characters are given, so the popup opens only on the key stroke.
			ContentProposalAdapter adapter = new ContentProposalAdapter(text, new TextContentAdapter(),
					proposals, KeyStroke.getInstance(SWT.CTRL, ' '), null);
			// Accepting a proposal replaces the whole cell text instead of inserting it at the
			// caret.
			adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		}

		private static String[] globalNames(IPresentationContext context) {
			// A presentation context with no thread, or a session that is gone, gives an empty
			// array, and so no proposals.
			ThreadDMContext thread = LervmBuddy.getThreadDMContext(context);
			final DsfSession session = thread == null ? null : DsfSession.getSession(thread.getSessionId());
			if (session == null)
				return new String[0];
			// SymbolsCache must be used on the session executor, so the search runs there while
			// this thread blocks in get.
			Query<List<ISymbolSearchResult>> query = new Query<List<ISymbolSearchResult>>() {
				@Override
				protected void execute(DataRequestMonitor<List<ISymbolSearchResult>> rm) {
					SymbolsCache symbols = SymbolsCache.getInstance(session);
					// Called before searching, so that a new session reusing an old id drops the
					// results cached for the old one.
					symbols.addSession(session);
					// An empty pattern asks for every global.
					symbols.searchSymbols(rm, thread, "", null, Collections.singletonList(ISymbolSearchResult.Type.GLOBAL)); //$NON-NLS-1$
				}
			};
			session.getExecutor().execute(query);
			// The TreeSet sorts the names and drops duplicates: two globals named "count" in
			// different files give a single proposal.
			Set<String> names = new TreeSet<String>();
			try {
				// This waits at most two seconds. On a timeout or failure the catch leaves names
				// empty, and the query's late result is discarded.
				List<ISymbolSearchResult> found = query.get(2, TimeUnit.SECONDS);
				if (found != null)
					for (ISymbolSearchResult r : found)
						names.add(r.getGlobal().getName());
			} catch (Exception e) {
				// No completion then; the editor still works as a plain text editor.
			}
			return names.toArray(new String[names.size()]);
		}
	}

	VarExprNode(AbstractDMVMProvider provider, DsfSession session, SyncVariableDataAccess access) {
		super(provider, session, access);
		varaccess = access;
	}

	/**
	 * Sub-expressions made in expand also come through here, so they are VarExprVMCs as well.
	 */
	@Override
	protected IDMVMContext createVMContext(IDMContext dmc) {
		return new VarExprVMC(dmc);
	}

	/**
	 * True when the format event names one of this node's elements. Members follow their
	 * parent's format, so the whole expression is refreshed, not just the named element.
	 */
	private static boolean formatChanged(Object e) {
		if (e instanceof ElementFormatEvent)
			for (Object x : ((ElementFormatEvent) e).getElements())
				if (x instanceof VarExprVMC)
					return true;
		return false;
	}

	@Override
	public int getDeltaFlags(Object e) {
		// The checks are tried in order. A refresh, expression change or format event asks only
		// for CONTENT, even where the superclass would give more.
		if (e instanceof IRefreshEvent || e instanceof IExpressionChangedDMEvent || formatChanged(e)) {
			return IModelDelta.CONTENT;
		} else if (e instanceof ExpandReveal.ExpandRevealEvent) {
			return IModelDelta.EXPAND;
		}
		return super.getDeltaFlags(e);
	}

	@Override
	public void buildDeltaForExpression(IExpression expression, int elementIdx, Object event,
			VMDelta parentDelta, TreePath path, RequestMonitor rm) {
		if (event instanceof IRefreshEvent || event instanceof IExpressionChangedDMEvent || formatChanged(event)) {
			// OR-ing keeps the flags other nodes have already set. The call finishes without child
			// deltas, so the viewer fetches the whole expression again.
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			rm.done();
		} else {
			super.buildDeltaForExpression(expression, elementIdx, event, parentDelta, path, rm);
		}
	}

	@Override
	public void buildDeltaForExpressionElement(Object element, int elementIdx, Object event,
			VMDelta parentDelta, RequestMonitor rm) {
		if (event instanceof ExpandReveal.ExpandRevealEvent) {
			// Only the ExpandReveal path builds per-element deltas. The content events return at
			// once, because the expression-level delta already covers them.
			expand(element, elementIdx, ((ExpandReveal.ExpandRevealEvent) event).expandedModel, parentDelta, rm);
		} else if (event instanceof IRefreshEvent || event instanceof IExpressionChangedDMEvent || formatChanged(event)) {
			// Already covered by the expression level.
			rm.done();
		} else {
			super.buildDeltaForExpressionElement(element, elementIdx, event, parentDelta, rm);
		}
	}

	/**
	 * Adds EXPAND for the element when ExpandReveal recorded its expression text as expanded
	 * below "recorded", then does the same for its members. Elements recorded as collapsed
	 * (removed or renamed expressions among them) are left alone.
	 */
	private void expand(Object element, int index, ModelDelta recorded, VMDelta parentDelta, RequestMonitor rm) {
		// Elements from other nodes give a null dmc, so expand ends at once.
		final IExpressionDMContext dmc = element instanceof VarExprVMC
				? DMContexts.getAncestorOfType(((VarExprVMC) element).getDMContext(), IExpressionDMContext.class)
				: null;
		// The children of the recorded delta are looked up by the expression text, not by the
		// context object.
		final ModelDelta rec = dmc == null ? null : recorded.getChildDelta(dmc.getExpression());
		IExpressions svc = getServicesTracker().getService(IExpressions.class);
		// An element not recorded, recorded without EXPAND, or with no expressions service ends
		// here, and its subtree is not walked.
		if (rec == null || (rec.getFlags() & IModelDelta.EXPAND) == 0 || svc == null) {
			rm.done();
			return;
		}
		// The viewer expands an element only when its delta tells the child count.
		svc.getSubExpressions(dmc, new DataRequestMonitor<IExpressionDMContext[]>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				IExpressionDMContext[] subs = getData();
				// Another node may already have added a delta for this element; then EXPAND is
				// added to it instead of adding a second node.
				VMDelta d = parentDelta.getChildDelta(element);
				if (d == null) {
					d = parentDelta.addNode(element, index, IModelDelta.EXPAND);
				} else {
					d.setFlags(d.getFlags() | IModelDelta.EXPAND);
				}
				d.setChildCount(subs.length);
				// For a struct with two members this waits for both recursive calls. A member that
				// is not recorded calls done at once, and rm completes after the second one.
				CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
				for (int i = 0; i < subs.length; i++)
					expand(createVMContext(subs[i]), i, rec, d, crm);
				// The count is set after the loop because the children can finish during the loop
				// on the immediate executor. With no members, a count of zero completes rm
				// straight away.
				crm.setDoneCount(subs.length);
			}
		});
	}

	@Override
	public ICellModifier getCellModifier(IPresentationContext context, Object element) {
		// A new modifier is built on each call, so the format it carries is the one in use when
		// this edit starts.
		VarExprCellModifier modifier = new VarExprCellModifier(getDMVMProvider(), varaccess);
		// Values are edited in the format they are shown in. Asked here, off the session thread,
		// as the platform asks for the modifier each time an edit starts.
		if (element instanceof IVMContext)
			modifier.formatInEditing = LervmBuddy.queryFormat((IVMContext) element);
		return modifier;
	}
}
