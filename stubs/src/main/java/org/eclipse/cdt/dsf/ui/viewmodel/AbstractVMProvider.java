// Stand-in for CDT's DSF view-model provider base: node layout, content dispatch to the nodes, model proxies and deltas.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.AbstractExpressionVMNode;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class AbstractVMProvider implements IVMProvider {
	public static boolean DEBUG_CONTENT_PROVIDER = false;
	public static String DEBUG_PRESENTATION_ID = null;

	private final AbstractVMAdapter fVMAdapter;
	private final IPresentationContext fPresentationContext;
	private final Map<IVMNode, IVMNode[]> fChildNodes = new HashMap<>();
	private IRootVMNode fRootNode;
	private final List<IVMModelProxy> fProxies = new CopyOnWriteArrayList<>();
	private volatile boolean fDisposed;

	// Subclasses call configureLayout() once their own state is set (AbstractDMVMProvider does, after the session).
	protected AbstractVMProvider(AbstractVMAdapter adapter, IPresentationContext context) {
		fVMAdapter = adapter;
		fPresentationContext = context;
	}

	protected void configureLayout() {
	}

	// Appends: a node may be its own child (nested groups, struct members).
	protected void addChildNodes(IVMNode parent, IVMNode[] children) {
		IVMNode[] old = fChildNodes.getOrDefault(parent, new IVMNode[0]);
		IVMNode[] all = new IVMNode[old.length + children.length];
		System.arraycopy(old, 0, all, 0, old.length);
		System.arraycopy(children, 0, all, old.length, children.length);
		fChildNodes.put(parent, all);
	}

	@Override
	public IVMNode[] getChildVMNodes(IVMNode node) {
		return fChildNodes.getOrDefault(node, new IVMNode[0]);
	}

	protected void setRootNode(IRootVMNode root) {
		fRootNode = root;
	}

	@Override
	public IRootVMNode getRootVMNode() {
		return fRootNode;
	}

	@Override
	public AbstractVMAdapter getVMAdapter() {
		return fVMAdapter;
	}

	@Override
	public IPresentationContext getPresentationContext() {
		return fPresentationContext;
	}

	/**
	 * Every task runs at once on the calling thread in this stub, while CDT's provider runs its
	 * work on an executor of its own.
	 */
	public Executor getExecutor() {
		return ImmediateExecutor.getInstance();
	}

	@Override
	public void dispose() {
		fDisposed = true;
		for (IVMModelProxy p : fProxies) {
			p.dispose();
		}
		fProxies.clear();
		Set<IVMNode> nodes = new LinkedHashSet<>(fChildNodes.keySet());
		fChildNodes.values().forEach(children -> nodes.addAll(Arrays.asList(children)));
		nodes.forEach(IVMNode::dispose);
	}

	public boolean isDisposed() {
		return fDisposed;
	}

	public boolean shouldWaitHandleEventToComplete() {
		return false;
	}

	// ---- events -> deltas

	// Handled on the executor, in arrival order. Presentation-context property changes (number format, columns)
	// refresh the view here and are no model events: handleEvent(event, rm) never sees them (the plug-in's expand/
	// reveal keeps the last model event there).
	@Override
	public void handleEvent(Object event) {
		try {
			getExecutor().execute(() -> {
				if (!(event instanceof PropertyChangeEvent)) {
					handleEvent(event, null);
				} else if (!fDisposed) {
					fireContentDelta();
				}
			});
		} catch (RejectedExecutionException e) {
			// the session is over: nothing to show any more
		}
	}

	// For each installed proxy: a delta from the root through the root's child nodes; fired if it says anything.
	public void handleEvent(Object event, RequestMonitor rm) {
		if (fDisposed) {
			if (rm != null) {
				rm.done();
			}
			return;
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
		int count = 0;
		for (IVMModelProxy proxy : fProxies) {
			if (proxy.isDisposed()) {
				fProxies.remove(proxy);
				continue;
			}
			VMDelta root = new VMDelta(proxy.getRootElement(), 0);
			buildChildDeltas(event, getRootVMNode(), root, new RequestMonitor(ImmediateExecutor.getInstance(), crm) {
				@Override
				protected void handleCompleted() {
					if (root.getFlags() != 0 || root.getChildDeltas().length > 0) {
						proxy.fireModelChanged(root);
					}
					crm.done();
				}
			});
			count++;
		}
		crm.setDoneCount(count);
	}

	// Lets every child node of parentNode that has flags for the event add its part below parentDelta.
	protected void buildChildDeltas(Object event, IVMNode parentNode, VMDelta parentDelta, RequestMonitor rm) {
		IVMNode[] nodes = getChildVMNodes(parentNode);
		CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
		int count = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].getDeltaFlags(event) != 0) {
				nodes[i].buildDelta(event, parentDelta, i == 0 ? 0 : -1, crm);
				count++;
			}
		}
		crm.setDoneCount(count);
	}

	private void fireContentDelta() {
		for (IVMModelProxy proxy : fProxies) {
			if (!proxy.isDisposed()) {
				proxy.fireModelChanged(new VMDelta(proxy.getRootElement(), IModelDelta.CONTENT));
			}
		}
	}

	// Whole-view refresh: a CONTENT delta on the root of every proxy.
	public void refresh() {
		fireContentDelta();
	}

	@Override
	public IModelProxy createModelProxy(Object element, IPresentationContext context) {
		IVMModelProxy proxy = createModelProxyStrategy(element);
		fProxies.add(proxy);
		return proxy;
	}

	protected IVMModelProxy createModelProxyStrategy(Object rootElement) {
		return new DefaultVMModelProxyStrategy(this, rootElement);
	}

	// ---- input, columns

	@Override
	public void update(IViewerInputUpdate update) {
		update.setInputElement(update.getElement());
		update.done();
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		return null;
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		return null;
	}

	// ---- content: the element's node (or the root node for the input) -> its child nodes

	private IVMNode[] childNodesOf(IViewerUpdate update) {
		Object element = update.getElement();
		if (element instanceof AbstractExpressionVMNode.InvalidExpressionVMContext) {
			return new IVMNode[0];
		}
		IVMNode node = element instanceof IVMContext ? ((IVMContext) element).getVMNode() : null;
		if (node == null || node.getVMProvider() != this) {
			node = getRootVMNode();
		}
		return getChildVMNodes(node);
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			IVMNode[] nodes = childNodesOf(update);
			int[] counts = new int[nodes.length];
			countChildren(update, nodes, counts, new RequestMonitor(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					int sum = 0;
					for (int c : counts) {
						sum += c;
					}
					update.setChildCount(sum);
					update.done();
				}
			});
		}
	}

	// Counts per child node (a failed count is 0).
	private void countChildren(IViewerUpdate update, IVMNode[] nodes, int[] counts, RequestMonitor rm) {
		CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
		for (int i = 0; i < nodes.length; i++) {
			final int idx = i;
			updateNode(nodes[i], new VMChildrenCountUpdate(update, new DataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					counts[idx] = isSuccess() && getData() != null ? getData() : 0;
					crm.done();
				}
			}));
		}
		crm.setDoneCount(nodes.length);
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			IVMNode[] nodes = childNodesOf(update);
			boolean[] has = new boolean[1];
			CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					update.setHasChilren(has[0]);
					update.done();
				}
			};
			for (IVMNode node : nodes) {
				updateNode(node, new IHasChildrenUpdate[] {
						new VMHasChildrenUpdate(update, new DataRequestMonitor<Boolean>(ImmediateExecutor.getInstance(), null) {
							@Override
							protected void handleCompleted() {
								if (isSuccess() && Boolean.TRUE.equals(getData())) {
									has[0] = true;
								}
								crm.done();
							}
						}) });
			}
			crm.setDoneCount(nodes.length);
		}
	}

	// One child node: the update goes to it as is. Several: counts first, then each node gets its slice.
	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			IVMNode[] nodes = childNodesOf(update);
			if (nodes.length == 0) {
				update.done();
			} else if (nodes.length == 1) {
				updateNode(nodes[0], update);
			} else {
				int[] counts = new int[nodes.length];
				countChildren(update, nodes, counts, new RequestMonitor(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						updateSlices(update, nodes, counts);
					}
				});
			}
		}
	}

	private void updateSlices(IChildrenUpdate update, IVMNode[] nodes, int[] counts) {
		int from = update.getOffset();
		int to = update.getLength() < 0 ? Integer.MAX_VALUE : from + update.getLength();
		CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				update.done();
			}
		};
		int start = 0;
		int n = 0;
		for (int i = 0; i < nodes.length; start += counts[i], i++) {
			int lo = Math.max(from, start);
			int hi = Math.min(to, start + counts[i]);
			if (lo >= hi) {
				continue;
			}
			final int base = start;
			final int localOffset = lo - start;
			updateNode(nodes[i], new VMChildrenUpdate(update, localOffset, hi - lo,
					new DataRequestMonitor<List<Object>>(ImmediateExecutor.getInstance(), null) {
						@Override
						protected void handleCompleted() {
							List<Object> children = getData();
							for (int k = 0; children != null && k < children.size(); k++) {
								if (children.get(k) != null) {
									update.setChild(children.get(k), base + localOffset + k);
								}
							}
							crm.done();
						}
					}));
			n++;
		}
		crm.setDoneCount(n);
	}

	public void updateNode(IVMNode node, IChildrenUpdate update) {
		node.update(new IChildrenUpdate[] { update });
	}

	public void updateNode(IVMNode node, IChildrenCountUpdate update) {
		node.update(new IChildrenCountUpdate[] { update });
	}

	public void updateNode(IVMNode node, IHasChildrenUpdate[] updates) {
		node.update(updates);
	}
}
