// Stand-in for CDT's formatted value retriever: fills the value property of elements in their active number format.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues.IFormattedDataDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IElementPropertiesProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;

/**
 * Fills only the PROP_VALUE property, in one format per element. The format is the provider's
 * active format for that element if it gives one, else the view's preferred format. Each update
 * counts down the shared monitor once, including when the session executor rejects the task, so rm
 * completes even after the session is shut.
 */
public class FormattedValueRetriever {
	private final IVMNode fNode;
	private final DsfSession fSession;
	private final Class<? extends IFormattedValues> fServiceType;
	private final Class<? extends IFormattedDataDMContext> fDmcType;

	public FormattedValueRetriever(IVMNode node, DsfSession session, Class<? extends IFormattedValues> serviceType,
			Class<? extends IFormattedDataDMContext> dmcType) {
		fNode = node;
		fSession = session;
		fServiceType = serviceType;
		fDmcType = dmcType;
	}

	public void dispose() {
	}

	// Per update: the format (provider's active format, else the view's preferred one), then the value in it.
	// A read error goes to the update's status. rm is done when all are filled.
	public void update(IPropertiesUpdate[] updates, RequestMonitor rm) {
		CountingRequestMonitor crm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
		crm.setDoneCount(updates.length);
		for (IPropertiesUpdate update : updates) {
			try {
				fSession.getExecutor().execute(() -> retrieve(update, crm));
			} catch (RejectedExecutionException e) {
				crm.done();
			}
		}
	}

	private void retrieve(IPropertiesUpdate update, RequestMonitor rm) {
		Object element = update.getElement();
		IFormattedDataDMContext dmc = element instanceof IDMVMContext
				? DMContexts.getAncestorOfType(((IDMVMContext) element).getDMContext(), fDmcType) : null;
		IFormattedValues service = fSession.getService(fServiceType);
		if (dmc == null || service == null) {
			rm.done();
			return;
		}
		DataRequestMonitor<String> formatRm = new DataRequestMonitor<String>(fSession.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				String format = isSuccess() && getData() != null ? getData()
						: FormattedValueVMUtil.getPreferredFormat(update.getPresentationContext());
				service.getFormattedValue(dmc, format, new DataRequestMonitor<String>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						if (isSuccess()) {
							update.setProperty(IElementPropertiesProvider.PROP_VALUE, getData());
						} else {
							update.setStatus(getStatus());
						}
						rm.done();
					}
				});
			}
		};
		if (fNode.getVMProvider() instanceof IElementFormatProvider) {
			((IElementFormatProvider) fNode.getVMProvider()).getActiveFormat(update.getPresentationContext(), fNode,
					update.getViewerInput(), update.getElementPath(), formatRm);
		} else {
			formatRm.done();
		}
	}
}
