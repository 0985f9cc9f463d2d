// Stand-in for CDT's DSF data-model VM provider: a provider over one DSF session; session events become view deltas.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.update.AbstractCachingVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

public class AbstractDMVMProvider extends AbstractCachingVMProvider {
	private final DsfSession fSession;
	private final Consumer<Object> fSessionListener = this::handleEvent;
	private boolean fListening;

	// configureLayout() runs here, after the session is set (so the layout may use getSession()).
	public AbstractDMVMProvider(AbstractVMAdapter adapter, IPresentationContext context, DsfSession session) {
		super(adapter, context);
		fSession = session;
		configureLayout();
	}

	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	// Session events matter only once a view shows this model; listening from then on also keeps events away from a
	// subclass still in its constructor.
	@Override
	public synchronized IModelProxy createModelProxy(Object element, IPresentationContext context) {
		if (!fListening && !isDisposed()) {
			fListening = true;
			fSession.addServiceEventListener(fSessionListener);
		}
		return super.createModelProxy(element, context);
	}

	@Override
	public void dispose() {
		fSession.removeServiceEventListener(fSessionListener);
		super.dispose();
	}
}
