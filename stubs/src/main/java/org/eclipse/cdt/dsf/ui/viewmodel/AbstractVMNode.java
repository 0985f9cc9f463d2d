// Stand-in for CDT's DSF view-model node base: provider link and "no delta" defaults.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

public abstract class AbstractVMNode implements IVMNode {
	private final AbstractVMProvider fProvider;

	protected AbstractVMNode(AbstractVMProvider provider) {
		fProvider = provider;
	}

	@Override
	public AbstractVMProvider getVMProvider() {
		return fProvider;
	}

	@Override
	public int getDeltaFlags(Object event) {
		return 0;
	}

	@Override
	public void buildDelta(Object event, VMDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		rm.done();
	}

	/**
	 * Empty here, unlike CDT, where dispose marks the node disposed.
	 */
	@Override
	public void dispose() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
