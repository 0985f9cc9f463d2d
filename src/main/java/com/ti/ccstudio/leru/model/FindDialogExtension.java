package com.ti.ccstudio.leru.model;

import org.eclipse.ui.IMemento;

/**
 * What a FindDialog searches: the extension fills the dialog's list for a pattern, off the UI
 * thread.
 */
abstract class FindDialogExtension {

	/** The dialog's side of one search. */
	interface IFill {
		/** True once the user has typed on, so this search's results are no longer wanted. */
		boolean isProgressCanceled();

		/** Shows the results; the dialog asks the provider for the rows it displays. */
		void setLazyProvider(FilteredItemsSelectionDialog.ILazyProvider provider);
	}

	protected abstract Object restoreItemFromMemento(IMemento element);

	protected abstract void storeItemToMemento(Object item, IMemento element);

	protected abstract void fillContent(IFill fill, String filterPattern);
}
