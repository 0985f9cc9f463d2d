/*
 * Provides a register view-model node for a DSF debug session that extends the standard register
 * node. It builds model deltas for refresh, expression-changed, format and select events. It
 * resolves watch expressions written as GRP( ... ).REG( ... ) into register contexts, and asks an
 * extended register service for register children when one is registered, otherwise falling back
 * to the base class. Viewer requests arrive on the caller's thread and are handed to the session
 * executor before any service is queried. Results return through request monitors that finish each
 * update with done(), and a formatted-value retriever created in the constructor fills formatted
 * values after properties updates.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.lerm.base.IExtRegService;
import com.ti.ccstudio.lerm.base.IRegContextExt;

import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionChangedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IRegisterDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.IExpressionUpdate;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.FormattedValueRetriever;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.update.ElementFormatEvent;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.VMDelegatingPropertiesUpdate;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementCompareRequest;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.actions.IWatchExpressionFactoryAdapter2;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TreePath;

class RegNode extends RegisterVMNode {

	/**
	 * Returned by getWatchExpressionFactory; field initializers run after the superclass
	 * constructor, so RegNode.this is already usable by the factory's constructor.
	 */
	IWatchExpressionFactoryAdapter2 exprfactory = new RegExprFactory();

	/**
	 * Created once per node for IRegisters and IRegisterDMContext, used at the end of
	 * update(IPropertiesUpdate[]) and released in dispose().
	 */
	private final FormattedValueRetriever fFormattedValueRetriever;

	/**
	 * View-model context wrapping a register DM context; createVMContext builds every register
	 * element as this type, and buildDeltaForExpression recognises format-change targets by it.
	 */
	class RegVMC extends RegisterVMC {
		public RegVMC(IDMContext dmc) {
			super(RegNode.this, dmc);
		}

		@Override
		public Object getAdapter(Class adapter) {
			return super.getAdapter(adapter);
		}

	}

	/**
	 * This class implements the factory to create the watch expression
	 * It overrides the super class implementation
	 *
	 */
	class RegExprFactory extends RegisterExpressionFactory {

		RegExprFactory() {
			super(RegNode.this);
		}

		/**
		 * Returns the register ancestor of the element's DM context only when that context
		 * implements IRegContextExt; any other element, or a plain register context, gives null.
		 */
		private IRegContextExt getContext(Object element) {
			if (element instanceof IDMVMContext) {
				IRegisterDMContext dmc = DMContexts.getAncestorOfType(
						((IDMVMContext) element).getDMContext(), IRegisterDMContext.class);
				if (dmc instanceof IRegContextExt) {
					return (IRegContextExt) dmc;
				}
			}
			return null;
		}

		/**
		 * The watch expression text comes from the register context itself, so elements without an
		 * extended context produce null instead of the base class text.
		 */
		@Override
		public String createWatchExpression(Object element) throws CoreException {
			IRegContextExt dmc = getContext(element);
			if (dmc != null) {
				return dmc.createWatchExpression();
			}
			return null;
		}
	}

	RegNode(AbstractDMVMProvider provider, DsfSession session,
			SyncRegisterDataAccess syncDataAccess) {
		super(provider, session, syncDataAccess);
		fFormattedValueRetriever = new FormattedValueRetriever(this, session, IRegisters.class,
				IRegisterDMContext.class);
	}

	@Override
	public void dispose() {
		super.dispose();
		// The base node is disposed before the retriever.
		fFormattedValueRetriever.dispose();
	}

	/**
	 * Register elements created in select deltas and in expression updates both come from here, so
	 * they all share the RegVMC type.
	 */
	protected IDMVMContext createVMContext(IDMContext dmc) {
		return new RegVMC(dmc);
	}

	//=================================================================================
	//Methods below override the ones 'RegisterVMNode' class:

	@Override
	public void buildDelta(Object e, VMDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		// Refresh and expression-changed events mark the whole parent CONTENT so its children are
		// fetched again; each branch handled here finishes rm at once because no asynchronous work
		// is needed.
		if (e instanceof IRefreshEvent) {
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			rm.done();
		} else if (e instanceof IExpressionChangedDMEvent) {
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			rm.done();
		} else if (e instanceof ElementFormatEvent) {
			Set<Object> elements = ((ElementFormatEvent) e).getElements();
			// A format change marks only the listed elements with STATE, so only their labels are
			// refreshed.
			for (Object element : elements) {
				parentDelta.addNode(element, IModelDelta.STATE);
			}
			rm.done();
		} else if (e instanceof SelectEvent) {
			SelectEvent se = (SelectEvent) e;

			// A select event may carry only a DM context; a register context is wrapped in a new
			// VM context and stored back on the event, while an event with neither produces no
			// delta.
			IDMVMContext vmctx = se.getVMContext();
			if (vmctx == null) {
				IDMContext dmctx = se.getDMContext();
				if (dmctx instanceof IRegisterDMContext) {
					vmctx = createVMContext(dmctx);
					se.associateVMContext(vmctx);
				}
			}
			if (vmctx != null) {
				// EXPAND on the parent lets the viewer reveal the selected child; an existing
				// child delta gets SELECT and the event index merged in instead of adding the same
				// element a second time.
				parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.EXPAND);
				VMDelta childDelta = parentDelta.getChildDelta(vmctx);
				if (childDelta == null) {
					// Add child node for the selected register
					parentDelta.addNode(vmctx, se.getIndex(), IModelDelta.SELECT);
				} else {
					// Update the existing node delta
					childDelta.setFlags(childDelta.getFlags() | IModelDelta.SELECT);
					childDelta.setIndex(se.getIndex());
				}
			}
			rm.done();
		} else {
			super.buildDelta(e, parentDelta, nodeOffset, rm);
		}
	}

	@Override
	public void buildDeltaForExpression(IExpression expression, int elementIdx, Object event,
			VMDelta parentDelta, TreePath path, RequestMonitor rm) {
		if (event instanceof IRefreshEvent) {
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			rm.done();
		} else if (event instanceof IExpressionChangedDMEvent) {
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			rm.done();
		} else if (event instanceof ElementFormatEvent) {
			Set<Object> elements = ((ElementFormatEvent) event).getElements();
			for (Object changed : elements) {
				// Only register and bit-field elements are considered; an element that already has
				// a child delta gets STATE ORed into its flags rather than a duplicate node.
				if (changed instanceof RegVMC || changed instanceof RegBitFieldNode.RegBitFieldVMC) {
					VMDelta childDelta = parentDelta.getChildDelta(changed);    // change node delta
					if (childDelta == null) {
						parentDelta.addNode(changed, IModelDelta.STATE);
					}else{
						childDelta.setFlags(childDelta.getFlags() | IModelDelta.STATE);
					}
				}
			}
			rm.done();
		} else {
			super.buildDeltaForExpression(expression, elementIdx, event, parentDelta, path, rm);
		}
	}

	@Override
	public void buildDeltaForExpressionElement(Object element, int elementIdx, Object event,
			VMDelta parentDelta, RequestMonitor rm) {
		// Format events are fully handled by buildDeltaForExpression, so the element level just
		// completes rm.
		if (event instanceof ElementFormatEvent) {
			// The event is handled at the expression level thus be ignored at the element level
			rm.done();
		} else {
			super.buildDeltaForExpressionElement(element, elementIdx, event, parentDelta, rm);
		}
	}

	@Override
	public int getDeltaFlags(Object e) {
		if (e instanceof IRefreshEvent) {
			return IModelDelta.CONTENT;
		} else if (e instanceof IExpressionChangedDMEvent) {
			return IModelDelta.CONTENT;
		} else if (e instanceof ElementFormatEvent) {
			return IModelDelta.STATE;
		} else if (e instanceof SelectEvent) {
			// Kept in step with buildDelta: a select event yields SELECT only when its DM context
			// is a register, for example a register context gives SELECT while any other context
			// gives NO_CHANGE.
			if (((SelectEvent) e).getDMContext() instanceof IRegisterDMContext) {
				return IModelDelta.SELECT;
			}
			return IModelDelta.NO_CHANGE;
		} else {
			return super.getDeltaFlags(e);
		}
	}

	/**
	 * Obtains the flags for the model delta representing the event passed into it.
	 * 
	 * @see #buildDeltaForExpression(IExpression, int, Object, VMDelta, TreePath, RequestMonitor)
	 * @see IModelDelta
	 * @param event
	 *            The event object for which a delta is being generated. Usually,
	 *            an event object is either an event which has been dispatched with
	 *            the DSF session, or a refresh event from the
	 *            org.eclipse.debug.internal.ui.viewers.model.provisional
	 *            .IViewerUpdate refresh() method.
	 * @return Delta flags appropriate for given event.
	 */
	@Override
	public int getDeltaFlagsForExpression(IExpression exp, Object event) {
		// Mirrors getDeltaFlags for expressions, without the select case, which falls through to
		// the base class.
		if (event instanceof IRefreshEvent) {
			return IModelDelta.CONTENT;
		} else if (event instanceof IExpressionChangedDMEvent) {
			return IModelDelta.CONTENT;
		} else if (event instanceof ElementFormatEvent) {
			return IModelDelta.STATE;
		} else {
			return super.getDeltaFlagsForExpression(exp, event);
		}
	}

	/**
	 * Returns the watch expression adapter.
	 * @return IWatchExpressionFactoryAdapter2
	 */
	@Override
	public IWatchExpressionFactoryAdapter2 getWatchExpressionFactory() {
		return exprfactory;
	}

	/**
	 * Indicates if the expression is in a format that can be parsed into a context data object on the following format
	 *	GRP( <name> ).REG( <name> )
	 * @param  expression : The expression needs to be validated
	 * @return boolean    : True if the expression is valid false otherwise
	 */
	public boolean canParseExpression(IExpression expression) {
		// String.matches must cover the whole text and the pattern needs a space inside each pair
		// of parentheses: "GRP( Core ).REG( R0 )" matches, while "GRP(Core).REG(R0)" and anything
		// with trailing text after the last parenthesis do not.
		String regEx = "^GRP\\( .+ \\)\\.REG\\( .+ \\)";
		return expression.getExpressionText().matches(regEx);
	}

	@Override
	public void compareElements(IElementCompareRequest[] requests) {
		// An AssertionFailedException from the base comparison is swallowed so it does not reach
		// the viewer.
		try {
			super.compareElements(requests);
		} catch (AssertionFailedException e) {
			// Comparison failures from the base class are ignored
		}
	}

	@Override
	public void update(final IExpressionUpdate update) {

		// Text not in the GRP/REG form is completed immediately without setting an expression
		// element.
		if (!canParseExpression(update.getExpression())) {
			update.done();
			return;
		}
		// Any exception while scheduling, such as a shut-down executor rejecting the runnable, is
		// routed to handleFailedUpdate.
		try {
			getSession().getExecutor().execute(new DsfRunnable() {
				@Override
				public void run() {
					updateExpressionInSessionThread(update);
				}
			});
		} catch (Exception e) {
			handleFailedUpdate(update);
		}
	}

	void updateExpressionInSessionThread(final IExpressionUpdate update) {
		// Returns early when checkUpdate rejects the update; without the IRegisters service the
		// update is failed.
		if (!checkUpdate(update)) {
			return;
		}
		IRegisters regsvc = getServicesTracker().getService(IRegisters.class);
		if (regsvc == null) {
			handleFailedUpdate(update);
			return;
		}
		// The full expression text is looked up against the composite context; success wraps the
		// found register in a RegVMC, while an error or warning sets an invalid-expression element
		// and calls done() directly instead of the base handler.
		regsvc.findRegister(createCompositeDMVMContext(update), update.getExpression()
				.getExpressionText(),
				new ViewerDataRequestMonitor<IRegisters.IRegisterDMContext>(
						getSession().getExecutor(), update) {
					@Override
					protected void handleSuccess() {
						if (isSuccess()) {
							fillExpressionUpdate(update, getData());
						}
						super.handleSuccess();
					}

					@Override
					protected void handleErrorOrWarning() {
						// On failure the expression is marked invalid instead of calling super
						fillExpressionUpdate(update, null);
						update.done();
					}
				});
	}

	/**
	 * A found register becomes a RegVMC tied to the expression; a null register becomes an
	 * invalid-expression element, so the update always receives an element.
	 */
	void fillExpressionUpdate(IExpressionUpdate update, IRegisterDMContext regctx) {
		if (regctx != null) {
			IDMVMContext vmc = createVMContext(regctx);
			associateExpression(vmc, update.getExpression());
			update.setExpressionElement(vmc);
		} else {
			update.setExpressionElement(createInvalidExpressionVMContext(update.getExpression()));
		}
	}

	@Override
	public void update(final IPropertiesUpdate[] updates) {

		// Each original update is wrapped in a delegating sub-update that counts down this
		// monitor; when all are done the retriever fills formatted values into the original
		// updates and only then are they completed, for example three updates give a done count of
		// three and one retriever call after the third finishes.
		CountingRequestMonitor countingRm = new CountingRequestMonitor(
				ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				fFormattedValueRetriever.update(updates,
						new RequestMonitor(ImmediateExecutor.getInstance(), null) {
							@Override
							protected void handleCompleted() {
								for (int i = 0; i < updates.length; i++) {
									updates[i].done();
								}
							}
						});
			}
		};
		int count = 0;
		// count always ends equal to updates.length, one per wrapped update.
		final IPropertiesUpdate[] subUpdates = new IPropertiesUpdate[updates.length];
		for (int i = 0; i < updates.length; i++) {
			final IPropertiesUpdate update = updates[i];
			subUpdates[i] = new VMDelegatingPropertiesUpdate(update, countingRm);
			++count;
		}
		countingRm.setDoneCount(count);

		try {
			getSession().getExecutor().execute(new DsfRunnable() {
				@Override
				public void run() {
					updatePropertiesInSessionThread(subUpdates);
				}
			});
		} catch (RejectedExecutionException e) {
			// If the executor rejects the runnable, each sub-update gets an error status and is
			// completed, which still counts down the monitor so the retriever runs and the
			// original updates are finished.
			for (IPropertiesUpdate subUpdate : subUpdates) {
				subUpdate.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", //$NON-NLS-1$
						10004, "Session executor shut down " //$NON-NLS-1$
								+ getSession().getExecutor(), e));
				subUpdate.done();
			}
		}
	}

	@Override
	protected void updateElementCountInSessionThread(final IChildrenCountUpdate update) {
		// With the extended service, the child count is whatever it reports; a failed request
		// gives zero children rather than an error.
		final IExtRegService regsvc = getServicesTracker().getService(IExtRegService.class);
		if (regsvc == null) {
			// No extended register service, use the default behaviour
			super.updateElementCountInSessionThread(update);
		} else {
			IDMContext ctx = createCompositeDMVMContext(update);
			regsvc.getRegistersCount(ctx,
					new ViewerDataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), update) {
						@Override
						protected void handleCompleted() {
							if (isSuccess()) {
								update.setChildCount(getData().intValue());
							} else {
								update.setChildCount(0);
							}
							update.done();
						}
					});
		}
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		final int offset = update.getOffset();
		// A negative offset, or no extended service, uses the base behaviour; otherwise the
		// service is asked for a slice, for example offset 10 with length 5 asks for the registers
		// from index 10, and fillUpdateWithVMCs places the results starting at that offset.
		if (offset >= 0) {
			final IExtRegService regsvc = getServicesTracker().getService(IExtRegService.class);
			if (regsvc != null) {
				IDMContext ctx = createCompositeDMVMContext(update);
				regsvc.getRegisters(
						ctx,
						offset,
						update.getLength(),
						new ViewerDataRequestMonitor<IRegisterDMContext[]>(ImmediateExecutor
								.getInstance(), update) {
							@Override
							protected void handleCompleted() {
								if (isSuccess()) {
									fillUpdateWithVMCs(update, getData(), offset);
								}
								// The update is completed even on failure, in which case it simply
								// has no elements.
								update.done();
							}
						});
				return;
			}
		}
		// No extended register service, use the default behaviour
		super.updateElementsInSessionThread(update);
	}

	@Override
	protected void updateHasElementsInSessionThread(final IHasChildrenUpdate update) {
		// Children exist only when the extended service reports a count above zero, so a count of
		// 0 or a failed request both give false.
		final IExtRegService regsvc = getServicesTracker().getService(IExtRegService.class);
		if (regsvc == null) {
			// No extended register service, use the default behaviour
			super.updateHasElementsInSessionThread(update);
		} else {
			IDMContext ctx = createCompositeDMVMContext(update);
			regsvc.getRegistersCount(ctx,
					new ViewerDataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), update) {
						@Override
						protected void handleCompleted() {
							if (isSuccess()) {
								update.setHasChilren(getData().intValue() > 0);
							} else {
								update.setHasChilren(false);
							}
							update.done();
						}
					});
		}
	}

	@Override
	public ICellModifier getCellModifier(IPresentationContext context, Object element) {
		// A new modifier is built on every call from the provider and synchronous data access; the
		// context and element arguments are not used.
		return new RegCellModifier(getDMVMProvider(), getSyncRegisterDataAccess());
	}

}
