/*
 * Checks the Registers view as a user sees it: group, register and bit-field rows with their
 * values, per-element number format, watch-expression factories, cell editing, and expand and
 * select driven by events. The static helpers find a row by its column-0 text and poll until the
 * row appears or its value cell starts with an expected text; RefreshTest and ViewStateTest reuse
 * them. Elements reach the view model as the data of SWT tree items. Each test undoes its own
 * edits (format, PC, MODE, watches) so that later tests see the original values.
 */
package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.actions.IWatchExpressionFactoryAdapter2;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/** The Registers view, through the view model the plug-in's adapter made for it. */
@SuppressWarnings("restriction")
public class RegistersViewTest {
	static TreeModelViewer viewer() {
		return Harness.viewer(IDebugUIConstants.ID_REGISTER_VIEW);
	}

	static RegViewModel vm() {
		// VMHandlerUtils finds the provider the view's adapter made; the cast expects the
		// plug-in's RegViewModel.
		return Harness.ui(() -> (RegViewModel) VMHandlerUtils.getVMProviderForPart(Harness.view(IDebugUIConstants.ID_REGISTER_VIEW)));
	}

	/** The item named so below parent (null: the top level); call on the UI thread. */
	static TreeItem item(TreeItem parent, String name) {
		// Matches only direct children by exact text and returns null when there is no match,
		// including rows whose text is not filled in yet.
		for (TreeItem i : parent == null ? viewer().getTree().getItems() : parent.getItems())
			if (name.equals(i.getText(0)))
				return i;
		return null;
	}

	static TreeItem waitItem(TreeItem parent, String name) throws InterruptedException {
		// After the wait the item is looked up again rather than kept from inside the polled
		// lambda.
		Harness.waitFor(() -> Harness.ui(() -> item(parent, name) != null), name);
		return Harness.ui(() -> item(parent, name));
	}

	static void waitValue(TreeItem parent, String name, String expected) throws InterruptedException {
		// The value column is found by id among the visible columns on each call, so its position
		// in the tree does not matter.
		int col = Harness.ui(() -> Arrays.asList(viewer().getVisibleColumns()).indexOf("org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE"));
		// Only a prefix is compared, so the expected text does not have to cover the rest of the
		// cell.
		Harness.waitFor(() -> Harness.ui(() -> item(parent, name) != null && item(parent, name).getText(col).startsWith(expected)),
			name + " = " + expected);
	}

	static TreeItem expand(TreeItem parent, String name) throws InterruptedException {
		TreeItem i = waitItem(parent, name);
		Harness.userExpand(i);
		return i;
	}

	@Test
	public void groupsRegistersFieldsValuesAndWatch() throws Exception {
		TreeItem cpu = expand(null, "CPU");
		waitValue(cpu, "PC", "4096");
		waitValue(cpu, "ACC", "Error");
		// Timer is item 0 of CPU, which shows that sub-groups are listed before registers.
		assertEquals("sub-groups come first", "Timer", Harness.ui(() -> cpu.getItem(0).getText(0)));
		TreeItem st = expand(cpu, "ST");
		waitValue(st, "MODE", "1");
		waitValue(st, "INTM", "1");
		assertEquals("a register without bit fields has no expander", 0, (int) Harness.ui(() -> item(cpu, "PC").getItemCount()));

		// Number format of one element
		RegViewModel vm = vm();
		Object pc = Harness.ui(() -> item(cpu, "PC").getData());
		// setActiveFormat runs on the view model's executor. 4096 in hex shows as 0x00001000, and
		// a null format brings back the decimal text.
		vm.getExecutor().execute(() -> vm.setActiveFormat(vm.getPresentationContext(), null, null,
			new TreePath[] { new TreePath(new Object[] { pc }) }, IFormattedValues.HEX_FORMAT));
		waitValue(cpu, "PC", "0x00001000");
		vm.getExecutor().execute(() -> vm.setActiveFormat(vm.getPresentationContext(), null, null,
			new TreePath[] { new TreePath(new Object[] { pc }) }, null));
		waitValue(cpu, "PC", "4096");

		// Watch: the factories the platform's Watch action finds on the elements
		Object mode = Harness.ui(() -> item(st, "MODE").getData());
		IWatchExpressionFactoryAdapter2 f = ((IDMVMContext) pc).getAdapter(IWatchExpressionFactoryAdapter2.class);
		// The watch text nests GRP, REG and BFLD along the element's path in the tree.
		assertEquals("GRP( CPU ).REG( PC )", f.createWatchExpression(pc));
		f = ((IDMVMContext) mode).getAdapter(IWatchExpressionFactoryAdapter2.class);
		assertEquals("GRP( CPU ).REG( ST ).BFLD( MODE )", f.createWatchExpression(mode));

		// Cell editing: a register as text, a bit field by mnemonic
		String col = "org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE";
		ICellModifier m = ((RegNode) ((IDMVMContext) pc).getVMNode()).getCellModifier(vm.getPresentationContext(), pc);
		assertEquals("4096", m.getValue(pc, col));
		// The value is written as decimal text and read back once the view refreshes; writing 4096
		// then restores the original.
		m.modify(pc, col, "4100");
		waitValue(cpu, "PC", "4100");
		m.modify(pc, col, "4096");
		waitValue(cpu, "PC", "4096");
		m = ((RegBitFieldNode) ((IDMVMContext) mode).getVMNode()).getCellModifier(vm.getPresentationContext(), mode);
		Object intm = Harness.ui(() -> item(st, "INTM").getData());
		// INTM is read-only while MODE is writable.
		assertFalse("a read-only bit field can't be edited", ((RegBitFieldNode) ((IDMVMContext) intm).getVMNode())
			.getCellModifier(vm.getPresentationContext(), intm).canModify(intm, col));
		assertTrue(m.canModify(mode, col));
		// a watch of the bit field in the Expressions view follows the write
		IExpressionManager mgr = DebugPlugin.getDefault().getExpressionManager();
		IExpression[] watch = { mgr.newWatchExpression("GRP( CPU ).REG( ST ).BFLD( MODE )") };
		mgr.addExpressions(watch);
		try {
			ExpressionsViewTest.waitValue(null, "GRP( CPU ).REG( ST ).BFLD( MODE )", "1");
			// The bit field is written by mnemonic: HALT reads back as 2 and RUN as 1, in both
			// views and without a manual refresh.
			m.modify(mode, col, "HALT");
			waitValue(st, "MODE", "2");
			ExpressionsViewTest.waitValue(null, "GRP( CPU ).REG( ST ).BFLD( MODE )", "2");
		} finally {
			mgr.removeExpressions(watch);
		}
		m.modify(mode, col, "RUN");
		waitValue(st, "MODE", "1");
	}

