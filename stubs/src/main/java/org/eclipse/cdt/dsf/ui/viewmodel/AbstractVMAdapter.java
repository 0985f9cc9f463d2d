// Stand-in for CDT's DSF view-model adapter: answers the platform views (content, labels, proxies, columns, input) via one provider per context.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.AbstractExpressionVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IElementPropertiesProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.VMPropertiesUpdate;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

/**
 * Unlike CDT's adapter, this one also answers label updates itself, turning node properties into
 * column texts; in CDT the element's node supplies its own labels.
 */
public abstract class AbstractVMAdapter implements IElementContentProvider, IModelProxyFactory, IColumnPresentationFactory,
		IViewerInputProvider, IElementLabelProvider {
	private final Map<IPresentationContext, IVMProvider> fProviders = new HashMap<>();
	private boolean fDisposed;

	protected abstract IVMProvider createViewModelProvider(IPresentationContext context);

	// Made on first use; the context's property changes go to the provider (PROPERTY_DISPOSED ends it).
	public synchronized IVMProvider getVMProvider(IPresentationContext context) {
		if (fDisposed) {
			return null;
		}
		IVMProvider provider = fProviders.get(context);
		if (provider == null) {
			provider = createViewModelProvider(context);
			if (provider == null) {
				return null;
			}
			fProviders.put(context, provider);
			IVMProvider p = provider;
			context.addPropertyChangeListener(event -> {
				if (IPresentationContext.PROPERTY_DISPOSED.equals(event.getProperty())) {
					synchronized (AbstractVMAdapter.this) {
						fProviders.remove(context);
					}
				}
				p.handleEvent(event);
			});
		}
		return provider;
	}

	public void dispose() {
		IVMProvider[] providers;
		synchronized (this) {
			fDisposed = true;
			providers = fProviders.values().toArray(new IVMProvider[0]);
			fProviders.clear();
		}
		for (IVMProvider p : providers) {
			p.dispose();
		}
	}

	private IVMProvider providerFor(IViewerUpdate update) {
		IVMProvider p = getVMProvider(update.getPresentationContext());
		if (p == null) {
			update.cancel();
			update.done();
		}
		return p;
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate u : updates) {
			IVMProvider p = providerFor(u);
			if (p != null) {
				p.update(new IChildrenCountUpdate[] { u });
			}
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate u : updates) {
			IVMProvider p = providerFor(u);
			if (p != null) {
				p.update(new IChildrenUpdate[] { u });
			}
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate u : updates) {
			IVMProvider p = providerFor(u);
			if (p != null) {
				p.update(new IHasChildrenUpdate[] { u });
			}
		}
	}

	@Override
	public void update(IViewerInputUpdate update) {
		IVMProvider p = providerFor(update);
		if (p != null) {
			p.update(update);
		}
	}

	@Override
	public IModelProxy createModelProxy(Object element, IPresentationContext context) {
		IVMProvider p = getVMProvider(context);
		return p != null ? p.createModelProxy(element, context) : null;
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		IVMProvider p = getVMProvider(context);
		return p != null ? p.createColumnPresentation(context, element) : null;
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		IVMProvider p = getVMProvider(context);
		return p != null ? p.getColumnPresentationId(context, element) : null;
	}

	// Labels come from the node's properties: column id ending in NAME / TYPE / VALUE -> PROP_NAME / PROP_TYPE /
	// PROP_VALUE. Nodes that are label providers themselves label their own elements.
	@Override
	public void update(ILabelUpdate[] updates) {
		for (ILabelUpdate update : updates) {
			Object element = update.getElement();
			IVMNode node = element instanceof IVMContext ? ((IVMContext) element).getVMNode() : null;
			if (element instanceof AbstractExpressionVMNode.InvalidExpressionVMContext) {
				IExpression e = ((AbstractExpressionVMNode.InvalidExpressionVMContext) element).getExpression();
				setLabels(update, e.getExpressionText(), null, "Error: invalid expression"); //$NON-NLS-1$
				update.done();
			} else if (node instanceof IElementPropertiesProvider) {
				VMPropertiesUpdate[] pu = new VMPropertiesUpdate[1];
				pu[0] = new VMPropertiesUpdate(update, new RequestMonitor(null, null) {
					@Override
					protected void handleCompleted() {
						Object value = pu[0].getProperty(IElementPropertiesProvider.PROP_VALUE);
						if (value == null && !getStatus().isOK()) {
							value = "Error: " + getStatus().getMessage(); //$NON-NLS-1$
						}
						IExpression expr = AbstractExpressionVMNode.getAssociatedExpression(element);
						Object name = expr != null ? expr.getExpressionText() : pu[0].getProperty(IElementPropertiesProvider.PROP_NAME);
						setLabels(update, name, pu[0].getProperty(IElementPropertiesProvider.PROP_TYPE), value);
						update.done();
					}
				});
				((IElementPropertiesProvider) node).update(new IPropertiesUpdate[] { pu[0] });
			} else if (node instanceof IElementLabelProvider) {
				((IElementLabelProvider) node).update(new ILabelUpdate[] { update });
			} else {
				setLabels(update, String.valueOf(element), null, null);
				update.done();
			}
		}
	}

	private static void setLabels(ILabelUpdate update, Object name, Object type, Object value) {
		String[] columns = update.getColumnIds();
		if (columns == null) {
			update.setLabel(value == null ? str(name) : str(name) + " = " + value, 0); //$NON-NLS-1$
			return;
		}
		for (int i = 0; i < columns.length; i++) {
			String id = columns[i];
			// Takes the text after the last '_' or '.', so COLUMN_ID__VALUE gives VALUE; in CDT
			// each node's label provider maps properties to columns rather than using this suffix
			// rule.
			String kind = id.substring(Math.max(id.lastIndexOf('_'), id.lastIndexOf('.')) + 1);
			update.setLabel("NAME".equals(kind) ? str(name) : "TYPE".equals(kind) ? str(type) : "VALUE".equals(kind) ? str(value) : "", i); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString(); //$NON-NLS-1$
	}
}
