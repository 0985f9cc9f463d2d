// Stand-in for CDT's DSF default model proxy: fires the provider's deltas for one viewer input.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.jface.viewers.Viewer;

public class DefaultVMModelProxyStrategy extends AbstractModelProxy implements IVMModelProxy {
	private final AbstractVMProvider fProvider;
	private final Object fRootElement;

	public DefaultVMModelProxyStrategy(AbstractVMProvider provider, Object rootElement) {
		fProvider = provider;
		fRootElement = rootElement;
	}

	@Override
	public Object getRootElement() {
		return fRootElement;
	}

	@Override
	public void installed(Viewer viewer) {
		super.installed(viewer);
		fProvider.handleEvent(new ModelProxyInstalledEvent(fRootElement));
	}
}
