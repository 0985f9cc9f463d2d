// Stand-in for the target device: registers and globals read from a text file (format in stubs/example.target), reread on change.
package com.ti.ccstudio.debug.sim;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;

import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.AppStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadStartedEvent;

public class SimTarget {
	// Base of the services' contexts: an element's expression text; equal when of the same kind with the same text and parents.
	abstract static class Ctx extends AbstractDMContext {
		final String fExpr;
		final SimTarget fTarget;

		Ctx(SimTarget target, String sessionId, IDMContext[] parents, String expr) {
			super(sessionId, parents);
			fTarget = target;
			fExpr = expr;
		}

		public String getExpression() {
			return fExpr;
		}

		public boolean was() {
			return fTarget.was(fExpr);
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) && ((Ctx) obj).fExpr.equals(fExpr);
		}

		@Override
		public int hashCode() {
			return super.hashCode() + fExpr.hashCode();
		}

		@Override
		public String toString() {
			return fExpr;
		}
	}

	static class Node {
		String name;
	}

	static class Group extends Node {
		final List<Group> groups = new ArrayList<>();
		final List<Reg> regs = new ArrayList<>();
	}

	static class Reg extends Node {
		long value;
		int width;
		boolean writable, fail;
		final List<Field> fields = new ArrayList<>();
	}

	static class Field extends Node {
		Reg reg;
		int pos, width;
		boolean writable;
		final Map<String, Long> mnemonics = new LinkedHashMap<>();

		long get() {
			return (reg.value >>> pos) & mask(width);
		}

		void set(long v) {
			reg.value = (reg.value & ~(mask(width) << pos)) | ((v & mask(width)) << pos);
		}
	}

	static class Var extends Node {
		String file, type;
		long value;
		double fvalue;
		boolean fail, struct;
		final List<Var> members = new ArrayList<>();

		boolean isFloat() {
			return type.equals("float") || type.equals("double");
		}

		int width() {
			switch (type.replaceFirst("^u", "")) {
			case "char": return 8;
			case "short": return 16;
			case "long": case "double": return 64;
			default: return 32;
			}
		}
	}

	final File file;
	private long fStamp;
	private List<Group> fGroups = new ArrayList<>();
	private List<Var> fGlobals = new ArrayList<>();
	// expression texts of the elements whose last read failed
	private final Set<String> fFailed = new HashSet<>();
	private ThreadDMContext thread;

	SimTarget(File file) throws IOException {
		this.file = file;
		fStamp = stamp();
		load();
	}

	/** Starts a debug session on the target in the file and returns its (only) thread. */
	public static ThreadDMContext launch(File targetFile) throws IOException {
		SimTarget target = new SimTarget(targetFile);
		DsfSession session = DsfSession.startSession(new DefaultDsfExecutor(), "com.ti.ccstudio.debug.sim");
		SimDspUser user = new SimDspUser(target);
		target.thread = new ThreadDMContext(session.getId(), 1, user);
		session.registerService(new SimRegisterService(target));
		session.registerService(new SimExpressionService(session, target));
		session.registerService((IRunControl) ctx -> false);
		session.registerService(new ApplicationService(target));
		session.dispatchEvent(new AppStartedEvent());
		session.dispatchEvent(new ThreadStartedEvent(target.thread));
		user.startPolling();
		return target.thread;
	}

	long stamp() {
		return file.lastModified() * 31 + file.length();
	}

	/** Reads the file again if it changed since the last read; a broken file keeps the old state. */
	synchronized void reloadIfChanged() {
		long s = stamp();
		if (s == fStamp) {
			return;
		}
		fStamp = s;
		try {
			load();
		} catch (IOException | RuntimeException e) {
			System.err.println("Target file not reloaded: " + e.getMessage());
		}
	}

	public ThreadDMContext getThread() {
		return thread;
	}

	synchronized boolean was(String expr) {
		return fFailed.contains(expr);
	}

	synchronized void setFailed(String expr, boolean failed) {
		if (failed) {
			fFailed.add(expr);
		} else {
			fFailed.remove(expr);
		}
	}

	synchronized List<Group> groups() {
		return fGroups;
	}

	// ---- file format -----------------------------------------------------------------------------------------------

	private void load() throws IOException {
		List<Group> groups = new ArrayList<>();
		List<Var> globals = new ArrayList<>();
		Deque<Object[]> stack = new ArrayDeque<>(); // {indent, node}
		int no = 0;
		for (String raw : Files.readAllLines(file.toPath())) {
			no++;
			String line = raw.replaceFirst("#.*", "");
			if (line.isBlank()) {
				continue;
			}
			int indent = 0;
			while (Character.isWhitespace(line.charAt(indent))) {
				indent++;
			}
			while (!stack.isEmpty() && (Integer) stack.peek()[0] >= indent) {
				stack.pop();
			}
			Object parent = stack.isEmpty() ? null : stack.peek()[1];
			String[] t = line.trim().split("\\s+");
			try {
				stack.push(new Object[] { indent, parseLine(t, parent, groups, globals) });
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + no + ": " + e.getMessage(), e);
			}
		}
		fGroups = groups;
		fGlobals = globals;
	}

	private static Object parseLine(String[] t, Object parent, List<Group> groups, List<Var> globals) {
		String kind = t[0];
		if (kind.equals("group") && t.length == 2 && (parent == null || parent instanceof Group)) {
			Group g = new Group();
			g.name = t[1];
			(parent == null ? groups : ((Group) parent).groups).add(g);
			return g;
		}
		if (kind.equals("register") && t.length >= 4 && parent instanceof Group) {
			Reg r = new Reg();
			r.name = t[1];
			r.fail = t[2].equals("?");
			r.value = r.fail ? 0 : parseNumber(t[2]);
			r.width = Integer.parseInt(t[3]);
			r.writable = t.length < 5 || !isReadOnly(t[4]);
			((Group) parent).regs.add(r);
			return r;
		}
		if (kind.equals("field") && t.length >= 4 && parent instanceof Reg) {
			Field f = new Field();
			f.name = t[1];
			f.reg = (Reg) parent;
			f.pos = Integer.parseInt(t[2]);
			f.width = Integer.parseInt(t[3]);
			f.writable = t.length < 5 || !isReadOnly(t[4]);
			for (int i = 5; i < t.length; i++) {
				String[] mn = t[i].split("=");
				f.mnemonics.put(mn[0], parseNumber(mn[1]));
			}
			f.reg.fields.add(f);
			return f;
		}
		boolean global = kind.equals("global") && t.length >= 4 && parent == null;
		if (global || kind.equals("member") && t.length >= 3 && parent instanceof Var && ((Var) parent).struct) {
			Var v = new Var();
			v.name = t[1];
			int i = 2;
			if (global) {
				v.file = t[i++];
			} else {
				v.file = ((Var) parent).file;
			}
			v.type = t[i++];
			v.struct = v.type.equals("struct");
			if (v.struct) {
				v.type = i < t.length ? "struct " + t[i] : "struct";
			} else if (i < t.length) {
				v.fail = t[i].equals("?");
				if (v.isFloat() && !v.fail) {
					v.fvalue = Double.parseDouble(t[i]);
				} else if (!v.fail) {
					v.value = parseNumber(t[i]) & mask(v.width());
				}
			}
			(global ? globals : ((Var) parent).members).add(v);
			return v;
		}
		throw new IllegalArgumentException("cannot read line: " + String.join(" ", t));
	}

	private static boolean isReadOnly(String flag) {
		return flag.equals("ro") || flag.equals("readonly");
	}

	private static long parseNumber(String s) {
		if (s.startsWith("0x") || s.startsWith("0X")) {
			return Long.parseUnsignedLong(s.substring(2), 16);
		}
		if (s.startsWith("0b")) {
			return Long.parseUnsignedLong(s.substring(2), 2);
		}
		return Long.parseLong(s);
	}

	// ---- lookups by expression text ---------------------------------------------------------------------------------

	private static final Pattern REG_TOKEN = Pattern.compile("(GRP|REG|BFLD)\\( (\\S+?) \\)(?:\\.(?=.)|$)");

	/** Splits "GRP( a ).GRP( b ).REG( r ).BFLD( f )" into {kind, name} pairs; null when the text is not of that form. */
	static List<String[]> parseRegExpression(String expr) {
		List<String[]> tokens = new ArrayList<>();
		Matcher m = REG_TOKEN.matcher(expr.trim());
		int pos = 0;
		while (pos < m.regionEnd()) {
			m.region(pos, m.regionEnd());
			if (!m.lookingAt()) {
				return null;
			}
			String kind = m.group(1);
			String prev = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1)[0];
			boolean ok = kind.equals("GRP") ? prev == null || prev.equals("GRP")
					: kind.equals("REG") ? "GRP".equals(prev) : "REG".equals(prev);
			if (!ok) {
				return null;
			}
			tokens.add(new String[] { kind, m.group(2) });
			pos = m.end();
		}
		return tokens.isEmpty() ? null : tokens;
	}

	/** The group, register or bit field the text names, or null. */
	synchronized Object findRegElement(String expr) {
		List<String[]> tokens = parseRegExpression(expr);
		if (tokens == null) {
			return null;
		}
		List<Group> groups = fGroups;
		Group g = null;
		Reg r = null;
		Node found = null;
		for (String[] tok : tokens) {
			// the token order (GRP+ REG BFLD) is checked by the parser, so g and r are set when needed
			if (tok[0].equals("GRP")) {
				found = g = byName(groups, tok[1]);
				groups = g != null ? g.groups : groups;
			} else if (tok[0].equals("REG")) {
				found = r = byName(g.regs, tok[1]);
			} else {
				found = byName(r.fields, tok[1]);
			}
			if (found == null) {
				return null;
			}
		}
		return found;
	}

	static <T extends Node> T byName(List<T> list, String name) {
		for (T n : list) {
			if (n.name.equals(name)) {
				return n;
			}
		}
		return null;
	}

	static String joinTokens(List<String[]> tokens) {
		StringBuilder b = new StringBuilder();
		for (String[] t : tokens) {
			b.append(b.length() > 0 ? "." : "").append(t[0]).append("( ").append(t[1]).append(" )");
		}
		return b.toString();
	}

	private static final Pattern FILE_SCOPE = Pattern.compile("'([^']+)'::(.+)");

	/** The variable "name", "'file.c'::name" or a member "a.b.c" of one, or null. */
	synchronized Var findVar(String expr) {
		String file = null;
		Matcher m = FILE_SCOPE.matcher(expr.trim());
		if (m.matches()) {
			file = m.group(1);
			expr = m.group(2);
		}
		Var found = null;
		List<Var> scope = fGlobals;
		for (String name : expr.split("\\.", -1)) {
			found = null;
			for (Var v : scope) {
				if (v.name.equals(name.trim()) && (file == null || file.equals(v.file)) && found == null) {
					found = v;
				}
			}
			if (found == null) {
				return null;
			}
			scope = found.members;
			file = null;
		}
		return found;
	}

	/** {name, file} of the globals whose name matches: '*' and '?' wildcards, else a substring; case ignored; empty = all. */
	public synchronized List<String[]> findGlobals(String pattern) {
		String p = pattern == null ? "" : pattern.trim().toLowerCase(Locale.ROOT);
		String regex = p.contains("*") || p.contains("?")
				? Pattern.quote(p).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q")
				: ".*" + Pattern.quote(p) + ".*";
		List<String[]> result = new ArrayList<>();
		for (Var v : fGlobals) {
			if (v.name.toLowerCase(Locale.ROOT).matches(regex)) {
				result.add(new String[] { v.name, v.file });
			}
		}
		return result;
	}

	// ---- number formats --------------------------------------------------------------------------------------------

	static long mask(int width) {
		return width >= 64 ? -1L : (1L << width) - 1;
	}

	static String format(long v, int width, boolean signed, String formatId) {
		v &= mask(width);
		if (IFormattedValues.HEX_FORMAT.equals(formatId)) {
			return "0x" + pad(Long.toHexString(v), (width + 3) / 4);
		}
		if (IFormattedValues.OCTAL_FORMAT.equals(formatId)) {
			return "0" + Long.toOctalString(v);
		}
		if (IFormattedValues.BINARY_FORMAT.equals(formatId)) {
			return pad(Long.toBinaryString(v), width);
		}
		if (signed && width < 64 && (v >>> (width - 1)) != 0) {
			return Long.toString(v - (1L << width));
		}
		return Long.toUnsignedString(v);
	}

	private static String pad(String s, int n) {
		return "0".repeat(Math.max(0, n - s.length())) + s;
	}

	/** Parses a value typed in the given format (prefixes 0x / 0b are also taken in the decimal formats). */
	static long parse(String text, int width, String formatId) {
		String s = text.trim().replace("_", "");
		long v;
		if (IFormattedValues.HEX_FORMAT.equals(formatId)) {
			v = Long.parseUnsignedLong(s.replaceFirst("^0[xX]", ""), 16);
		} else if (IFormattedValues.OCTAL_FORMAT.equals(formatId)) {
			v = Long.parseUnsignedLong(s, 8);
		} else if (IFormattedValues.BINARY_FORMAT.equals(formatId)) {
			v = Long.parseUnsignedLong(s.replaceFirst("^0[bB]", ""), 2);
		} else {
			v = parseNumber(s);
		}
		if (width < 64 && (v < -(1L << (width - 1)) || (v > 0 && (v & ~mask(width)) != 0))) {
			throw new NumberFormatException("Value " + text + " does not fit in " + width + " bits");
		}
		return v & mask(width);
	}
}
