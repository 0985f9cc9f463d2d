// Stand-in for the host debugger's UI plug-in: only its preference store (continuous refresh settings) is used.
package com.ti.ccstudio.debug.ui;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class CCSDebugUIPlugin {
	private static final CCSDebugUIPlugin INSTANCE = new CCSDebugUIPlugin();
	private IPreferenceStore store;

	public static CCSDebugUIPlugin getDefault() {
		return INSTANCE;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ti.ccstudio.debug.ui");
			store.setDefault("CONTINUE_REFRESH_INTERVAL", 1000);
			store.setDefault("CONTINUE_REFRESH_AUTO_DISABLE_ON_SEVERE_ERROR", true);
		}
		return store;
	}
}
