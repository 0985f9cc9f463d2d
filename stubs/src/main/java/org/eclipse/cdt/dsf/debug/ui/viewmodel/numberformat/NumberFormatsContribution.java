// Stand-in for CDT's "Number Format" context menu of the debug views: one item per format id.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat;

import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * Offers one plain action per entry of FORMATS, but only when the active part is a debug view
 * whose provider is an IElementFormatProvider. Running an action sets its format on every selected
 * path, giving a null node to any path that does not end in a VM context.
 */
public class NumberFormatsContribution extends CompoundContributionItem {

	static final String[][] FORMATS = {
		{ IFormattedValues.NATURAL_FORMAT, "Natural" },
		{ IFormattedValues.DECIMAL_FORMAT, "Decimal" },
		{ IFormattedValues.HEX_FORMAT, "Hexadecimal" },
		{ IFormattedValues.OCTAL_FORMAT, "Octal" },
		{ IFormattedValues.BINARY_FORMAT, "Binary" } };

	@Override
	protected IContributionItem[] getContributionItems() {
		IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPart part = win == null ? null : win.getActivePage().getActivePart();
		IVMProvider provider = part == null ? null : VMHandlerUtils.getVMProviderForPart(part);
		if (!(provider instanceof IElementFormatProvider) || !(part instanceof IDebugView))
			return new IContributionItem[0];
		IContributionItem[] items = new IContributionItem[FORMATS.length];
		for (int i = 0; i < FORMATS.length; i++)
			items[i] = new ActionContributionItem(new FormatAction(part, provider, FORMATS[i][0], FORMATS[i][1]));
		return items;
	}

	static class FormatAction extends Action {
		final IWorkbenchPart part;
		final IVMProvider provider;
		final String formatId;

		FormatAction(IWorkbenchPart part, IVMProvider provider, String formatId, String label) {
			super(label);
			this.part = part;
			this.provider = provider;
			this.formatId = formatId;
		}

		@Override
		public void run() {
			ISelection sel = part.getSite().getSelectionProvider().getSelection();
			if (!(sel instanceof ITreeSelection) || sel.isEmpty())
				return;
			TreePath[] paths = ((ITreeSelection) sel).getPaths();
			IVMNode[] nodes = new IVMNode[paths.length];
			for (int i = 0; i < paths.length; i++) {
				Object last = paths[i].getLastSegment();
				nodes[i] = last instanceof IVMContext ? ((IVMContext) last).getVMNode() : null;
			}
			Object input = ((IDebugView) part).getViewer().getInput();
			// The provider keeps its format table on the session thread.
			Runnable r = () -> ((IElementFormatProvider) provider).setActiveFormat(
					provider.getPresentationContext(), nodes, input, paths, formatId);
			if (provider instanceof AbstractVMProvider)
				((AbstractVMProvider) provider).getExecutor().execute(r);
			else
				r.run();
		}
	}
}
