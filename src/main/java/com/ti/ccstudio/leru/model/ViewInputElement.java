package com.ti.ccstudio.leru.model;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMNode;

/**
 * The input of a view: the thread or frame the view shows, tied to the root node. As a VM context
 * it adapts to the view model (content, proxy, columns, view actions), and two inputs for the same
 * context are equal, so the view keeps its tree when the same thread is selected again.
 */
class ViewInputElement extends AbstractDMVMNode.DMVMContext {
	ViewInputElement(IVMNode rootNode, IDMContext dmc) {
		super(rootNode, dmc);
	}
}
