// Stand-in for CDT's DSF stack service interface: only the frame context type is used.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IStack {
	interface IFrameDMContext extends IDMContext {
	}
}
