// Stand-in for CDT's variable node: expressions of the expression service (sub-expressions as children), with name, type and value.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.variable;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.internal.ui.viewmodel.DsfCastToTypeSupport;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionChangedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.AbstractExpressionVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.IExpressionUpdate;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.FormattedValueRetriever;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.IFormattedValueVMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IElementPropertiesProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class VariableVMNode extends AbstractExpressionVMNode implements IElementEditor, IElementPropertiesProvider {

	// Adapts to the watch expression it shows (rename, remove). Kept here too: the association is weak on the first
	// of equal elements, which the viewer may drop for a later equal one.
	public static class VariableVMC extends DMVMContext implements IFormattedValueVMContext {
		private IExpression fExpression;

		public VariableVMC(IVMNode node, IDMContext dmc) {
			super(node, dmc);
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			IExpression e = fExpression != null ? fExpression : getAssociatedExpression(this);
			return adapter.isInstance(e) ? adapter.cast(e) : super.getAdapter(adapter);
		}
	}

	private final SyncVariableDataAccess fSyncVariableDataAccess;
	private final FormattedValueRetriever fValueRetriever;

	public VariableVMNode(AbstractDMVMProvider provider, DsfSession session, SyncVariableDataAccess access) {
		super(provider, session);
		fSyncVariableDataAccess = access;
		fValueRetriever = new FormattedValueRetriever(this, session, IExpressions.class, IExpressionDMContext.class);
	}

	// No casts on the simulated target.
	public void setCastToTypeSupport(DsfCastToTypeSupport support) {
	}

	@Override
	protected IDMVMContext createVMContext(IDMContext dmc) {
		return new VariableVMC(this, dmc);
	}

	// The variable node takes whatever text the more specific nodes do not.
	@Override
	public boolean canParseExpression(IExpression expression) {
		return true;
	}

	private void inSessionThread(IViewerUpdate update, Runnable r) {
		try {
			getSession().getExecutor().execute(() -> {
				if (checkUpdate(update)) {
					r.run();
				}
			});
		} catch (RejectedExecutionException e) {
			handleFailedUpdate(update);
		}
	}

	// A name the target does not know becomes an invalid-expression element.
	@Override
	public void update(IExpressionUpdate update) {
		inSessionThread(update, () -> {
			IExpressions svc = service(update, IExpressions.class);
			if (svc == null) {
				return;
			}
			IExpression expr = update.getExpression();
			IExpressionDMContext dmc = svc.createExpression(createCompositeDMVMContext(update), expr.getExpressionText());
			svc.getExpressionData(dmc, new DataRequestMonitor<IExpressionDMData>(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					if (isSuccess()) {
						IDMVMContext vmc = createVMContext(dmc);
						if (vmc instanceof VariableVMC) {
							((VariableVMC) vmc).fExpression = expr;
						}
						associateExpression(vmc, expr);
						update.setExpressionElement(vmc);
					} else {
						update.setExpressionElement(createInvalidExpressionVMContext(expr));
					}
					update.done();
				}
			});
		});
	}

	private static IExpressionDMContext expressionOf(Object element) {
		return SyncVariableDataAccess.getExpressionDMC(element);
	}

	@Override
	protected void updateElementsInSessionThread(IChildrenUpdate update) {
		IExpressions svc = service(update, IExpressions.class);
		if (svc != null) {
			svc.getSubExpressions(expressionOf(update.getElement()), childrenMonitor(update));
		}
	}

	@Override
	protected void updateElementCountInSessionThread(IChildrenCountUpdate update) {
		IExpressions svc = service(update, IExpressions.class);
		if (svc != null) {
			svc.getSubExpressionCount(expressionOf(update.getElement()),
					new ViewerDataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), update) {
						@Override
						protected void handleSuccess() {
							update.setChildCount(getData());
							update.done();
						}
					});
		}
	}

	@Override
	public void update(IPropertiesUpdate[] updates) {
		for (IPropertiesUpdate u : updates) {
			inSessionThread(u, () -> updateProperties(u));
		}
	}

	private void updateProperties(IPropertiesUpdate update) {
		IExpressions svc = service(update, IExpressions.class);
		IExpressionDMContext dmc = expressionOf(update.getElement());
		if (svc == null || dmc == null) {
			if (svc != null) {
				handleFailedUpdate(update);
			}
			return;
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					update.setStatus(getStatus());
				}
				update.done();
			}
		};
		svc.getExpressionData(dmc, new DataRequestMonitor<IExpressionDMData>(ImmediateExecutor.getInstance(), crm) {
			@Override
			protected void handleSuccess() {
				update.setProperty(PROP_NAME, getData().getName());
				update.setProperty(PROP_TYPE, getData().getTypeName());
				super.handleSuccess();
			}
		});
		fValueRetriever.update(new IPropertiesUpdate[] { update }, crm);
		crm.setDoneCount(2);
	}

	// Values change when the target stops or an expression changes.
	@Override
	public int getDeltaFlags(Object event) {
		// Other events, such as number-format changes, give no flags here, whereas CDT's variable
		// node also refreshes its values for those.
		return event instanceof ISuspendedDMEvent || event instanceof IExpressionChangedDMEvent ? IModelDelta.CONTENT : 0;
	}

	@Override
	public void buildDelta(Object event, VMDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		parentDelta.setFlags(parentDelta.getFlags() | getDeltaFlags(event));
		rm.done();
	}

	@Override
	public CellEditor getCellEditor(IPresentationContext context, String columnId, Object element, Composite parent) {
		// A text editor for every column, even ones canModify rejects, whereas CDT's node gives no
		// editor for columns it cannot edit.
		return new TextCellEditor(parent);
	}

	@Override
	public ICellModifier getCellModifier(IPresentationContext context, Object element) {
		return new VariableCellModifier(getDMVMProvider(), fSyncVariableDataAccess);
	}
}
