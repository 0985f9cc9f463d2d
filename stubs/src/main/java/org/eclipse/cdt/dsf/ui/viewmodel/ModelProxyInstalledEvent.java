// Stand-in for CDT's DSF event raised in the provider when a model proxy is installed in a viewer.
package org.eclipse.cdt.dsf.ui.viewmodel;

public class ModelProxyInstalledEvent {
	private final Object fRootElement;

	public ModelProxyInstalledEvent(Object rootElement) {
		fRootElement = rootElement;
	}

	public Object getRootElement() {
		return fRootElement;
	}
}
