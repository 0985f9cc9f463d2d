// Stand-in for CDT's DSF element-format event: the number format of these elements changed.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.update;

import java.util.Set;

public class ElementFormatEvent {
	private final Set<Object> fElements;
	// applyDepth (child levels the format reaches) is not needed: children ask the provider for their format.
	public ElementFormatEvent(Set<Object> elements, int applyDepth) {
		fElements = elements;
	}

	public Set<Object> getElements() {
		return fElements;
	}
}
