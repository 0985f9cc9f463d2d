package com.ti.ccstudio.leru.model;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;

/**
 * Asks a view to expand down to an element and select it. The node that shows the element makes
 * its VM context once and keeps it here, so every delta of the event names the same object.
 */
class SelectEvent {
	private final IDMContext dmctx;
	private final int index;
	private IDMVMContext vmctx;

	/**
	 * @param index the element's position among its siblings
	 */
	SelectEvent(IDMContext dmctx, int index) {
		this.dmctx = dmctx;
		this.index = index;
	}

	IDMContext getDMContext() {
		return dmctx;
	}

	IDMVMContext getVMContext() {
		return vmctx;
	}

	void associateVMContext(IDMVMContext vmctx) {
		this.vmctx = vmctx;
	}

	int getIndex() {
		return index;
	}
}
