package com.ti.ccstudio.leru.model;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterCellModifier;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Register cell modifier that writes on a background job, like RegBitFieldCellModifier, so the UI
 * thread never waits on the target.
 */
class RegCellModifier extends RegisterCellModifier {

	RegCellModifier(AbstractDMVMProvider provider, SyncRegisterDataAccess access) {
		super(provider, access);
	}

	@Override
	public void modify(final Object element, final String property, final Object value) {
		Job job = new Job("") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				RegCellModifier.super.modify(element, property, value);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}
}
