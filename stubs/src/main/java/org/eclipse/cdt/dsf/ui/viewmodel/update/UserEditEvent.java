// Stand-in for CDT's DSF user-edit event: the user changed an element's value in the view.
package org.eclipse.cdt.dsf.ui.viewmodel.update;

public class UserEditEvent {
	private final Object fElement;

	public UserEditEvent(Object element) {
		fElement = element;
	}

	public Object getElement() {
		return fElement;
	}
}
