/*
 * Drives three dialogs as a user would, through their real SWT widgets. Each dialog is opened with
 * asyncExec, because opening it runs a modal loop on the UI thread; the test thread then polls for
 * the dialog's shell with Harness.waitFor and acts on it through Harness.ui. The static helpers
 * search the widget tree, find a dialog's shell by its JFace window, fire a button's Selection by
 * its dialog id and read a table's rows, and pick chains them for the FindDialog. The Add Global
 * Variable test removes the expression it adds, so later tests start from the same expression
 * list.
 */
package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.Test;

/** The dialogs as a user drives them: Add Global Variable, Find in the Registers view, SelectItemsDialog. */
public class DialogsTest {
	/** The first widget of this type at or below w that passes the test; on the UI thread. */
	static <T extends Widget> T find(Widget w, Class<T> type, Predicate<T> test) {
		// Pre-order, depth-first: w itself is tested before its children, so a match nearer the
		// root wins over one below it.
		if (type.isInstance(w) && test.test(type.cast(w)))
			return type.cast(w);
		// ToolItems are items, not child controls, so a ToolBar is walked through getItems; any
		// other non-Composite widget is a leaf.
		Widget[] kids = w instanceof ToolBar ? ((ToolBar) w).getItems() : w instanceof Composite ? ((Composite) w).getChildren() : new Widget[0];
		for (Widget k : kids) {
			T t = find(k, type, test);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Waits for the open dialog of this type and returns its shell. */
	static Shell dialog(Class<?> type) throws InterruptedException {
		// A JFace Window stores itself as its shell's data, so the dialog's shell is the one whose
		// data is an instance of the dialog class.
		Harness.waitFor(() -> Harness.ui(() -> Arrays.stream(Display.getDefault().getShells()).anyMatch(s -> type.isInstance(s.getData()))),
			type.getSimpleName());
		return Harness.ui(() -> Arrays.stream(Display.getDefault().getShells()).filter(s -> type.isInstance(s.getData())).findFirst().get());
	}

	static void press(Shell s, int id) {
		// A JFace dialog button carries its Integer id as data; the Selection event runs the
		// button's handler directly, and find gives null if no button has this id.
		find(s, Button.class, b -> Integer.valueOf(id).equals(b.getData())).notifyListeners(SWT.Selection, new Event());
	}

	static List<String> rows(Table t) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < t.getItemCount(); i++)
			rows.add(t.getItem(i).getText());
		return rows;
	}

	/** In the open FindDialog: types the pattern, waits until exactly these rows show, selects the first, presses the button. */
	static void pick(String pattern, int button, String... rows) throws InterruptedException {
		// The Text and Table are the first ones found in the dialog's shell.
		Shell s = dialog(FindDialog.class);
		Harness.ui(() -> {
			find(s, Text.class, t -> true).setText(pattern);
			return null;
		});
		Table t = Harness.ui(() -> find(s, Table.class, x -> true));
		// Rows are compared as an exact, ordered list, so a missing, extra or reordered row keeps
		// this polling until the timeout.
		Harness.waitFor(() -> Harness.ui(() -> rows(t).equals(Arrays.asList(rows))), Arrays.toString(rows));
		Harness.ui(() -> {
			t.setSelection(0);
			press(s, button);
			return null;
		});
	}

	@Test
	public void addGlobalVariable() throws Exception {
		IExpressionManager mgr = DebugPlugin.getDefault().getExpressionManager();
		int before = mgr.getExpressions().length;
		ToolItem button = Harness.ui(() -> {
			IViewPart v = Harness.view(IDebugUIConstants.ID_EXPRESSION_VIEW);
			v.getSite().getPage().activate(v);
			return find(v.getSite().getShell(), ToolItem.class, i -> "Add Global Variable".equals(i.getToolTipText()));
		});
		// asyncExec, not syncExec: the button opens a modal dialog whose loop would otherwise
		// block the test thread until the dialog closes.
		Display.getDefault().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
		// The pattern "ti" must list exactly ratio and ticks, in that order; Cancel must leave the
		// manager's count unchanged.
		pick("ti", IDialogConstants.CANCEL_ID, "ratio - main.c", "ticks - timer.c");
		assertEquals("Cancel adds nothing", before, mgr.getExpressions().length);

		Display.getDefault().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
		pick("count", IDialogConstants.OK_ID, "counter - main.c");
		try {
			// The finally block removes the added expression even if the value never shows, so the
			// other tests see the expression list as it was.
			ExpressionsViewTest.waitValue(null, "'main.c'::counter", "5");
		} finally {
			for (IExpression e : mgr.getExpressions())
				if (e.getExpressionText().equals("'main.c'::counter"))
					mgr.removeExpression(e);
		}
	}

	@Test
	public void findInRegistersView() throws Exception {
		IAction find = Harness.ui(() -> {
			IViewPart v = Harness.view(IDebugUIConstants.ID_REGISTER_VIEW);
			v.getSite().getPage().activate(v);
			// Collapsing first means the expanded ancestors checked at the end can only come from
			// Find revealing the register.
			RegistersViewTest.viewer().collapseAll();
			// The view puts the model's Find in place (Ctrl+F, Edit > Find) when its tree gets the focus.
			RegistersViewTest.viewer().getControl().setFocus();
			return ((IViewSite) v.getSite()).getActionBars().getGlobalActionHandler(ActionFactory.FIND.getId());
		});
		// The message shows what handler the view installed, including null.
		assertTrue(String.valueOf(find), find instanceof Find.MyFindAction);
		Display.getDefault().asyncExec(find::run);
		pick("tct", IDialogConstants.OK_ID, "TCTL - CPU.Timer");
		// The selection must be the single TCTL row, and both its parent and grandparent must be
		// open.
		Harness.waitFor(() -> Harness.ui(() -> {
			TreeItem[] sel = RegistersViewTest.viewer().getTree().getSelection();
			return sel.length == 1 && sel[0].getText(0).equals("TCTL") && sel[0].getParentItem().getExpanded()
				&& sel[0].getParentItem().getParentItem().getExpanded();
		}), "TCTL selected in CPU > Timer, both expanded");
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void selectItemsDialog() throws Exception {
		// A one-element array lets the UI-thread lambda hand the dialog to the test thread.
		SelectItemsDialog[] d = new SelectItemsDialog[1];
		Display.getDefault().asyncExec(() -> {
			d[0] = new SelectItemsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), List.of("a", "b", "c"),
				ArrayContentProvider.getInstance(), new LabelProvider(), "Pick");
			// The raw cast lets reverseOrder serve as the viewer's label comparator, so the labels
			// a, b, c show as c, b, a.
			d[0].setComparator(new ViewerComparator((Comparator) Comparator.reverseOrder()));
			d[0].setGrayedElements(List.of("b"));
			// open blocks the UI task until OK is pressed below.
			d[0].open();
		});
		Shell s = dialog(SelectItemsDialog.class);
		Harness.ui(() -> {
			Table t = find(s, Table.class, x -> true);
			assertEquals(Arrays.asList("c", "b", "a"), rows(t));
			assertTrue(t.getItem(1).getGrayed());
			t.getItem(0).setChecked(true);
			t.getItem(2).setChecked(true);
			press(s, IDialogConstants.OK_ID);
			return null;
		});
		// Only the checked rows c and a are returned, in their shown order; the grayed b was not
		// checked.
		assertEquals(Arrays.asList("c", "a"), Arrays.asList(d[0].getResult()));
	}
}
