// Stand-in for CDT's DSF formatted-value VM context: an element whose value is shown in a number format.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat;

import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;

public interface IFormattedValueVMContext extends IVMContext {
}
