/*
 * Checks what survives closing and reopening the Registers and Expressions views, what the
 * plug-in's Collapse All clears, how Remove affects recorded expansions, and the full-text tooltip
 * of a narrowed cell. reopen hides a view and shows it again, which builds a new view model.
 * Afterwards each lookup goes through the viewer found by id, because the old tree belonged to the
 * closed view. The helpers build on the RegistersViewTest and ExpressionsViewTest lookups. Each
 * test puts formats, expressions and column widths back at its end or in a finally.
 */
package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.Test;

/** State kept when a view is reopened, expand/reveal, Collapse All, Remove, and cell tooltips. */
public class ViewStateTest {
	static final String REGS = IDebugUIConstants.ID_REGISTER_VIEW, EXPRS = IDebugUIConstants.ID_EXPRESSION_VIEW;

	/** Closes the view and opens it again (a new view model, which loads the saved state). */
	static void reopen(String id) throws InterruptedException {
		Harness.ui(() -> {
			IWorkbenchPage page = Harness.view(id).getSite().getPage();
			page.hideView(Harness.view(id));
			return page.showView(id);
		});
		// Waits only for the new viewer's input; rows can arrive later, so callers keep polling.
		Harness.waitFor(() -> Harness.ui(() -> Harness.viewer(id).getInput() != null), "the reopened view's input");
	}

	static TreeItem item(String id, String name) {
		return ExpressionsViewTest.item(Harness.viewer(id).getTree(), name);
	}

	/** Expands the top-level item as a user's click does. */
	static void userExpand(String id, String name) throws InterruptedException {
		Harness.waitFor(() -> Harness.ui(() -> item(id, name) != null), name);
		Harness.userExpand(Harness.ui(() -> item(id, name)));
	}

	static TreeItem waitExpanded(String id, String name) throws InterruptedException {
		Harness.waitFor(() -> Harness.ui(() -> {
			TreeItem i = item(id, name);
			// Requires a first child with non-empty text, so the children have been filled in and
			// are not just placeholders.
			return i != null && i.getExpanded() && i.getItemCount() > 0 && i.getItem(0).getText(0).length() > 0;
		}), name + " expanded");
		return Harness.ui(() -> item(id, name));
	}

	static void setFormat(Object element, String format) {
		// The view model is taken from the element's own node, so the format goes to the provider
		// that made this element.
		RegViewModel vm = (RegViewModel) ((IVMContext) element).getVMNode().getVMProvider();
		vm.getExecutor().execute(() -> vm.setActiveFormat(vm.getPresentationContext(), null, null,
				new TreePath[] { new TreePath(new Object[] { element }) }, format));
	}

	@Test
	public void formatsAndExpansionKeptWhenTheViewIsReopened() throws Exception {
		userExpand(REGS, "CPU");
		TreeItem cpu = waitExpanded(REGS, "CPU");
		setFormat(Harness.ui(() -> RegistersViewTest.item(cpu, "PC").getData()), IFormattedValues.HEX_FORMAT);
		RegistersViewTest.waitValue(cpu, "PC", "0x00001000");
		// After reopening, CPU must be expanded and PC still hex 0x00001000, from the state the
		// old view model saved.
		reopen(REGS);
		TreeItem cpu2 = waitExpanded(REGS, "CPU");
		RegistersViewTest.waitValue(cpu2, "PC", "0x00001000");
		// Setting the format back to null returns PC to 4096, so the kept format does not carry
		// over into other tests.
		setFormat(Harness.ui(() -> RegistersViewTest.item(cpu2, "PC").getData()), null);
		RegistersViewTest.waitValue(cpu2, "PC", "4096");
	}

	static IAction toolbarAction(String viewId, String id) {
		IViewPart v = Harness.view(viewId);
		v.getSite().getPage().activate(v);
		// If no item has this id, find returns null and getAction throws NullPointerException.
		return ((ActionContributionItem) v.getViewSite().getActionBars().getToolBarManager().find(id)).getAction();
	}

