/*
 * Moves bit-field cell edits off the caller's thread: modify schedules a background job whose run
 * calls the inherited modify with the same element, property and value, while construction is
 * passed unchanged to the superclass.
 */
package com.ti.ccstudio.leru.model;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterBitFieldCellModifier;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.ui.viewmodel.update.AbstractCachingVMProvider;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class RegBitFieldCellModifier extends RegisterBitFieldCellModifier
{

    public RegBitFieldCellModifier(AbstractCachingVMProvider    provider,
                                   BitFieldEditorStyle          style,
                                   SyncRegisterDataAccess       access)
    {
        super(provider, style, access);
    }

 
    @Override
    public void modify(final Object element, final String property,
            final Object value) {

        // Run the actual modification in a background system job so that
        // the caller returns immediately. Failures are ignored.
        
        Job job = new Job("") {   //$NON-NLS-1$

            @Override
            protected IStatus run(
                    IProgressMonitor monitor) {
                try {
                    // The qualified super call reaches the inherited write from inside the
                    // anonymous job; an unqualified modify would call this override again and
                    // schedule another job.
                    RegBitFieldCellModifier.super.modify(element, property, value);
                } catch (Exception e) {
                }

                return Status.OK_STATUS;
            }
            
            
        };
        
        // Interactive priority schedules the job ahead of lower-priority jobs, and the system and
        // non-user flags keep it out of progress reporting and dialogs.
        job.setPriority(Job.INTERACTIVE);
        job.setSystem(true);
        job.setUser(false);
        job.schedule();
            
            
    }
}
