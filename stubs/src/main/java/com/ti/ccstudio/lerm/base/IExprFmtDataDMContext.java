// Stand-in for the host debugger's expression-context extension: parent expression, full text, float kind and last-read state.
package com.ti.ccstudio.lerm.base;

import org.eclipse.cdt.dsf.debug.service.IExpressions;

public interface IExprFmtDataDMContext extends IExpressions.IExpressionDMContext {
	IExprFmtDataDMContext getParentExpressionDMContext();

	boolean isFloatKind();

	// True when the last read of this element failed.
	boolean was();
}