	@Test
	public void reexpandsWhatIsOpenNotWhatWasRemovedAndCollapsesAll() throws Exception {
		IExpressionManager mgr = DebugPlugin.getDefault().getExpressionManager();
		mgr.addExpressions(new IExpression[] { mgr.newWatchExpression("pt"), mgr.newWatchExpression("GRP( Status )"),
				mgr.newWatchExpression("nosuch") });
		try {
			ExpressionsViewTest.waitValue(null, "nosuch", "Error");
			userExpand(EXPRS, "pt");
			userExpand(EXPRS, "GRP( Status )");
			waitExpanded(EXPRS, "GRP( Status )");
			// The platform's Remove button on a register group and an invalid expression, as a user clicks it
			Harness.ui(() -> {
				ExpressionsViewTest.viewer().setSelection(new TreeSelection(new TreePath[] {
						new TreePath(new Object[] { ExpressionsViewTest.element("GRP( Status )") }),
						new TreePath(new Object[] { ExpressionsViewTest.element("nosuch") }) }));
				IAction remove = toolbarAction(EXPRS, "org.eclipse.debug.ui.expresssionsView.toolbar.remove");
				assertTrue("Remove enabled", remove.isEnabled());
				remove.run();
				return null;
			});
			// Of the three expressions, only pt remains.
			Harness.waitFor(() -> mgr.getExpressions().length == 1, "removed");
			// Re-adding GRP( Status ) creates a new expression with the same text, which must not
			// inherit the removed one's expansion.
			mgr.addExpression(mgr.newWatchExpression("GRP( Status )"));
			reopen(EXPRS);
			waitExpanded(EXPRS, "pt");
			Thread.sleep(1000); // both come in one delta
			assertFalse("a removed expression is not expanded again",
					Harness.ui(() -> item(EXPRS, "GRP( Status )").getExpanded()));
			Harness.ui(() -> {
				// Collapse All runs on the UI thread, so pt is already collapsed when run returns.
				toolbarAction(EXPRS, "com.ti.ccstudio.leru.CollapseAllAction").run();
				assertFalse(item(EXPRS, "pt").getExpanded());
				return null;
			});
			ExprViewModel vm = (ExprViewModel) Harness.ui(() -> VMHandlerUtils.getVMProviderForPart(Harness.view(EXPRS)));
			// Collapse All must also empty the recorded expansion model, so nothing would be
			// expanded again on the next reopen.
			assertEquals("nothing recorded", 0, vm.expandrevealpatch.expandedModel.getChildDeltas().length);
		} finally {
			mgr.removeExpressions(mgr.getExpressions());
		}
	}

	@Test
	public void truncatedCellsShowTheirFullTextAsTooltip() throws Exception {
		for (String id : new String[] { REGS, EXPRS }) {
			TreeItem item = Harness.ui(() -> Harness.viewer(id).getTree().getItem(0));
			String text = Harness.ui(() -> item.getText(0));
			int width = Harness.ui(() -> item.getParent().getColumn(0).getWidth());
			Harness.ui(() -> {
				// A 12-pixel column truncates the text; the wait lets the bounds settle below 20.
				item.getParent().getColumn(0).setWidth(12);
				return null;
			});
			Harness.waitFor(() -> Harness.ui(() -> item.getBounds(0).width < 20), "a narrow column");
			String tip = Harness.ui(() -> {
				Rectangle b = item.getBounds(0);
				Event e = new Event();
				// A MouseHover at the cell's centre is sent to the tree as a pointer resting there
				// would send it.
				e.x = b.x + b.width / 2;
				e.y = b.y + b.height / 2;
				item.getParent().notifyListeners(SWT.MouseHover, e);
				// The tooltip is found as a visible child shell whose composite holds a single
				// Text; it is disposed once read so it does not stay open.
				for (Shell s : item.getParent().getShell().getShells())
					if (s.isVisible() && s.getChildren().length > 0 && s.getChildren()[0] instanceof Composite) {
						Control[] c = ((Composite) s.getChildren()[0]).getChildren();
						if (c.length == 1 && c[0] instanceof Text) {
							String t = ((Text) c[0]).getText();
							s.dispose();
							return t;
						}
					}
				return null;
			});
			Harness.ui(() -> {
				// The width is restored before the assertion, so a failing test still leaves the
				// column as it was found.
				item.getParent().getColumn(0).setWidth(width);
				return null;
			});
			assertEquals(text, tip);
		}
	}
}
