package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

/** Smoke test, the pattern for the others: the Registers view shows the example target's groups. */
public class RegistersViewTest {
	@Test
	public void showsTheTargetsRegisterGroups() throws Exception {
		Tree tree = Harness.ui(() -> Harness.viewer(IDebugUIConstants.ID_REGISTER_VIEW).getTree());
		// The tree is virtual: items and their labels arrive asynchronously.
		Harness.waitFor(() -> Harness.ui(() -> tree.getItemCount() == 2 && "Status".equals(tree.getItem(1).getText())),
			"the groups CPU and Status");
		assertEquals("CPU", Harness.ui(() -> tree.getItem(0).getText()));
	}
}
