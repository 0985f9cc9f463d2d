// Stand-in for CDT's debug preference page: only the default expression and register number formats.
package org.eclipse.cdt.debug.internal.ui.preferences;

import org.eclipse.cdt.debug.core.ICDebugConstants;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class NumberFormatPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	// Values are the CDI format ids the views translate: 0 natural, 1 decimal, 2 binary, 3 octal, 4 hex.
	private static final String[][] FORMATS = { { "Natural", "0" }, { "Decimal", "1" },
			{ "Hexadecimal", "4" }, { "Octal", "3" }, { "Binary", "2" } };

	public NumberFormatPreferencePage() {
		super(GRID);
		ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.cdt.debug.core");
		store.setDefault(ICDebugConstants.PREF_DEFAULT_EXPRESSION_FORMAT, "0");
		store.setDefault(ICDebugConstants.PREF_DEFAULT_REGISTER_FORMAT, "0");
		setPreferenceStore(store);
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		addField(new ComboFieldEditor(ICDebugConstants.PREF_DEFAULT_EXPRESSION_FORMAT,
				"Default expression format:", FORMATS, getFieldEditorParent()));
		addField(new ComboFieldEditor(ICDebugConstants.PREF_DEFAULT_REGISTER_FORMAT,
				"Default register format:", FORMATS, getFieldEditorParent()));
	}

	@Override
	public boolean performOk() {
		boolean ok = super.performOk();
		try {
			((ScopedPreferenceStore) getPreferenceStore()).save();
		} catch (java.io.IOException e) {
			// kept in memory for this session
		}
		return ok;
	}
}
