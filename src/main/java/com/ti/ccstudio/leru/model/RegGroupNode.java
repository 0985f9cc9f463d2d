package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.lerm.base.IRegContextExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionChangedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IBitFieldDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IRegisterDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IRegisterGroupDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.IExpressionUpdate;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterGroupVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.update.ElementFormatEvent;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.jface.viewers.TreePath;

/**
 * Register-group node. It is the only node below the view's root, so the events that must reach
 * deeper elements (select, expand/reveal) are turned into deltas here: the groups on the way get
 * EXPAND deltas at their index, and the register and bit-field nodes add their own part below.
 */
class RegGroupNode extends RegisterGroupVMNode {

	RegGroupNode(AbstractDMVMProvider provider, DsfSession session, SyncRegisterDataAccess access) {
		super(provider, session, access);
	}

	/**
	 * Group texts only: "GRP( a )" or "GRP( a ).GRP( b )". Register and bit-field texts are left to
	 * the child nodes.
	 */
	@Override
	public boolean canParseExpression(IExpression expression) {
		return expression.getExpressionText().matches("^GRP\\( [^()]+ \\)(\\.GRP\\( [^()]+ \\))*$"); //$NON-NLS-1$
	}

	@Override
	public void update(final IExpressionUpdate update) {
		if (!canParseExpression(update.getExpression())) {
			update.done();
			return;
		}
		getSession().getExecutor().execute(() -> {
			IRegisters regs = getServicesTracker().getService(IRegisters.class);
			if (!checkUpdate(update)) {
				return;
			}
			if (regs == null) {
				handleFailedUpdate(update);
				return;
			}
			regs.findRegisterGroup(createCompositeDMVMContext(update), update.getExpression().getExpressionText(),
					new ViewerDataRequestMonitor<IRegisterGroupDMContext>(getSession().getExecutor(), update) {
						@Override
						protected void handleSuccess() {
							IDMVMContext vmc = createVMContext(getData());
							associateExpression(vmc, update.getExpression());
							update.setExpressionElement(vmc);
							update.done();
						}

						@Override
						protected void handleErrorOrWarning() {
							// An unknown group shows as an invalid expression, not as an error.
							update.setExpressionElement(createInvalidExpressionVMContext(update.getExpression()));
							update.done();
						}
					});
		});
	}

	@Override
	public int getDeltaFlags(Object e) {
		if (e instanceof IRefreshEvent || e instanceof IExpressionChangedDMEvent) {
			return IModelDelta.CONTENT;
		} else if (e instanceof ElementFormatEvent) {
			return IModelDelta.STATE;
		} else if (e instanceof SelectEvent) {
			return IModelDelta.EXPAND | IModelDelta.SELECT;
		} else if (e instanceof ExpandReveal.ExpandRevealEvent) {
			return IModelDelta.EXPAND;
		}
		return super.getDeltaFlags(e);
	}

	@Override
	public void buildDelta(Object e, VMDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		if (e instanceof IRefreshEvent || e instanceof IExpressionChangedDMEvent) {
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			rm.done();
		} else if (e instanceof ElementFormatEvent) {
			// A STATE delta updates an element wherever it is, so they all go below the root.
			addStateDeltas(((ElementFormatEvent) e).getElements(), parentDelta);
			rm.done();
		} else if (e instanceof SelectEvent) {
			buildSelectDelta((SelectEvent) e, parentDelta, rm);
		} else if (e instanceof ExpandReveal.ExpandRevealEvent) {
			IDMContext input = parentDelta.getElement() instanceof IDMVMContext
					? ((IDMVMContext) parentDelta.getElement()).getDMContext() : null;
			reveal(parentDelta, input, ((ExpandReveal.ExpandRevealEvent) e).expandedModel, rm);
		} else {
			super.buildDelta(e, parentDelta, nodeOffset, rm);
		}
	}

	private static void addStateDeltas(Set<Object> elements, VMDelta parentDelta) {
		for (Object element : elements) {
			VMDelta d = parentDelta.getChildDelta(element);
			if (d == null) {
				parentDelta.addNode(element, IModelDelta.STATE);
			} else {
				d.setFlags(d.getFlags() | IModelDelta.STATE);
			}
		}
	}

	// ---- Expressions view: a "GRP( .. )" watch expression's element

