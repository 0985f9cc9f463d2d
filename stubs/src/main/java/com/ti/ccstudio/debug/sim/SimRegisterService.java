// Stand-in for the host debugger's register service (plain and paged): the simulated target's groups, registers and bit fields.
package com.ti.ccstudio.debug.sim;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.lerm.base.IExtRegService;
import com.ti.ccstudio.lerm.base.IRegContextExt;

public class SimRegisterService implements IRegisters, IExtRegService {
	/** Base of the three contexts; their text is "GRP( g ).REG( r ).BFLD( f )" (groups may nest). */
	abstract static class RegCtx extends SimTarget.Ctx implements IRegContextExt {
		RegCtx(SimTarget target, IDMContext parent, String expr) {
			super(target, parent.getSessionId(), new IDMContext[] { parent }, expr);
		}

		@Override
		public IRegContextExt getParentRegisterDMContext() {
			return getParents()[0] instanceof IRegContextExt ? (IRegContextExt) getParents()[0] : null;
		}

		@Override
		public String createWatchExpression() {
			return fExpr;
		}
	}

	static class GroupCtx extends RegCtx implements IRegisterGroupDMContext {
		GroupCtx(SimTarget target, IDMContext parent, String expr) {
			super(target, parent, expr);
		}
	}

	static class RegisterCtx extends RegCtx implements IRegisterDMContext {
		RegisterCtx(SimTarget target, IDMContext parent, String expr) {
			super(target, parent, expr);
		}
	}

	static class FieldCtx extends RegCtx implements IBitFieldDMContext {
		FieldCtx(SimTarget target, IDMContext parent, String expr) {
			super(target, parent, expr);
		}
	}

	record RegisterData(String getName, boolean isWriteable) implements IRegisterDMData {
	}

	record BitFieldData(String getName, boolean isWriteable, IMnemonic[] getMnemonics) implements IBitFieldDMData {
	}

	// The long name shows the value, since the mnemonic carries no other way to get it.
	record Mnemonic(String getShortName, String getLongName) implements IMnemonic {
	}

	private final SimTarget fTarget;

	SimRegisterService(SimTarget target) {
		fTarget = target;
	}

	static IStatus error(String message) {
		return new Status(IStatus.ERROR, "com.ti.ccstudio.leru.stubs", message);
	}

	static void fail(RequestMonitor rm, String message) {
		rm.setStatus(error(message));
		rm.done();
	}

	/** The innermost context of the type among ctx and its ancestors (the longest text is the deepest). */
	static <V extends RegCtx> V innermost(IDMContext ctx, Class<V> type) {
		V best = type.isInstance(ctx) ? type.cast(ctx) : null;
		for (IDMContext p : ctx == null ? new IDMContext[0] : ctx.getParents()) {
			V v = innermost(p, type);
			best = v != null && (best == null || v.fExpr.length() > best.fExpr.length()) ? v : best;
		}
		return best;
	}

	private IDMContext thread(IDMContext ctx) {
		ThreadDMContext t = DMContexts.getAncestorOfType(ctx, ThreadDMContext.class);
		return t != null ? t : fTarget.getThread();
	}

	/** Builds the context chain (groups, register, field) for a text already known to name an element. */
	private RegCtx createContext(IDMContext parent, String expr) {
		List<String[]> tokens = SimTarget.parseRegExpression(expr);
		IDMContext ctx = thread(parent);
		for (int i = 1; i <= tokens.size(); i++) {
			String text = SimTarget.joinTokens(tokens.subList(0, i));
			String kind = tokens.get(i - 1)[0];
			ctx = kind.equals("GRP") ? new GroupCtx(fTarget, ctx, text)
					: kind.equals("REG") ? new RegisterCtx(fTarget, ctx, text) : new FieldCtx(fTarget, ctx, text);
		}
		return (RegCtx) ctx;
	}

	@Override
	public void getRegisterGroups(IDMContext parent, DataRequestMonitor<IRegisterGroupDMContext[]> rm) {
		GroupCtx g = innermost(parent, GroupCtx.class);
		Object group = g != null ? fTarget.findRegElement(g.fExpr) : null;
		if (g != null && group == null) {
			fail(rm, "No register group " + g.fExpr);
			return;
		}
		List<IRegisterGroupDMContext> result = new ArrayList<>();
		for (SimTarget.Group sub : g != null ? ((SimTarget.Group) group).groups : fTarget.groups()) {
			String text = (g != null ? g.fExpr + "." : "") + "GRP( " + sub.name + " )";
			result.add(new GroupCtx(fTarget, g != null ? g : thread(parent), text));
		}
		rm.setData(result.toArray(new IRegisterGroupDMContext[0]));
		rm.done();
	}