	@Test
	public void expandRevealAndSelect() throws Exception {
		TreeItem st = expand(expand(null, "CPU"), "ST");
		TreeItem modeItem = waitItem(st, "MODE");
		IDMContext mode = ((IDMVMContext) Harness.ui(() -> modeItem.getData())).getDMContext();
		Harness.ui(() -> {
			viewer().collapseAll();
			return null;
		});
		// Expand/reveal: the recorded CPU > ST is opened again
		ModelDelta model = new ModelDelta(this, IModelDelta.NO_CHANGE);
		// Node ids are the watch texts of CPU and ST, nested as in the tree.
		model.addNode("GRP( CPU )", IModelDelta.EXPAND).addNode("GRP( CPU ).REG( ST )", IModelDelta.EXPAND);
		// handleEvent is called from the test thread, and the wait below polls until the viewer
		// has applied the delta.
		vm().handleEvent(new ExpandReveal.ExpandRevealEvent(model));
		Harness.waitFor(() -> Harness.ui(() -> {
			TreeItem cpu = item(null, "CPU");
			TreeItem s = cpu != null && cpu.getExpanded() ? item(cpu, "ST") : null;
			return s != null && s.getExpanded();
		}), "CPU and ST expanded again");

		// Select: the bit field MODE, index 1 in ST, becomes the selection
		Harness.ui(() -> {
			viewer().collapseAll();
			return null;
		});
		vm().handleEvent(new SelectEvent(mode, 1));
		// The event carries a data-model context rather than a viewer element, so the selection is
		// compared through getDMContext.
		Harness.waitFor(() -> Harness.ui(() -> {
			Object sel = ((IStructuredSelection) viewer().getSelection()).getFirstElement();
			return sel instanceof IDMVMContext && mode.equals(((IDMVMContext) sel).getDMContext());
		}), "MODE selected");
	}

	/** Register texts as watch expressions: a group opens to its registers, an unknown register is invalid. */
	@Test
	public void registerWatchExpressions() throws Exception {
		IExpressionManager mgr = DebugPlugin.getDefault().getExpressionManager();
		// NOPE is not a register of CPU, so its value reads Error, while GRP( Status ) opens to
		// registers such as ID.
		IExpression[] added = { mgr.newWatchExpression("GRP( Status )"), mgr.newWatchExpression("GRP( CPU ).REG( NOPE )") };
		mgr.addExpressions(added);
		try {
			ExpressionsViewTest.waitValue(null, "GRP( CPU ).REG( NOPE )", "Error");
			// A group row has no value to poll, so only its presence is awaited.
			Harness.waitFor(() -> Harness.ui(() -> ExpressionsViewTest.item(null, "GRP( Status )") != null), "GRP( Status )");
			TreeItem status = Harness.ui(() -> ExpressionsViewTest.item(null, "GRP( Status )"));
			Harness.userExpand(status);
			ExpressionsViewTest.waitValue(status, "ID", "21930");
		} finally {
			mgr.removeExpressions(added);
		}
	}
}
