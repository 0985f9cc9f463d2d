/*
 * Exercises the Expressions view through its live tree and its view model: expressions go through
 * the shared expression manager, and each test records what it added in added, which the @After
 * method removes. Value checks poll the tree, so they wait out asynchronous updates. Each checked
 * tree carries its viewer as widget data under "viewer"; from it waitValue finds the value column,
 * so the same check also works on the hover trees that hover builds. Number formats are set both
 * through the context menu and directly on the view model's executor, and cleared again to leave
 * no format behind.
 */
package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.eclipse.cdt.debug.core.ICDebugConstants;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.SingleExpressionVMNode;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.PresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.debug.ui.IdeApplication;

/** The Expressions view: watch expressions and the hover, number formats, cell edits. */
@SuppressWarnings("restriction")
public class ExpressionsViewTest {
	static final String VALUE = ExprColumnPresentation.COL_VALUE;
	static final String NAME = ExprColumnPresentation.COL_NAME;
	final IExpressionManager mgr = DebugPlugin.getDefault().getExpressionManager();
	IExpression[] added = new IExpression[0];

	@After
	public void removeExpressions() {
		// Runs after each test, even one that fails, so no expression leaks into the next test.
		mgr.removeExpressions(added);
	}

	static TreeModelViewer viewer() {
		TreeModelViewer v = Harness.viewer(IDebugUIConstants.ID_EXPRESSION_VIEW);
		// The tree is tagged with its viewer so that waitValue can look up the visible columns
		// from the item alone.
		v.getTree().setData("viewer", v);
		return v;
	}

	/** The item with this name below parent (null: the view's top level); on the UI thread. */
	static TreeItem item(Object parent, String name) {
		// A TreeItem gives its children and a Tree its top-level items; any other parent, null
		// included, gives the Expressions view's top level. The first item whose first column
		// matches wins.
		TreeItem[] items = parent instanceof TreeItem ? ((TreeItem) parent).getItems()
				: (parent instanceof Tree ? (Tree) parent : viewer().getTree()).getItems();
		for (TreeItem i : items)
			if (name.equals(i.getText(0)))
				return i;
		return null;
	}

	static void waitValue(Object parent, String name, String expected) throws InterruptedException {
		Harness.waitFor(() -> Harness.ui(() -> {
			TreeItem i = item(parent, name);
			// The value column's position comes from the viewer's visible columns, and startsWith
			// lets a longer text match, so "Error" matches any error message.
			return i != null && i.getText(Arrays.asList(((TreeModelViewer) i.getParent().getData("viewer")).getVisibleColumns())
					.indexOf(VALUE)).startsWith(expected);
		}), name + " = " + expected);
	}

	/** Adds watch expressions; "-name" adds a disabled one. */
	void add(String... texts) {
		// Each call replaces added, so only the expressions of the last call are removed after the
		// test.
		added = new IExpression[texts.length];
		for (int i = 0; i < texts.length; i++) {
			// Every "-" is dropped from the text, and a leading one disables the expression:
			// "-ticks" adds ticks, disabled.
			added[i] = mgr.newWatchExpression(texts[i].replace("-", ""));
			((IWatchExpression) added[i]).setEnabled(!texts[i].startsWith("-"));
		}
		mgr.addExpressions(added);
	}

	static Object element(String name) {
		// The item's data is the view-model element, not the IExpression.
		return Harness.ui(() -> item(null, name).getData());
	}

	static void setFormat(Object element, String format) {
		// The provider is reached through the element's node, and setActiveFormat runs on that
		// provider's executor; a null format clears the element's own format.
		ExprViewModel vm = (ExprViewModel) ((VarExprNode.VarExprVMC) element).getVMNode().getVMProvider();
		vm.getExecutor().execute(() -> vm.setActiveFormat(vm.getPresentationContext(), null, null,
				new TreePath[] { new TreePath(new Object[] { element }) }, format));
	}

	@Test
	public void showsVariablesMembersRegistersErrorsAndTheHover() throws Exception {
		// One expression of each kind: a variable, a struct, a register, one that fails to
		// evaluate, and one that is disabled.
		add("counter", "pt", "GRP( CPU ).REG( SP )", "nosuch", "-ticks");
		waitValue(null, "counter", "5");
		waitValue(null, "GRP( CPU ).REG( SP )", "8192");
		waitValue(null, "nosuch", "Error");
		waitValue(null, "ticks", "(disabled)");
		TreeItem pt = Harness.ui(() -> item(null, "pt"));
		// Members are fetched only on expansion, so pt's member y appears only after it is
		// expanded as a user would.
		Harness.userExpand(pt);
		waitValue(pt, "y", "-2");

		// The hover: shown by an editor (a part that is no view; only its window is real) or by no part, given one expression
		Object window = Harness.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		// The fake editor answers getSite with a fake site whose only answer is the real workbench
		// window; every other call gives null or false.
		IWorkbenchPart editor = fake(IWorkbenchPart.class, "getSite", fake(IWorkbenchPartSite.class, "getWorkbenchWindow", window));
		// Once with the fake editor as the part and once with no part at all.
		for (IWorkbenchPart part : new IWorkbenchPart[] { editor, null })
			hover(part);
	}