	@Override
	public void getRegisters(IDMContext parent, DataRequestMonitor<IRegisterDMContext[]> rm) {
		getRegisters(parent, 0, -1, rm);
	}

	@Override
	public void getBitFields(IDMContext parent, DataRequestMonitor<IBitFieldDMContext[]> rm) {
		getBitFields(parent, 0, -1, rm);
	}

	@Override
	public void getRegisterGroupData(IRegisterGroupDMContext ctx, DataRequestMonitor<IRegisterGroupDMData> rm) {
		Object g = fTarget.findRegElement(((RegCtx) ctx).fExpr);
		if (!(g instanceof SimTarget.Group)) {
			fail(rm, "No register group " + ctx);
			return;
		}
		String name = ((SimTarget.Group) g).name;
		rm.setData(() -> name);
		rm.done();
	}

	@Override
	public void getRegisterData(IRegisterDMContext ctx, DataRequestMonitor<IRegisterDMData> rm) {
		Object r = fTarget.findRegElement(((RegCtx) ctx).fExpr);
		if (!(r instanceof SimTarget.Reg)) {
			fail(rm, "No register " + ctx);
			return;
		}
		rm.setData(new RegisterData(((SimTarget.Reg) r).name, ((SimTarget.Reg) r).writable));
		rm.done();
	}

	@Override
	public void getBitFieldData(IBitFieldDMContext ctx, DataRequestMonitor<IBitFieldDMData> rm) {
		Object o = fTarget.findRegElement(((RegCtx) ctx).fExpr);
		if (!(o instanceof SimTarget.Field)) {
			fail(rm, "No bit field " + ctx);
			return;
		}
		SimTarget.Field f = (SimTarget.Field) o;
		List<IMnemonic> mnemonics = new ArrayList<>();
		f.mnemonics.forEach((name, value) -> mnemonics.add(new Mnemonic(name, name + " (" + value + ")")));
		rm.setData(new BitFieldData(f.name, f.writable, mnemonics.toArray(new IMnemonic[0])));
		rm.done();
	}

	private <V> void find(IDMContext parent, String expr, Class<?> kind, Class<V> type, DataRequestMonitor<V> rm) {
		Object element = expr != null ? fTarget.findRegElement(expr) : null;
		if (!kind.isInstance(element)) {
			fail(rm, "Not found: " + expr);
			return;
		}
		rm.setData(type.cast(createContext(parent, expr.trim())));
		rm.done();
	}

	@Override
	public void findRegisterGroup(IDMContext parent, String expr, DataRequestMonitor<IRegisterGroupDMContext> rm) {
		find(parent, expr, SimTarget.Group.class, IRegisterGroupDMContext.class, rm);
	}

	@Override
	public void findRegister(IDMContext parent, String expr, DataRequestMonitor<IRegisterDMContext> rm) {
		find(parent, expr, SimTarget.Reg.class, IRegisterDMContext.class, rm);
	}

	@Override
	public void findBitField(IDMContext parent, String expr, DataRequestMonitor<IBitFieldDMContext> rm) {
		find(parent, expr, SimTarget.Field.class, IBitFieldDMContext.class, rm);
	}

	@Override
	public void getFormattedValue(IFormattedDataDMContext ctx, String formatId, DataRequestMonitor<String> rm) {
		Object o = ctx instanceof RegCtx ? fTarget.findRegElement(((RegCtx) ctx).fExpr) : null;
		if (o == null) {
			fail(rm, "No register element " + ctx);
			return;
		}
		String text = "";
		synchronized (fTarget) {
			SimTarget.Reg reg = o instanceof SimTarget.Field ? ((SimTarget.Field) o).reg : o instanceof SimTarget.Reg ? (SimTarget.Reg) o : null;
			boolean failed = reg != null && reg.fail;
			fTarget.setFailed(((RegCtx) ctx).fExpr, failed);
			if (failed) {
				fail(rm, "Cannot read register " + reg.name);
				return;
			}
			if (o instanceof SimTarget.Field) {
				SimTarget.Field f = (SimTarget.Field) o;
				text = SimTarget.format(f.get(), f.width, false, formatId);
			} else if (reg != null) {
				text = SimTarget.format(reg.value, reg.width, false, formatId);
			}
		}
		rm.setData(text);
		rm.done();
	}

