/*
 * Ties a FilteredItemsSelectionDialog to a FindDialogExtension. Each search job passes its pattern
 * to the extension, which fills the list, and the title is set when the dialog is built.
 */
package com.ti.ccstudio.leru.model;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Shell;

/**
 * The package's find dialog: the extension does the searching.
 */
class FindDialog extends FilteredItemsSelectionDialog {
	private final FindDialogExtension extension;

	FindDialog(Shell shell, boolean multi, String title, IDialogSettings settings,
			FindDialogExtension extension) {
		super(shell, multi, settings);
		this.extension = extension;
		setTitle(title);
	}

	@Override
	protected void fillContent(FindDialogExtension.IFill fill, String pattern) {
		extension.fillContent(fill, pattern);
	}
}
