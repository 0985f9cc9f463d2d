// Stand-in for CDT's DSF data-model VM context: a view element that stands for a DSF data-model context.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;

public interface IDMVMContext extends IVMContext {
	IDMContext getDMContext();
}
