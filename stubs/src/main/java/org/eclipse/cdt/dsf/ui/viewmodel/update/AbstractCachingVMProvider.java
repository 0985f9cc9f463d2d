// Stand-in for CDT's DSF caching VM provider (no cache here): a user edit refreshes the view.
package org.eclipse.cdt.dsf.ui.viewmodel.update;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

public class AbstractCachingVMProvider extends AbstractVMProvider {
	public AbstractCachingVMProvider(AbstractVMAdapter adapter, IPresentationContext context) {
		super(adapter, context);
	}

	@Override
	public void handleEvent(Object event, RequestMonitor rm) {
		if (event instanceof UserEditEvent) {
			refresh();
			if (rm != null) {
				rm.done();
			}
			return;
		}
		super.handleEvent(event, rm);
	}
}
