/*
 * Lets the user search for global symbols in the current debug session and adds each chosen one as
 * a watch expression. execute(event) runs the real work synchronously under a busy cursor, records
 * any exception in fStatus, and then shows an error dialog built from that status. The inner
 * execute(part) resolves the debug context through canHandle and opens a FindDialog. Its
 * MyDialogExtension queries SymbolsCache on the DSF session executor and hands the results to the
 * dialog lazily as MyElement rows. The selected rows go to an AddJob, which builds the watch
 * expressions off the UI thread and clears the handler's addjob field when it finishes.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.leru.Activator;
import com.ti.debug.engine.ISymbolInfo;
import com.ti.debug.engine.ISymbolSearchResult;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddGlobalVariable extends AbstractHandler {

    /**
     * Result of the last execute(part) run, written inside the busy-indicator runnable and read
     * straight after it; null means success.
     */
    private IStatus fStatus = null;
    private Job addjob;
    
    /**
     * Succeeds only when the part's debug context is an IDMVMContext. dbg and ctx are optional
     * one-element out-parameters; dbg[0] is left untouched when the context is neither an
     * IDebugElement nor an ILaunch.
     */
    static boolean canHandle(IWorkbenchPart part, IDebugElement[] dbg, IDMContext[] ctx){
        if (part == null || part.getSite() == null)
            return false;
        IAdaptable object = DebugUITools.getPartDebugContext(part.getSite());
        IDMContext dmctx = getDMContext(object);
        if (dmctx == null)
            return false;
        if (dbg != null && dbg.length > 0) {
            if (object instanceof IDebugElement){
              dbg[0] = (IDebugElement)object;
            }
            else if (object instanceof ILaunch){
              dbg[0] = ((ILaunch)object).getDebugTarget();
            }
          }
        if (ctx != null && ctx.length > 0) {
            ctx[0] = dmctx;
        }
        return true;
    }
    
    private static IDMContext getDMContext(IAdaptable object){
        if (object instanceof IDMVMContext)
            return ((IDMVMContext)object).getDMContext();
        return null;
    }
    
    @Override
    public void dispose() {
        // Only a job that has not yet finished is still referenced here, because AddJob clears the
        // field on completion.
        if (addjob != null) {
            addjob.cancel();
        }
    }

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // Display.getCurrent() returns null off the UI thread, so the command does nothing unless
        // it is invoked on a UI thread.
        final Display display = Display.getCurrent();
        if (display == null || display.isDisposed())
            return null;
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        
        // showWhile runs the runnable synchronously, so fStatus is already set when it is read
        // below.
        BusyIndicator.showWhile(display, new Runnable(){
            public void run() {
                try {
                    execute(part);
                    setStatus(null);
                } catch (Exception e) {
                    // An INFO status is not OK, so any exception still leads to the error dialog.
                    setStatus(new Status(IStatus.INFO, Activator.getDefault().getBundle().getSymbolicName(), e.getMessage(), e));
                }
            }
        });
        IStatus status = getStatus();
        if (status != null && !status.isOK()) {
            // Rewraps the children under this handler's message while keeping the original plugin,
            // code and exception.
            if (status.isMultiStatus()) {
                status = new MultiStatus(status.getPlugin(), status.getCode(), status.getChildren(), ExtMsg.AddGlobalVariable_ErrorMessage,
                    status.getException());
            }
            if (part == null || part.getSite() == null)
                return null;
            Shell shell = part.getSite().getShell();
            if (shell == null || shell.isDisposed())
                return null;
            ErrorDialog.openError(shell, ExtMsg.AddGlobalVariable_ErrorTitle, ExtMsg.AddGlobalVariable_ErrorMessage, status);
        }
        return null;
    }

    protected void execute(IWorkbenchPart part){
        Shell shell = part.getSite().getShell();
        if (shell == null)
            return;
        // Filled in by canHandle with the debug element and the DM context.
        IDebugElement[] debugelement = new IDebugElement[1];
        IDMContext[] dmctx = new IDMContext[1];
        if (!canHandle(part, debugelement,dmctx))
            return;
        
        // The dialog persists its settings in this section, which is created on first use.
        IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection(
            "GlobalVariablesDialogSettings");
        if (settings == null) {
            settings = Activator.getDefault().getDialogSettings().addNewSection("GlobalVariablesDialogSettings");
        }

        MyDialogExtension mydlgext = new MyDialogExtension(dmctx[0]); 
        FindDialog dlg = new FindDialog(shell, false, computeTitle(), settings, mydlgext);
        int  returnCode = dlg.open();
        if (returnCode != Window.OK)
            return;
        Object [] selected = dlg.getResult();
        // An empty selection adds nothing and schedules no job.
        if (selected == null || !(selected.length >= 1))
            return;

        IExpressionManager exprmgr = DebugPlugin.getDefault().getExpressionManager();
        if (exprmgr == null)
            return;

        // A new job replaces the field, so dispose() can no longer cancel an earlier job that is
        // still running. Elements are passed unfiltered, and the job skips anything that is not a
        // MyElement.
        addjob = new AddJob(ExtMsg.AddGlobalVariable_AddJob, exprmgr, selected, debugelement[0]);
        addjob.schedule();
    }

    /**
     * Called from AddJob.run on the job's thread, not on the UI thread.
     */
    void addJobDone(){
        addjob = null;
    }

    
    /**
     * Serves the dialog's lazy table, where row index i maps to position i of the search result
     * list.
     */
    private static class SearchResultsProvider implements FilteredItemsSelectionDialog.ILazyProvider{
        private List<ISymbolSearchResult> list; 
        
        SearchResultsProvider(List<ISymbolSearchResult> results){
            list = results;
        }
        
        public void updateElement(int index, TableViewer viewer) {
            if (index < 0)
                return;
            // Indexes past the end of the list are filled with null, and negative indexes are
            // ignored.
            viewer.replace(index < list.size() ? new MyElement(list.get(index)) : null, index);
        }

        public int getNumberOfElements() {
            return list.size();
        }
    }

    
    static class MyDialogExtension extends FindDialogExtension {
        IDMContext dmctx;
        /**
         * Limits every search to global symbols.
         */
        ArrayList<ISymbolSearchResult.Type> typesToSearch = new ArrayList<ISymbolSearchResult.Type>(1);

        MyDialogExtension(IDMContext ctx) {
            dmctx = ctx;
            typesToSearch.add(ISymbolSearchResult.Type.GLOBAL);
        }

        
        /**
         * No item is restored from or written to a memento, so nothing is kept between dialog
         * uses.
         */
        @Override
        protected Object restoreItemFromMemento(final IMemento element) {
            return null;
        }

        @Override
        protected void storeItemToMemento(final Object item, final IMemento element) {
        }

        @Override
        protected void fillContent(final IFill fill, String filterPattern) {

            // If the session no longer exists, the dialog gets no provider and shows no results.
            final DsfSession session = DsfSession.getSession(dmctx.getSessionId());
            if (session == null)
                return;

            // The Query runs execute on the DSF executor, and query.get() blocks this thread until
            // rm completes.
            Query<List<ISymbolSearchResult>> query = new Query<List<ISymbolSearchResult>>(){
                @Override
                protected void execute(DataRequestMonitor<List<ISymbolSearchResult>> rm) {
                    SymbolsCache symbols = SymbolsCache.getInstance(session);
                    symbols.addSession(session);
                    symbols.searchSymbols(rm, dmctx, filterPattern, null, typesToSearch);
                }
            };
            session.getExecutor().execute(query);
            try {
                List<ISymbolSearchResult> list = query.get();
                // Checked after the blocking wait so that results arriving after a cancel are not
                // installed.
                if (fill.isProgressCanceled())
                    return;
                fill.setLazyProvider(new SearchResultsProvider(list));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and installs no provider. A failed search, caught as
                // ExecutionException, likewise leaves the dialog empty.
                Thread.currentThread().interrupt();
            } catch (java.util.concurrent.ExecutionException e) {
            }
        }

    }

    
    private static class MyElement extends FindDialogElement{
        private ISymbolSearchResult rep;

        MyElement(ISymbolSearchResult x){
            rep = x;
        }

        /**
         * Format "['filename']::varname".
         */
        String getExpression(){
            // For a file name "/src/app/main.c" and the symbol "counter", this gives
            // "'main.c'::counter"; an empty file name gives just "counter". Only '/' separators
            // are stripped.
            ISymbolInfo si = rep.getGlobal();
            String path = si.getFileName();
            int index = path.lastIndexOf('/');
            if (index != -1)
                path = path.substring(index + 1);
            if (path.length() > 0)
                return new StringBuilder("'").append(path).append("'::").append(si.getName()).toString();
            else
                return si.getName();
        }
        
        @Override
        public String getSimpleName() {
            return rep.getGlobal().getName();
        }

        @Override
        public String getFullNamePrefix() {
            // Uses the same base-name rule as getExpression, so the prefix matches the file part
            // of the expression.
            String path = rep.getGlobal().getFileName();
            int index = path.lastIndexOf('/');
            if (index != -1)
                path = path.substring(index + 1);
            return path;
        }
    }
    
    
    private class AddJob extends Job{
        private IExpressionManager exprmgr;
        private Object[] symbols;
        private IDebugElement watchctx; 
        
        public AddJob(String name, IExpressionManager mgr, Object[] symbols, IDebugElement ctx){
            super(name);
            // Neither a system job nor a user job, so it appears in progress reporting but opens
            // no progress dialog.
            setSystem(false);
            setUser(false);
            this.symbols = symbols;
            exprmgr = mgr;
            watchctx = ctx;
        }
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // add all
            ArrayList<IWatchExpression> add = new ArrayList<IWatchExpression>(symbols.length);
            // Cancelling stops the loop, but the expressions built so far are still added.
            for (int i = 0; i < symbols.length && !monitor.isCanceled(); i++) {
                if (!(symbols[i] instanceof MyElement))
                    continue;
                IWatchExpression expr = exprmgr.newWatchExpression(((MyElement)symbols[i]).getExpression());
                // Binds each expression to the debug element captured when the dialog opened,
                // which may be null.
                expr.setExpressionContext(watchctx);
                add.add(expr);
            }
            // Adds all expressions in one batch call.
            if (add.size() > 0)
                exprmgr.addExpressions(add.toArray(new IExpression[add.size()]));
            // Clears the handler's reference so dispose() no longer cancels a finished job. A newer
            // job in the field stays there for dispose() to cancel.
            if (addjob == this)
                addJobDone();
            // Reports OK even when the job was cancelled part way through.
            return Status.OK_STATUS;
        }
    }

    
    static String computeTitle(){
        return ExtMsg.AddGlobalVariable_Title;
    }

    void setStatus(IStatus x) {
        fStatus = x;
    }

    private IStatus getStatus() {
        return fStatus;
    }

}
