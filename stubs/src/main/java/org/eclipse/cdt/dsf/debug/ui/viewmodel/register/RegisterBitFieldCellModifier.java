// Stand-in for CDT's bit-field cell modifier: edits a bit field as text or as a pick among its mnemonics.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.ui.viewmodel.update.AbstractCachingVMProvider;

public class RegisterBitFieldCellModifier extends RegisterCellModifier {
	public enum BitFieldEditorStyle {
		BITFIELDTEXT, BITFIELDCOMBO
	}

	private final BitFieldEditorStyle fStyle;

	public RegisterBitFieldCellModifier(AbstractCachingVMProvider provider, BitFieldEditorStyle style, SyncRegisterDataAccess access) {
		super(provider, access);
		fStyle = style;
	}

	@Override
	public boolean canModify(Object element, String property) {
		IRegisters.IBitFieldDMData data = isValueColumn(property) ? getSyncAccess().readBitField(element) : null;
		return data != null && data.isWriteable();
	}

	// The combo shows the index of the mnemonic matching the current value (short name or the value in the long name).
	@Override
	public Object getValue(Object element, String property) {
		if (fStyle == BitFieldEditorStyle.BITFIELDTEXT) {
			return super.getValue(element, property);
		}
		IRegisters.IBitFieldDMData data = getSyncAccess().readBitField(element);
		String value = getSyncAccess().getFormattedValue(element, IFormattedValues.NATURAL_FORMAT);
		IRegisters.IMnemonic[] mnemonics = data != null ? data.getMnemonics() : new IRegisters.IMnemonic[0];
		for (int i = 0; value != null && i < mnemonics.length; i++) {
			if (value.equals(mnemonics[i].getShortName()) || mnemonics[i].getLongName().contains("(" + value + ")")) { //$NON-NLS-1$ //$NON-NLS-2$
				return i;
			}
		}
		return 0;
	}

	// A combo pick writes the mnemonic's short name.
	@Override
	public void modify(Object element, String property, Object value) {
		if (value instanceof Integer) {
			IRegisters.IBitFieldDMData data = getSyncAccess().readBitField(element);
			int i = (Integer) value;
			if (data == null || i < 0 || i >= data.getMnemonics().length) {
				return;
			}
			value = data.getMnemonics()[i].getShortName();
		}
		super.modify(element, property, value);
	}
}
