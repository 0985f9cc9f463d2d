// Stand-in for CDT's DSF element properties provider: nodes that fill IPropertiesUpdates; the labels are made from them.
package org.eclipse.cdt.dsf.ui.viewmodel.properties;

public interface IElementPropertiesProvider {
	// Name column.
	String PROP_NAME = "name"; //$NON-NLS-1$
	// Type column.
	String PROP_TYPE = "type"; //$NON-NLS-1$
	// Value column: the value formatted in the element's active format.
	String PROP_VALUE = "formatted_value"; //$NON-NLS-1$

	void update(IPropertiesUpdate[] updates);
}
