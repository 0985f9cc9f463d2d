// Stand-in for the host debugger's expression service: the simulated target's globals and struct members, their values and writes.
package com.ti.ccstudio.debug.sim;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.service.DsfSession;

import com.ti.ccstudio.lerm.base.IExprFmtDataDMContext;
import com.ti.ccstudio.lerm.base.IExtFormattedValues;

public class SimExpressionService implements IExpressions, IExtFormattedValues {
	// A global ("name", "'file.c'::name") or a struct member ("pt.x").
	static class ExprCtx extends SimTarget.Ctx implements IExprFmtDataDMContext {
		ExprCtx(SimTarget target, String sessionId, IDMContext parent, String expr) {
			super(target, sessionId, parent != null ? new IDMContext[] { parent } : new IDMContext[0], expr);
		}

		@Override
		public IExprFmtDataDMContext getParentExpressionDMContext() {
			return getParents().length > 0 && getParents()[0] instanceof IExprFmtDataDMContext
					? (IExprFmtDataDMContext) getParents()[0] : null;
		}

		@Override
		public boolean isFloatKind() {
			SimTarget.Var v = fTarget.findVar(fExpr);
			return v != null && v.isFloat();
		}
	}

	record ExpressionData(String getName, String getTypeName) implements IExpressionDMData {
	}

	static class ExpressionChangedEvent extends AbstractDMEvent<IExpressionDMContext> implements IExpressionChangedDMEvent {
		ExpressionChangedEvent(IExpressionDMContext ctx) {
			super(ctx);
		}
	}

	static final String FLOAT_SCIENTIFIC = "Float Scientific";

	private final DsfSession fSession;
	private final SimTarget fTarget;
	private final List<IFormatContributor> fContributors = new CopyOnWriteArrayList<>();

	SimExpressionService(DsfSession session, SimTarget target) {
		fSession = session;
		fTarget = target;
	}

	@Override
	public void addFormatContributor(IFormatContributor contributor) {
		fContributors.add(contributor);
	}

	@Override
	public void removeFormatContributor(IFormatContributor contributor) {
		fContributors.remove(contributor);
	}

	@Override
	public IExpressionDMContext createExpression(IDMContext parent, String expression) {
		return new ExprCtx(fTarget, fSession.getId(), parent, expression.trim());
	}

	/** The variable behind ctx; fails rm (and returns null) when the target has none. */
	private SimTarget.Var var(IDMContext ctx, RequestMonitor rm) {
		SimTarget.Var v = ctx instanceof ExprCtx ? fTarget.findVar(((ExprCtx) ctx).fExpr) : null;
		if (v == null) {
			SimRegisterService.fail(rm, "No symbol \"" + (ctx instanceof ExprCtx ? ((ExprCtx) ctx).fExpr : ctx) + "\" on the target");
		}
		return v;
	}

	@Override
	public void getSubExpressionCount(IExpressionDMContext ctx, DataRequestMonitor<Integer> rm) {
		SimTarget.Var v = var(ctx, rm);
		if (v != null) {
			rm.setData(v.members.size());
			rm.done();
		}
	}

	@Override
	public void getSubExpressions(IExpressionDMContext ctx, DataRequestMonitor<IExpressionDMContext[]> rm) {
		SimTarget.Var v = var(ctx, rm);
		if (v != null) {
			IExpressionDMContext[] subs = new IExpressionDMContext[v.members.size()];
			for (int i = 0; i < subs.length; i++) {
				subs[i] = new ExprCtx(fTarget, fSession.getId(), ctx, ctx.getExpression() + "." + v.members.get(i).name);
			}
			rm.setData(subs);
			rm.done();
		}
	}

	@Override
	public void getExpressionData(IExpressionDMContext ctx, DataRequestMonitor<IExpressionDMData> rm) {
		SimTarget.Var v = var(ctx, rm);
		if (v != null) {
			// members are named by their own name, top-level expressions by their text
			boolean member = ((ExprCtx) ctx).getParentExpressionDMContext() != null;
			rm.setData(new ExpressionData(member ? v.name : ctx.getExpression(), v.type));
			rm.done();
		}
	}

	/** A null format id means "the format the views show this element in": the contributors are asked in turn. */
	private void resolveFormat(IFormattedDataDMContext ctx, String formatId, int next, Consumer<String> then) {
		if (formatId != null || next >= fContributors.size()) {
			then.accept(formatId != null ? formatId : NATURAL_FORMAT);
			return;
		}
		fContributors.get(next).getFormat(ctx, new DataRequestMonitor<String>(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				resolveFormat(ctx, isSuccess() ? getData() : null, next + 1, then);
			}
		});
	}

	@Override
	public void getFormattedValue(IFormattedDataDMContext ctx, String formatId, DataRequestMonitor<String> rm) {
		resolveFormat(ctx, formatId, 0, format -> {
			SimTarget.Var v = var(ctx, rm);
			if (v == null) {
				if (ctx instanceof ExprCtx) {
					fTarget.setFailed(((ExprCtx) ctx).fExpr, true);
				}
				return;
			}
			String text;
			synchronized (fTarget) {
				fTarget.setFailed(((ExprCtx) ctx).fExpr, v.fail);
				if (v.fail) {
					SimRegisterService.fail(rm, "Cannot read " + ((ExprCtx) ctx).fExpr);
					return;
				}
				text = v.struct ? "{...}" : format(v, format);
			}
			rm.setData(text);
			rm.done();
		});
	}

	private static String format(SimTarget.Var v, String formatId) {
		boolean raw = HEX_FORMAT.equals(formatId) || OCTAL_FORMAT.equals(formatId) || BINARY_FORMAT.equals(formatId);
		if (v.isFloat()) {
			if (raw) {
				long bits = v.width() == 32 ? Float.floatToIntBits((float) v.fvalue) : Double.doubleToLongBits(v.fvalue);
				return SimTarget.format(bits, v.width(), false, formatId);
			}
			if (FLOAT_SCIENTIFIC.equals(formatId)) {
				return String.format("%e", v.fvalue);
			}
			return v.width() == 32 ? Float.toString((float) v.fvalue) : Double.toString(v.fvalue);
		}
		// pointers show in hex by default
		String fmt = v.type.endsWith("*") && !raw && !DECIMAL_FORMAT.equals(formatId) ? HEX_FORMAT : formatId;
		return SimTarget.format(v.value, v.width(), !v.type.startsWith("u") && !v.type.endsWith("*"), fmt);
	}

	@Override
	public void writeValue(IFormattedDataDMContext ctx, String value, String formatId, RequestMonitor rm) {
		SimTarget.Var v = var(ctx, rm);
		if (v == null) {
			return;
		}
		try {
			synchronized (fTarget) {
				if (v.struct) {
					SimRegisterService.fail(rm, "Cannot assign to a struct");
					return;
				}
				if (v.isFloat() && !HEX_FORMAT.equals(formatId) && !OCTAL_FORMAT.equals(formatId) && !BINARY_FORMAT.equals(formatId)) {
					v.fvalue = Double.parseDouble(value.trim());
				} else if (v.isFloat()) {
					long bits = SimTarget.parse(value, v.width(), formatId);
					v.fvalue = v.width() == 32 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
				} else {
					v.value = SimTarget.parse(value, v.width(), formatId);
				}
				v.fail = false;
			}
		} catch (NumberFormatException e) {
			SimRegisterService.fail(rm, "Invalid value '" + value + "': " + e.getMessage());
			return;
		}
		fSession.dispatchEvent(new ExpressionChangedEvent((IExpressionDMContext) ctx));
		rm.done();
	}
}
