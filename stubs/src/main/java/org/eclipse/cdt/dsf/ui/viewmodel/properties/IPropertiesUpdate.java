// Stand-in for CDT's DSF properties update: a node fills named properties of an element (name, value, ...).
package org.eclipse.cdt.dsf.ui.viewmodel.properties;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public interface IPropertiesUpdate extends IViewerUpdate {
	void setProperty(String property, Object value);
}
