// Stand-in for CDT's DSF data-model context: identifies an element of a debug session, with parent contexts.
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IDMContext extends IAdaptable {
	String getSessionId();

	IDMContext[] getParents();
}
