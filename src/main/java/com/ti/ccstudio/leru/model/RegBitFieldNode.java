/*
 * Supplies the view-model node for register bit fields: tree children, watch-expression matching,
 * model deltas, formatted values and cell editors. Child counts and children are read from the
 * extended register service when one is registered, with the inherited behaviour as fallback.
 * Expressions of the GRP/REG/BFLD form are looked up by the register service on the session
 * executor and turned into elements of this node's own context type. Property updates are wrapped
 * so that all must finish before the shared formatted-value retriever runs and the originals are
 * completed. Each delta-flag method reports the flags its build-delta counterpart sets for the
 * same event.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.lerm.base.IExtRegService;
import com.ti.ccstudio.lerm.base.IRegContextExt;

import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionChangedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IBitFieldDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.IExpressionUpdate;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.FormattedValueRetriever;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterBitFieldCellModifier;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterBitFieldVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.update.ElementFormatEvent;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.VMDelegatingPropertiesUpdate;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementCompareRequest;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.actions.IWatchExpressionFactoryAdapter2;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TreePath;

class RegBitFieldNode extends RegisterBitFieldVMNode {

    /**
     * Handed out by getWatchExpressionFactory for every element of this node; it derives the watch
     * text from the element's bit-field context.
     */
    IWatchExpressionFactoryAdapter2     exprfactory = new BitFieldExprFactory(); 
    
    // Supplies the formatted values for property updates.
    private final FormattedValueRetriever fFormattedValueRetriever; 
    
    /**
     * Element type produced by createVMContext; buildDeltaForExpression tests for this type to
     * decide which elements of a format event get a delta.
     */
    class RegBitFieldVMC extends BitFieldVMC  {

        public RegBitFieldVMC(IDMContext dmc)  {
            super(dmc);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Object getAdapter(Class adapter) {
            return super.getAdapter(adapter);
        }
    }
    
    /**
     * Expression factory to generate watch expressions for register bitfields.
     */
    class BitFieldExprFactory extends BitFieldExpressionFactory {
        
        /**
         * This function returns the IRegContextExt for watch expression generation
         * @param element
         * @return the bit field DMContext as IRegContextExt, or null
         */
        private IRegContextExt getContext(Object element) {
            if (element instanceof IDMVMContext) {
                IDMContext dmc = ((IDMVMContext)element).getDMContext();
                // Searches the element's DM context and its ancestors for a bit-field context; one
                // that does not also implement IRegContextExt is treated like none and yields
                // null.
                IBitFieldDMContext bfdmc = DMContexts.getAncestorOfType(dmc, IBitFieldDMContext.class);
                if (bfdmc instanceof IRegContextExt) {
                    return (IRegContextExt)bfdmc;
                }
            }
            return null;
          }

        /**
         * Returns null for elements without such a context, otherwise the expression text produced
         * by the context itself.
         */
        public String createWatchExpression(Object element) throws CoreException {

            IRegContextExt   dmc = getContext(element);
            if (dmc != null) {
                return dmc.createWatchExpression();
            }
            return null;
        }
    }
    
    RegBitFieldNode(AbstractDMVMProvider provider, 
                                    DsfSession session,
                                    SyncRegisterDataAccess access) {
        super(provider, session, access);
        // The retriever reads values through the register service for bit-field contexts on behalf
        // of this node; dispose releases it.
        fFormattedValueRetriever = new FormattedValueRetriever(
                this, 
                session, 
                IRegisters.class, 
                IBitFieldDMContext.class);
    }
    
    @Override
    public void dispose() {
        super.dispose();
        fFormattedValueRetriever.dispose();
    }
    
    @Override
    protected IDMVMContext createVMContext(IDMContext dmc) {
        // Every element this node builds goes through here, so select deltas and expression
        // elements all carry the RegBitFieldVMC type.
        return new RegBitFieldVMC(dmc);
    }

    @Override
    public void buildDelta(final Object      e, 
                           final VMDelta     parentDelta, 
                                 int         nodeOffset, 
                           final RequestMonitor rm) {
        // CONTENT is the same flag that getDeltaFlags returns for these events. Keep the two
        // methods in step.
        if ( e instanceof IRefreshEvent) {
            parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT );
            rm.done();
        } else if ( e instanceof IExpressionChangedDMEvent) {
            parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT );
            rm.done();
        } else if ( e instanceof ElementFormatEvent) {
            // Format events add nothing on this path; per-element STATE deltas for them are built
            // only in buildDeltaForExpression.
            rm.done();
        } else if ( e instanceof SelectEvent ) {
            final SelectEvent se    = (SelectEvent) e;
            IDMVMContext      vmctx = se.getVMContext();             
            
            // A select event may carry only a DM context; when that is a bit field, a VM context
            // is built for it and associated with the event.
            if (vmctx == null) {
                IDMContext dmctx = se.getDMContext(); 
                if (dmctx instanceof IBitFieldDMContext) {
                    vmctx = createVMContext(dmctx);
                    se.associateVMContext(vmctx);
                } 
            }
            // When neither a VM context nor a bit-field DM context was available, the parent delta
            // is left unchanged; otherwise EXPAND on the parent opens it so the selected child can
            // be shown.
            if ( vmctx != null ) {
                parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.EXPAND );
                VMDelta delta = parentDelta.getChildDelta(vmctx);
                // A new child and an existing child delta carry the same SELECT flag. Either way the
                // child is placed at the event's index.
                if ( delta == null ) {
                    parentDelta.addNode(vmctx, se.getIndex(), IModelDelta.SELECT);
                } else {
                    delta.setFlags(delta.getFlags() | IModelDelta.SELECT );
                    delta.setIndex(se.getIndex());
                }

            }
            // Every select event completes the monitor here, whether or not a delta was added.
            rm.done();
        } else {
            // Any other event is left to the inherited delta building, as getDeltaFlags defers to
            // the inherited flags.
            super.buildDelta(e, parentDelta, nodeOffset, rm);
        }
    }

    
    @Override
    public void buildDeltaForExpression(
            IExpression          expression, 
            int                  elementIdx, 
      final Object               event, 
      final VMDelta              parentDelta, 
                TreePath         path, 
            final RequestMonitor rm) 
    {
        // Refresh and expression-changed events mark the parent's content as changed without
        // adding child deltas; getDeltaFlagsForExpression reports CONTENT for both.
        if ( event instanceof IRefreshEvent) {
            parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT );
            rm.done();
        } else if ( event instanceof IExpressionChangedDMEvent) {
            parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT );
            rm.done();
        } else if (event instanceof ElementFormatEvent) {
            // Only elements of this node's own VM context type get a delta, each flagged
            // STATE. Other elements in the event are skipped.
            Set<Object> elements = ((ElementFormatEvent)event).getElements();
            for (Object element : elements) {
                if (element instanceof RegBitFieldVMC) {
                    VMDelta delta = parentDelta.getChildDelta(element);
                    if (delta == null) {
                        parentDelta.addNode(element, IModelDelta.STATE);
                    } else {
                        delta.setFlags(delta.getFlags() | IModelDelta.STATE);
                    }
                }
            }
            
            rm.done();
        } else {
            super.buildDeltaForExpression(expression, elementIdx, event, parentDelta, path, rm);
        }
    }

    @Override
    public void buildDeltaForExpressionElement(
            Object        element, 
            int           elementIdx, 
            Object        event, 
       final VMDelta      parentDelta, 
       final RequestMonitor rm) 
    {
        // Format events are fully handled by buildDeltaForExpression, so the per-element pass
        // completes without adding anything.
        if (event instanceof ElementFormatEvent) {
            rm.done();
        } else {
            super.buildDeltaForExpressionElement(element, elementIdx, event, parentDelta, rm);
        }
    }

    @Override
    public int getDeltaFlags(Object e) {
        if ( e instanceof IRefreshEvent) {
            return IModelDelta.CONTENT;
        } else if ( e instanceof IExpressionChangedDMEvent) {
            return IModelDelta.CONTENT;
        } else if (e instanceof ElementFormatEvent) {
            // Returns NO_CHANGE for format events to match buildDelta, which adds no delta for them.
            return IModelDelta.NO_CHANGE;
        } else if ( e instanceof SelectEvent ) {

            SelectEvent se = (SelectEvent)e;
            // A select event whose DM context is not a bit field falls through to return NO_CHANGE,
            // matching buildDelta adding nothing.
            if (se.getDMContext() instanceof IBitFieldDMContext) {
                return IModelDelta.SELECT;
            }
        } else {
            return super.getDeltaFlags(e);
        }
        return IModelDelta.NO_CHANGE;
    }

    @Override
    public int getDeltaFlagsForExpression(IExpression expression, Object event) {
        if ( event instanceof IRefreshEvent) {
            return IModelDelta.CONTENT;
        } else if ( event instanceof IExpressionChangedDMEvent) {
            return IModelDelta.CONTENT;
        } else if (event instanceof ElementFormatEvent) {
                // Unlike getDeltaFlags, format events report STATE here, matching the per-element
                // flag set in buildDeltaForExpression.
                return IModelDelta.STATE;
        } else {
            return super.getDeltaFlagsForExpression(expression, event);
        }
    }

    @Override
    public IWatchExpressionFactoryAdapter2 getWatchExpressionFactory() {
        return exprfactory;
    }
    
    /*
     * Accepts expressions of the form GRP( .. ).REG( .. ).BFLD( .. ).
     */
    public boolean canParseExpression(IExpression expression) {
        // String.matches needs the whole text to match, with a space after each opening and before
        // each closing parenthesis: "GRP( a ).REG( b ).BFLD( c )" is accepted,
        // "GRP(a).REG(b).BFLD(c)" is not. Since .+ matches any characters, a part may itself
        // contain parentheses or dots.
        return expression.getExpressionText().matches("^GRP\\( .+ \\)\\.REG\\( .+ \\)\\.BFLD\\( .+ \\)");  //$NON-NLS-1$
    }

    @Override
    public void compareElements(IElementCompareRequest[] requests)
    {
        try {
            super.compareElements(requests);
        } catch (AssertionFailedException e) {
            // ignored
        }
    }
    
    @Override
    public void update(final IExpressionUpdate update) {

        // Text outside the accepted form is completed at once with no expression element set and
        // no service lookup.
        if (!canParseExpression(update.getExpression())) {
            update.done();
            return;
        } 
        try {
            // The lookup must run on the session executor; if handing it over throws, for example
            // because the executor is shut down, the update is failed instead of being left open.
            getSession().getExecutor().execute(new DsfRunnable() {
                @SuppressWarnings("synthetic-access")
                public void run() {
                    updateExpressionInSessionThread(update);
                }
            });
        } catch (Exception e) {
            handleFailedUpdate(update);
        }   
    }    

    @SuppressWarnings("synthetic-access")
    void updateExpressionInSessionThread(final IExpressionUpdate update) {
        
        // If the inherited checkUpdate rejects the update, nothing further is done for it here.
        if (!checkUpdate(update)) {
            return;
        }

        IRegisters regsvc = getServicesTracker().getService(IRegisters.class);

        
        // Without a register service the bit field cannot be resolved, so the update is failed.
        if (regsvc == null) {
            handleFailedUpdate(update);
            return;
        }
        
        // The service resolves the expression text against a composite context built from the
        // update's path; its callbacks run on the session executor.
        regsvc.findBitField(
            createCompositeDMVMContext(update),
            update.getExpression().getExpressionText(), 
            new ViewerDataRequestMonitor<IBitFieldDMContext>(getSession().getExecutor(), update) {
                @Override
                protected void handleSuccess() {
                    // A found context becomes the update's expression element before the inherited
                    // success handling runs.
                    if (isSuccess())
                        fillExpressionUpdate(update, getData());
                    super.handleSuccess();
                }
            
                @Override
                protected void handleErrorOrWarning() {
                    // Even on error or warning the update receives an element, an
                    // invalid-expression context, before being completed here.
                    fillExpressionUpdate(update, null);
                    update.done();
                }
            });
    }
    
    
    /**
     * A found bit-field context is wrapped as this node's element and associated with the
     * expression; null instead gives an invalid-expression element, so the update always receives
     * some element.
     */
    void fillExpressionUpdate(IExpressionUpdate update, IBitFieldDMContext regctx) {
        if (regctx != null) {
            Object element = createVMContext(regctx);
            associateExpression(element, update.getExpression());
            update.setExpressionElement(element);
        } else {
            update.setExpressionElement(createInvalidExpressionVMContext(update.getExpression()));        
        }
    } 

    @Override
    public void update(final IPropertiesUpdate[] updates) {
        // Runs once every wrapped sub-update has completed; the formatted-value retriever then
        // fills the original updates, and only its completion calls done on them, so formatted
        // values are in place before the viewer sees any update as finished.
        final CountingRequestMonitor countingRm = new CountingRequestMonitor(ImmediateExecutor.getInstance(), null) {
            @Override
            protected void handleCompleted() {
                
                // Fill in the formatted values, then complete the original updates.
                fFormattedValueRetriever.update(
                    updates, new RequestMonitor(ImmediateExecutor.getInstance(), null) {
                        @Override
                        protected void handleCompleted()
                        {
                            for ( int i=0; i<updates.length; i++) {
                                updates[i].done();
                            }
                        }
                    });
            }
        };
        
        // One wrapper is made per original update, so the done count equals updates.length; for
        // three updates the counting monitor fires after the third sub-update completes.
        int countingRmRequestCount = 0;
        IPropertiesUpdate[] subUpdates = new IPropertiesUpdate[updates.length];
        for ( int i=0; i<updates.length; i++) {
            final IPropertiesUpdate update = updates[i];
            // Each wrapper passes property values through to its original update but reports
            // completion to the counting monitor rather than to the viewer.
            subUpdates[i] = new VMDelegatingPropertiesUpdate(update, countingRm);
            countingRmRequestCount++;
        }
        
        // The count is fixed before any sub-update is handed to the session executor.
        countingRm.setDoneCount(countingRmRequestCount);
        try { 
            getSession().getExecutor().execute(new DsfRunnable() { 
                @SuppressWarnings("synthetic-access")
                public void run() {
                    updatePropertiesInSessionThread(subUpdates); 
                }
            });
        } catch (RejectedExecutionException e) {
            // When the executor refuses the task, each sub-update gets an error status and is
            // completed, which still drives the counting monitor through the formatting pass to
            // completing the originals.
            for ( IPropertiesUpdate update : subUpdates) {
                update.setStatus(new Status(
                    IStatus.ERROR, "org.eclipse.cdt.dsf.ui", 10004, "Session executor shut down " + getSession().getExecutor(), e)); //$NON-NLS-1$ //$NON-NLS-2$
                update.done();
            }
        }
    }
    
    @Override
    protected void updateElementCountInSessionThread(final IChildrenCountUpdate update) {
        // The register context is taken from the element's path and is the one whose bit fields
        // are counted.
        final IRegisters.IRegisterDMContext groupDMC = findDmcInPath(
            update.getViewerInput(), 
            update.getElementPath(), 
            IRegisters.IRegisterDMContext.class);

        IExtRegService regSvc = getServicesTracker().getService(IExtRegService.class);
        // Without the extended service, counting falls back to the inherited implementation.
        if (regSvc == null) {
            super.updateElementCountInSessionThread(update);
            return;
        }
            
        regSvc.getBitFieldsCount(
            groupDMC, 
            new ViewerDataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), update) {
                @Override
                protected void handleCompleted() {
                    // A failed count query reports zero children instead of an error status.
                    if (isSuccess())
                        update.setChildCount(getData().intValue());
                    else 
                        update.setChildCount(0);
                    update.done();
                }});
    }

    
    @Override
    protected void updateElementsInSessionThread(final IChildrenUpdate update) {
        final int offset = update.getOffset();
        // Only a non-negative offset is served by the extended service; a negative offset or a
        // missing service goes to the inherited implementation below.
        if (offset >= 0) { 
            IExtRegService regSvc = getServicesTracker().getService(IExtRegService.class);
            if (regSvc != null) {
                final IDMContext ctx = createCompositeDMVMContext(update);
                // Requests getLength() bit fields starting at offset; on success they are wrapped
                // as elements placed from offset onward, and on failure the update completes with
                // no children filled in.
                regSvc.getBitFields(
                    ctx, 
                    offset, 
                    update.getLength(), 
                    new ViewerDataRequestMonitor<IBitFieldDMContext[]>(ImmediateExecutor.getInstance(), update) { 
                        @Override
                        protected void handleCompleted() {
                            if (isSuccess())
                                fillUpdateWithVMCs(update, getData(), offset);
                            update.done();
                        }});
                // Returning here keeps the inherited fallback below from handling the same update
                // a second time.
                return;
            }
        }
        super.updateElementsInSessionThread(update);
    }

    @Override
    protected void updateHasElementsInSessionThread(final IHasChildrenUpdate update) {
        final IRegisters.IRegisterDMContext groupDMC = findDmcInPath(
            update.getViewerInput(), 
            update.getElementPath(), 
            IRegisters.IRegisterDMContext.class);

        IExtRegService regSvc = getServicesTracker().getService(IExtRegService.class);
        if (regSvc == null) {
            super.updateHasElementsInSessionThread(update);
            return;
        }
        // Uses the same count query as updateElementCountInSessionThread, reduced to whether it
        // exceeds zero: a count of 4 gives true, 0 gives false, and a failed query gives false.
        regSvc.getBitFieldsCount(
            groupDMC, 
            new ViewerDataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), update) {
                @Override
                protected void handleCompleted() {
                    if (isSuccess())
                        update.setHasChilren(getData().intValue() > 0);
                    else 
                        update.setHasChilren(false);
                    
                    update.done();
                }});
                       
    }
    
    @Override
    public ICellModifier getCellModifier(IPresentationContext context, Object element) {
        // Reads the field data synchronously to choose the editor style; every branch returns
        // RegBitFieldCellModifier, so each edit is written from a background job.
        IRegisters.IBitFieldDMData bitFieldData = getSyncRegisterDataAccess().readBitField(element);        
        if (bitFieldData != null) {            
            if (bitFieldData.isWriteable()) {
                IRegisters.IMnemonic[] mnemonics = bitFieldData.getMnemonics();
                // A writable field with mnemonics gets a combo editor to pick from them; one with
                // a null or empty mnemonic list gets a text editor.
                if (mnemonics == null || mnemonics.length == 0) {
                    return new RegBitFieldCellModifier(
                        getDMVMProvider(), 
                        RegisterBitFieldCellModifier.BitFieldEditorStyle.BITFIELDTEXT,
                        getSyncRegisterDataAccess());
                } else {                
                    return new RegBitFieldCellModifier(
                        getDMVMProvider(), 
                        RegisterBitFieldCellModifier.BitFieldEditorStyle.BITFIELDCOMBO,
                        getSyncRegisterDataAccess());
                }
            }
        }
        //field data unavailable or not writable so default to text based modifier;
        return new RegBitFieldCellModifier(getDMVMProvider(), RegisterBitFieldCellModifier.BitFieldEditorStyle.BITFIELDTEXT, getSyncRegisterDataAccess());
    }

}
