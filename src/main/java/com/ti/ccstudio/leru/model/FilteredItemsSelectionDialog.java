/*
 * A resizable selection dialog with a pattern field above a virtual table. Each edit of the
 * pattern cancels the running search job and schedules a new one, which calls fillContent off the
 * UI thread. Results come back through setLazyProvider: on the UI thread it installs the new
 * provider and resets the row count, and the table then asks the provider only for the rows it
 * shows. OK returns the selected non-null rows as the result, and closing cancels any running
 * search.
 */
package com.ti.ccstudio.leru.model;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * A selection dialog over a virtual table: as the user types a pattern, the list is searched
 * again off the UI thread and its rows are asked for only as they are shown.
 */
abstract class FilteredItemsSelectionDialog extends SelectionDialog {

	/** The rows of one search. */
	interface ILazyProvider {
		/**
		 * Called for each row the virtual table needs. The implementation must set the element at
		 * index in viewer.
		 */
		void updateElement(int index, TableViewer viewer);

		int getNumberOfElements();
	}

	private final boolean multi;
	private final IDialogSettings settings;
	/**
	 * Created in createDialogArea, so it is null before the dialog area exists.
	 */
	private TableViewer viewer;
	/**
	 * Holds the rows of the latest search whose results reached the UI. It stays null until the
	 * first results arrive, and until then the table has no rows.
	 */
	private ILazyProvider provider;
	/**
	 * The most recent search job, which is cancelled when a new one starts or when the dialog
	 * closes.
	 */
	private Job search;

	FilteredItemsSelectionDialog(Shell shell, boolean multi, IDialogSettings settings) {
		super(shell);
		this.multi = multi;
		this.settings = settings;
	}

	/** Searches for the pattern and hands the results to fill. Runs off the UI thread. */
	protected abstract void fillContent(FindDialogExtension.IFill fill, String pattern);

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		final Text pattern = new Text(area, SWT.SINGLE | SWT.BORDER | SWT.SEARCH);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(pattern);
		// SWT.VIRTUAL makes the table request rows through the lazy content provider only when
		// they come into view.
		viewer = new TableViewer(area, SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION
				| (multi ? SWT.MULTI : SWT.SINGLE));
		GridDataFactory.fillDefaults().grab(true, true).hint(400, 300).applyTo(viewer.getControl());
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(new ILazyContentProvider() {
			@Override
			public void updateElement(int index) {
				// Until a search has delivered results there is no provider, so the row is left
				// unfilled.
				if (provider != null)
					provider.updateElement(index, viewer);
			}

			@Override
			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}
		});
		// The content provider ignores the input, and rows come only from provider.
		viewer.setInput(this);
		viewer.addDoubleClickListener(e -> okPressed());
		pattern.addModifyListener(e -> search(pattern.getText()));
		// Runs the empty pattern once, so the list is filled before the user types anything.
		search(""); //$NON-NLS-1$
		return area;
	}

	/** Starts a search for the pattern; one still running is cancelled. */
	private void search(final String text) {
		// Cancelling only flags the old job's monitor. Its fillContent sees the flag through
		// isProgressCanceled, and any results it already posted are dropped by the check in the
		// asyncExec below.
		if (search != null)
			search.cancel();
		search = new Job("Search") { //$NON-NLS-1$
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				fillContent(new FindDialogExtension.IFill() {
					@Override
					public boolean isProgressCanceled() {
						return monitor.isCanceled();
					}

					@Override
					public void setLazyProvider(final ILazyProvider results) {
						// Results are applied on the UI thread, because SWT widgets may only be
						// touched there.
						getShell().getDisplay().asyncExec(() -> {
							// A search cancelled after posting this, or a dialog already closed,
							// must not overwrite the table.
							if (monitor.isCanceled() || viewer.getControl().isDisposed())
								return;
							provider = results;
							// Setting the count to zero first drops the rows cached from the
							// previous search. Rows at indexes that exist in both the old and new
							// results are therefore asked for again, and refresh makes the viewer
							// request the visible ones.
							viewer.setItemCount(0);
							viewer.setItemCount(results.getNumberOfElements());
							viewer.refresh();
						});
					}
				}, text);
				return Status.OK_STATUS;
			}
		};
		// A system job, so the search does not appear in the progress views.
		search.setSystem(true);
		search.schedule();
	}

	@Override
	protected void okPressed() {
		ArrayList<Object> picked = new ArrayList<Object>();
		for (Object o : ((IStructuredSelection) viewer.getSelection()).toList()) {
			// Null elements, which updateElement can put at indexes past the results, are left out
			// of the result.
			if (o != null)
				picked.add(o);
		}
		setResult(picked);
		super.okPressed();
	}

	@Override
	public boolean close() {
		if (search != null)
			search.cancel();
		return super.close();
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// The dialog's bounds are saved to and restored from the settings the caller passed in.
		return settings;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
