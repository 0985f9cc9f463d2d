// Stand-in for CDT's DSF formatted-value helpers: the view's preferred number format.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat;

import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

public class FormattedValueVMUtil {
	// Presentation-context property holding the view's format id.
	public static final String PROP_FORMAT = "CurrentNumericStyle"; //$NON-NLS-1$

	public static String getPreferredFormat(IPresentationContext context) {
		Object format = context != null ? context.getProperty(PROP_FORMAT) : null;
		return format instanceof String ? (String) format : IFormattedValues.NATURAL_FORMAT;
	}
}