	@Override
	public void writeValue(IFormattedDataDMContext ctx, String value, String formatId, RequestMonitor rm) {
		Object o = ctx instanceof RegCtx ? fTarget.findRegElement(((RegCtx) ctx).fExpr) : null;
		try {
			synchronized (fTarget) {
				if (o instanceof SimTarget.Reg && ((SimTarget.Reg) o).writable) {
					SimTarget.Reg r = (SimTarget.Reg) o;
					r.value = SimTarget.parse(value, r.width, formatId);
					r.fail = false;
				} else if (o instanceof SimTarget.Field && ((SimTarget.Field) o).writable) {
					SimTarget.Field f = (SimTarget.Field) o;
					// a mnemonic's short or long name stands for its value
					Long v = null;
					for (var mn : f.mnemonics.entrySet()) {
						if (value.trim().equals(mn.getKey()) || value.trim().equals(mn.getKey() + " (" + mn.getValue() + ")")) {
							v = mn.getValue();
						}
					}
					f.set(v != null ? v : SimTarget.parse(value, f.width, formatId));
				} else {
					fail(rm, o == null ? "No register element " + ctx : ctx + " is read-only");
					return;
				}
			}
		} catch (NumberFormatException e) {
			fail(rm, "Invalid value '" + value + "': " + e.getMessage());
			return;
		}
		// Announced as a change of the element's expression, so that watches of it follow.
		DsfSession.getSession(ctx.getSessionId()).dispatchEvent(new SimExpressionService.ExpressionChangedEvent(
				new SimExpressionService.ExprCtx(fTarget, ctx.getSessionId(), ctx, ((RegCtx) ctx).fExpr)));
		rm.done();
	}

	@Override
	public void getRegistersCount(IDMContext ctx, DataRequestMonitor<Integer> rm) {
		List<SimTarget.Reg> regs = registersOf(ctx);
		rm.setData(regs.size());
		rm.done();
	}

	private List<SimTarget.Reg> registersOf(IDMContext ctx) {
		GroupCtx g = innermost(ctx, GroupCtx.class);
		Object group = g != null ? fTarget.findRegElement(g.fExpr) : null;
		return group instanceof SimTarget.Group ? ((SimTarget.Group) group).regs : List.of();
	}

	private List<SimTarget.Field> fieldsOf(IDMContext ctx) {
		RegisterCtx r = innermost(ctx, RegisterCtx.class);
		Object reg = r != null ? fTarget.findRegElement(r.fExpr) : null;
		return reg instanceof SimTarget.Reg ? ((SimTarget.Reg) reg).fields : List.of();
	}

	@Override
	public void getRegisters(IDMContext ctx, int offset, int length, DataRequestMonitor<IRegisterDMContext[]> rm) {
		GroupCtx g = innermost(ctx, GroupCtx.class);
		List<SimTarget.Reg> regs = registersOf(ctx);
		List<IRegisterDMContext> result = new ArrayList<>();
		for (int i = offset; i < regs.size() && (length < 0 || i < offset + length); i++) {
			result.add(new RegisterCtx(fTarget, g, g.fExpr + ".REG( " + regs.get(i).name + " )"));
		}
		rm.setData(result.toArray(new IRegisterDMContext[0]));
		rm.done();
	}

	@Override
	public void getBitFieldsCount(IDMContext ctx, DataRequestMonitor<Integer> rm) {
		rm.setData(fieldsOf(ctx).size());
		rm.done();
	}

	@Override
	public void getBitFields(IDMContext ctx, int offset, int length, DataRequestMonitor<IBitFieldDMContext[]> rm) {
		RegisterCtx r = innermost(ctx, RegisterCtx.class);
		List<SimTarget.Field> fields = fieldsOf(ctx);
		List<IBitFieldDMContext> result = new ArrayList<>();
		for (int i = offset; i < fields.size() && (length < 0 || i < offset + length); i++) {
			result.add(new FieldCtx(fTarget, r, r.fExpr + ".BFLD( " + fields.get(i).name + " )"));
		}
		rm.setData(result.toArray(new IBitFieldDMContext[0]));
		rm.done();
	}

	/**
	 * A flush here does not clear a value cache, because the stub keeps none. It only rereads the
	 * target file, and only when the stamp built from the file's modification time and length has
	 * changed. While the file stays the same, a flush has no effect.
	 */
	@Override
	public void flushCache(IDMContext ctx) {
		fTarget.reloadIfChanged();
	}
}
