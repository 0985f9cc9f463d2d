package com.ti.ccstudio.leru.model;

/**
 * An entry of a FindDialog: a name and the prefix (file, group) that tells equal names apart.
 */
abstract class FindDialogElement {

	public abstract String getSimpleName();

	public abstract String getFullNamePrefix();

	@Override
	public String toString() {
		return getSimpleName() + " - " + getFullNamePrefix(); //$NON-NLS-1$
	}
}