	@Override
	public int getDeltaFlagsForExpression(IExpression expression, Object event) {
		if (event instanceof SelectEvent) {
			return IModelDelta.NO_CHANGE;
		}
		return getDeltaFlags(event);
	}

	// As in the Registers view; expand/reveal needs the element, so it is done at the element level.
	@Override
	public void buildDeltaForExpression(IExpression expression, int elementIdx, Object event, VMDelta parentDelta,
			TreePath path, RequestMonitor rm) {
		if (event instanceof ExpandReveal.ExpandRevealEvent) {
			rm.done();
		} else {
			buildDelta(event, parentDelta, 0, rm);
		}
	}

	/**
	 * Re-expands a group watch expression and what was open below it. The recorded tree is rooted at
	 * the outermost group, so the expression's text is looked up at any depth.
	 */
	@Override
	public void buildDeltaForExpressionElement(final Object element, final int elementIdx, Object event,
			final VMDelta parentDelta, final RequestMonitor rm) {
		if (event instanceof ExpandReveal.ExpandRevealEvent && element instanceof IDMVMContext
				&& ((IDMVMContext) element).getDMContext() instanceof IRegContextExt) {
			final IDMContext dmc = ((IDMVMContext) element).getDMContext();
			final IModelDelta recorded = findRecorded(((ExpandReveal.ExpandRevealEvent) event).expandedModel,
					((IRegContextExt) dmc).getExpression());
			IRegisters regs = getServicesTracker().getService(IRegisters.class);
			if (regs == null || recorded == null || (recorded.getFlags() & IModelDelta.EXPAND) == 0) {
				rm.done();
				return;
			}
			children(regs, dmc, new DataRequestMonitor<IDMContext[]>(ImmediateExecutor.getInstance(), rm) {
				@Override
				protected void handleSuccess() {
					VMDelta d = parentDelta.addNode(element, elementIdx, IModelDelta.EXPAND);
					d.setChildCount(getData().length);
					reveal(d, dmc, recorded, rm);
				}
			});
		} else if (event instanceof ElementFormatEvent) {
			rm.done();
		} else {
			super.buildDeltaForExpressionElement(element, elementIdx, event, parentDelta, rm);
		}
	}

	private static IModelDelta findRecorded(IModelDelta tree, String text) {
		for (IModelDelta d : tree.getChildDeltas()) {
			IModelDelta found = text.equals(d.getElement()) ? d : findRecorded(d, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// ---- paths down to groups, registers and bit fields

	private IVMNode childNode(IVMNode parent, Class<?> type) {
		for (IVMNode n : getVMProvider().getChildVMNodes(parent)) {
			if (type.isInstance(n)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The view element of a group or register below parentCtx and its index there (subgroups come
	 * before registers), as the delta the caller gets below parentDelta, flagged EXPAND and with its
	 * child count (the viewer expands nothing without it).
	 */
	private void expandChild(final VMDelta parentDelta, final IDMContext parentCtx, final IDMContext ctx,
			final DataRequestMonitor<VMDelta> rm) {
		final IRegisters regs = getServicesTracker().getService(IRegisters.class);
		final RegNode regNode = (RegNode) childNode(this, RegNode.class);
		if (regs == null || (ctx instanceof IRegisterDMContext && regNode == null)) {
			rm.done();
			return;
		}
		children(regs, parentCtx, new DataRequestMonitor<IDMContext[]>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				final int index = Arrays.asList(getData()).indexOf(ctx);
				children(regs, ctx, new DataRequestMonitor<IDMContext[]>(ImmediateExecutor.getInstance(), rm) {
					@Override
					protected void handleSuccess() {
						Object element = ctx instanceof IRegisterDMContext ? regNode.createVMContext(ctx) : createVMContext(ctx);
						VMDelta d = parentDelta.getChildDelta(element);
						if (d == null) {
							d = parentDelta.addNode(element, index, IModelDelta.EXPAND);
						} else {
							d.setFlags(d.getFlags() | IModelDelta.EXPAND);
						}
						d.setChildCount(getData().length);
						rm.setData(d);
						rm.done();
					}
				});
			}
		});
	}

	/** The children of a group (its subgroups, then its registers) or of a register (its bit fields). */
	private static void children(final IRegisters regs, final IDMContext ctx, final DataRequestMonitor<IDMContext[]> rm) {
		if (ctx instanceof IRegisterDMContext) {
			regs.getBitFields(ctx, new DataRequestMonitor<IBitFieldDMContext[]>(ImmediateExecutor.getInstance(), rm) {
				@Override
				protected void handleSuccess() {
					rm.setData(getData());
					rm.done();
				}
			});
			return;
		}
		regs.getRegisterGroups(ctx, new DataRequestMonitor<IRegisterGroupDMContext[]>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				final List<IDMContext> all = new ArrayList<IDMContext>(Arrays.asList(getData()));
				regs.getRegisters(ctx, new DataRequestMonitor<IRegisterDMContext[]>(ImmediateExecutor.getInstance(), rm) {
					@Override
					protected void handleSuccess() {
						all.addAll(Arrays.asList(getData()));
						rm.setData(all.toArray(new IDMContext[0]));
						rm.done();
					}
				});
			}
		});
	}

	/** Expands chain[pos..] one below the other, then gives the innermost delta to rm. */
	private void expandChain(final VMDelta delta, final IDMContext parentCtx, final List<IDMContext> chain, final int pos,
			final DataRequestMonitor<VMDelta> rm) {
		if (pos == chain.size()) {
			rm.setData(delta);
			rm.done();
			return;
		}
		expandChild(delta, parentCtx, chain.get(pos), new DataRequestMonitor<VMDelta>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				if (getData() == null) {
					rm.done();
				} else {
					expandChain(getData(), chain.get(pos), chain, pos + 1, rm);
				}
			}
		});
	}

