package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.viewers.TreePath;

/**
 * What the plug-in's view models share: the refresh actions and hooks reach them through it.
 */
interface IMyVMProvider {

	boolean isDisposed();

	/** Flushes the given thread's caches and refreshes the view. */
	void refreshFor(ThreadDMContext threadctx);

	/** The format stored for the element or one of its parents, else preferedFormat. */
	String resolveFormat(IPresentationContext context, IVMNode node, Object viewerInput,
			TreePath elementPath, String preferedFormat);
}
