/*
 * Checks that the expression service, asked for a value with no format, uses a format stored in
 * the Expressions view model. Each service call runs as a DSF Query on the session's executor
 * while the test thread blocks on its result. A hexadecimal format is stored for "pt" and must
 * reach its first member; counter, with nothing stored, keeps the service's own format. The stored
 * format is cleared in a finally block, and the member is then checked to be back in the plain
 * format.
 */
package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;

import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.TreePath;
import org.junit.Test;

import com.ti.ccstudio.debug.ui.IdeApplication;

/** Number formats: the expression service asks the Expressions view for the format of what it formats with no format given. */
public class FormatContributorTest {
	final DsfSession session = DsfSession.getSession(IdeApplication.thread.getSessionId());
	final IExpressions svc = session.getService(IExpressions.class);

	<V> V call(Consumer<DataRequestMonitor<V>> op) throws Exception {
		// The Query runs op on the executor; op must complete its request monitor, or get below
		// never returns.
		Query<V> q = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				op.accept(rm);
			}
		};
		session.getExecutor().execute(q);
		return q.get();
	}

	/** The value as the service formats it when asked with no format. */
	String value(IExpressionDMContext ctx) throws Exception {
		// A null format is what makes the service look up the view's format.
		return call(rm -> svc.getFormattedValue(ctx, null, rm));
	}

	void setFormat(ExprViewModel vm, String key, String format) throws Exception {
		call(rm -> {
			// The tree path holds the expression text "pt" as its only segment, not a view
			// element.
			vm.setActiveFormat(vm.getPresentationContext(), null, null, new TreePath[] { new TreePath(new Object[] { key }) }, format);
			rm.done();
		});
	}

	@Test
	public void membersAskedForWithNoFormatGetTheirParentsFormat() throws Exception {
		ExprViewModel vm = Harness.ui(() -> (ExprViewModel) VMHandlerUtils.getVMProviderForPart(Harness.view(IDebugUIConstants.ID_EXPRESSION_VIEW)));
		IExpressionDMContext pt = svc.createExpression(IdeApplication.thread, "pt");
		// The explicit type argument lets the Query's array result be indexed; [0] is pt's first
		// sub-expression.
		IExpressionDMContext x = this.<IExpressionDMContext[]>call(rm -> svc.getSubExpressions(pt, rm))[0];
		IExpressionDMContext counter = svc.createExpression(IdeApplication.thread, "counter");
		setFormat(vm, "pt", IFormattedValues.HEX_FORMAT);
		try {
			assertEquals("0x00000001", value(x));
			assertEquals("no format stored: the service's own", "5", value(counter));
		} finally {
			// Clears the stored format even when an assertion fails, so the plain value can be
			// checked after it and later tests get no stored format.
			setFormat(vm, "pt", null);
		}
		assertEquals("1", value(x));
	}
}