	/**
	 * Select: the groups (and for a bit field its register) on the way are expanded, then the
	 * register or bit-field node adds the selected element with the event's index.
	 */
	private void buildSelectDelta(final SelectEvent se, final VMDelta rootDelta, final RequestMonitor rm) {
		final IDMContext target = se.getDMContext();
		final IVMNode regNode = childNode(this, RegNode.class);
		final IVMNode fieldNode = regNode != null ? childNode(regNode, RegBitFieldNode.class) : null;
		final IVMNode node = target instanceof IBitFieldDMContext ? fieldNode : target instanceof IRegisterDMContext ? regNode : null;
		if (node == null || !(rootDelta.getElement() instanceof IDMVMContext)) {
			rm.done();
			return;
		}
		// The ancestors between the view input and the target, outermost first.
		List<IDMContext> chain = new ArrayList<IDMContext>();
		for (IDMContext c = target; c != null; c = c.getParents().length > 0 ? c.getParents()[0] : null) {
			if (c != target && (c instanceof IRegisterGroupDMContext || c instanceof IRegisterDMContext)) {
				chain.add(0, c);
			}
		}
		expandChain(rootDelta, ((IDMVMContext) rootDelta.getElement()).getDMContext(), chain, 0,
				new DataRequestMonitor<VMDelta>(ImmediateExecutor.getInstance(), rm) {
					@Override
					protected void handleSuccess() {
						if (getData() == null) {
							rm.done();
						} else {
							node.buildDelta(se, getData(), 0, rm);
						}
					}
				});
	}

	/**
	 * Expand/reveal: each recorded child marked EXPAND is matched by its text among the children
	 * of ctx and expanded, then the same below it.
	 */
	private void reveal(final VMDelta delta, final IDMContext ctx, final IModelDelta recorded, final RequestMonitor rm) {
		IRegisters regs = getServicesTracker().getService(IRegisters.class);
		if (regs == null || ctx == null) {
			rm.done();
			return;
		}
		children(regs, ctx, new DataRequestMonitor<IDMContext[]>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
				int count = 0;
				for (final IModelDelta child : recorded.getChildDeltas()) {
					for (final IDMContext c : getData()) {
						if ((child.getFlags() & IModelDelta.EXPAND) != 0 && c instanceof IRegContextExt
								&& !(c instanceof IBitFieldDMContext) && ((IRegContextExt) c).getExpression().equals(child.getElement())) {
							count++;
							expandChild(delta, ctx, c, new DataRequestMonitor<VMDelta>(ImmediateExecutor.getInstance(), crm) {
								@Override
								protected void handleSuccess() {
									if (getData() == null) {
										crm.done();
									} else {
										reveal(getData(), c, child, crm);
									}
								}
							});
						}
					}
				}
				crm.setDoneCount(count);
			}
		});
	}
}
