// Stand-in for CDT's DSF context utilities: search a context and its ancestors for a type.
package org.eclipse.cdt.dsf.datamodel;

public class DMContexts {
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> type) {
		if (ctx == null || type == null) {
			return null;
		}
		if (type.isInstance(ctx)) {
			return type.cast(ctx);
		}
		for (IDMContext parent : ctx.getParents()) {
			V found = getAncestorOfType(parent, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
