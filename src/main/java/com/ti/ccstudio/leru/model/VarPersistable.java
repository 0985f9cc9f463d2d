package com.ti.ccstudio.leru.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.IMemento;

/**
 * The per-element state of a view (its formats), keyed by the element's expression text and
 * saved with the view's state.
 */
class VarPersistable implements LervmBuddy.IPersistableState {

	private final Map<String, VarMeta> metas = new HashMap<String, VarMeta>();

	/**
	 * The meta of the element with the given key, created when asked for and missing. A null key
	 * has none.
	 */
	synchronized VarMeta getMeta(String key, boolean create) {
		if (key == null)
			return null;
		VarMeta meta = metas.get(key);
		if (meta == null && create) {
			meta = new VarMeta();
			metas.put(key, meta);
		}
		return meta;
	}

	@Override
	public String id() {
		return "VarPersistable"; //$NON-NLS-1$
	}

	@Override
	public synchronized void saveState(IMemento state) {
		for (Map.Entry<String, VarMeta> e : metas.entrySet()) {
			// A meta whose format was cleared holds nothing worth saving.
			if (e.getValue().getFormat() == null)
				continue;
			IMemento mem = state.createChild("Var"); //$NON-NLS-1$
			mem.putString("Key", e.getKey()); //$NON-NLS-1$
			mem.putString("Format", e.getValue().getFormat()); //$NON-NLS-1$
		}
	}

	@Override
	public synchronized void loadState(IMemento state) {
		for (IMemento mem : state.getChildren("Var")) { //$NON-NLS-1$
			VarMeta meta = getMeta(mem.getString("Key"), true); //$NON-NLS-1$
			if (meta != null)
				meta.setFormat(mem.getString("Format")); //$NON-NLS-1$
		}
	}
}
