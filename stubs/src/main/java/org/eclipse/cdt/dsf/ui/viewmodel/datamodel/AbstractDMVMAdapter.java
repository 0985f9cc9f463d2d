// Stand-in for CDT's DSF data-model VM adapter: the VM adapter of one DSF session; also makes the debug-context element.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;

public abstract class AbstractDMVMAdapter extends AbstractVMAdapter {
	private final DsfSession fSession;

	public AbstractDMVMAdapter(DsfSession session) {
		fSession = session;
	}

	public DsfSession getSession() {
		return fSession;
	}

	// The window's debug context: adapts to this adapter, so the views' ViewerInputService asks our providers for input.
	public IDMVMContext createDebugContext(IDMContext dmc) {
		return new AbstractDMVMNode.DMVMContext(null, dmc) {
			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return adapter.isInstance(AbstractDMVMAdapter.this) ? adapter.cast(AbstractDMVMAdapter.this) : super.getAdapter(adapter);
			}
		};
	}
}