	static void hover(IWorkbenchPart part) throws InterruptedException {
		// In this hover context the PROP_EXPRESSION property names the one expression to show.
		PresentationContext ctx = new PresentationContext("org.eclipse.cdt.dsf.ui.expression_hover", part);
		ctx.setProperty(SingleExpressionVMNode.PROP_EXPRESSION, "ratio");
		Tree tree = Harness.ui(() -> {
			TreeModelViewer v = new TreeModelViewer(new Shell(), SWT.VIRTUAL, ctx);
			v.getTree().setData("viewer", v);
			// The input is the debug context of the host's thread, as for the views.
			v.setInput(IdeApplication.adapter.createDebugContext(IdeApplication.thread));
			return v.getTree();
		});
		try {
			waitValue(tree, "ratio", "0.75");
			// Exactly one row: the hover shows the expression it was given and nothing more.
			assertEquals(1, (int) Harness.ui(() -> tree.getItemCount()));
		} finally {
			Harness.ui(() -> {
				// The shell and the context made for this hover are disposed even when a check
				// fails.
				tree.getShell().dispose();
				ctx.dispose();
				return null;
			});
		}
	}

	/** A T whose method "name" answers "answer"; the others answer null, false or identity. */
	static <T> T fake(Class<T> type, String name, Object answer) {
		// A dynamic proxy implements the interface; a method returning a primitive other than
		// boolean would fail when its null answer is unboxed.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName()) {
			// hashCode and equals follow identity, so the fake can serve as a key in maps and
			// sets.
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			// Boolean methods need a non-null answer, because null cannot be unboxed to boolean.
			default: return name.equals(m.getName()) ? answer : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		}));
	}

	@Test
	public void numberFormatsFromTheMenuTheParentAndThePreference() throws Exception {
		add("counter", "pt");
		waitValue(null, "counter", "5");
		Object counter = element("counter");
		// Number Format > Hexadecimal on the view's context menu, as a user picks it
		Harness.ui(() -> {
			IViewPart view = Harness.view(IDebugUIConstants.ID_EXPRESSION_VIEW);
			view.getSite().getPage().activate(view);
			viewer().setSelection(new TreeSelection(new TreePath(new Object[] { counter })));
			Menu menu = viewer().getControl().getMenu();
			// Show makes the menu fill in its items, as it does before a user sees it; the submenu
			// gets its own Show, and Hide ends the menu as closing it would.
			menu.notifyListeners(SWT.Show, new Event());
			Menu formats = find(menu, "Number Format").getMenu();
			formats.notifyListeners(SWT.Show, new Event());
			find(formats, "Hexadecimal").notifyListeners(SWT.Selection, new Event());
			menu.notifyListeners(SWT.Hide, new Event());
			return null;
		});
		// In hexadecimal the value shows as 0x00000005.
		waitValue(null, "counter", "0x00000005");
		setFormat(counter, null);
		waitValue(null, "counter", "5");

		// A member without a format of its own shows in its parent's
		TreeItem pt = Harness.ui(() -> item(null, "pt"));
		Harness.userExpand(pt);
		// pt gets a format but its member x has none, so x must show in pt's format; the format is
		// then cleared again for later checks.
		setFormat(element("pt"), IFormattedValues.HEX_FORMAT);
		waitValue(pt, "x", "0x00000001");
		setFormat(element("pt"), null);

		// CDT's default expression format (what its preference page writes) for elements without a format of their own
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("org.eclipse.cdt.debug.core");
		// With the preference set to "3", counter's value must start with "05"; the finally block
		// writes "0" back even if that check fails, and the value returns to "5".
		node.put(ICDebugConstants.PREF_DEFAULT_EXPRESSION_FORMAT, "3");
		try {
			waitValue(null, "counter", "05");
		} finally {
			node.put(ICDebugConstants.PREF_DEFAULT_EXPRESSION_FORMAT, "0");
		}
		waitValue(null, "counter", "5");
	}

	static MenuItem find(Menu menu, String text) {
		for (MenuItem i : menu.getItems())
			if (text.equals(i.getText()))
				return i;
		// A missing item fails here with its name, not later as a null.
		throw new AssertionError("no menu item " + text);
	}

	@Test
	public void editsValuesNamesAndAddsExpressions() throws Exception {
		add("counter");
		waitValue(null, "counter", "5");
		Object counter = element("counter");
		// The cell modifier comes from the element's IElementEditor adapter.
		ICellModifier m = ((IAdaptable) counter).getAdapter(IElementEditor.class).getCellModifier(null, counter);
		assertTrue(m.canModify(counter, VALUE));
		assertEquals("5", m.getValue(counter, VALUE));
		m.modify(counter, VALUE, "7");
		waitValue(null, "counter", "7");
		// The value is put back to 5, then the rename makes the same expression watch ticks, which
		// shows 100000.
		m.modify(counter, VALUE, "5");
		m.modify(counter, NAME, "ticks");
		waitValue(null, "ticks", "100000");

		// "Add new expression": the name editor completes global names; a name typed there becomes a watch expression
		Object entry = element("Add new expression");
		IElementEditor editor = ((IAdaptable) entry).getAdapter(IElementEditor.class);
		ExprViewModel vm = (ExprViewModel) ((VarExprNode.VarExprVMC) counter).getVMNode().getVMProvider();
		assertTrue(Harness.ui(() -> {
			// The cast fails if the name column's editor is of another kind; the editor is
			// disposed at once, since only its kind is checked.
			Object ce = editor.getCellEditor(vm.getPresentationContext(), NAME, entry, viewer().getTree());
			((VarExprNode.TextCompletionCellEditor) ce).dispose();
			return ce != null;
		}));
		editor.getCellModifier(null, entry).modify(entry, NAME, "ratio");
		// The new expression's object is not known to the test, so the manager's whole list is
		// taken for removal after the test.
		added = mgr.getExpressions();
		waitValue(null, "ratio", "0.75");
	}
}
