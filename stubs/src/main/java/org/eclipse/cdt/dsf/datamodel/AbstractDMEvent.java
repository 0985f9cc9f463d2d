// Stand-in for CDT's DSF base event: holds the context the event is about.
package org.eclipse.cdt.dsf.datamodel;

public abstract class AbstractDMEvent<V extends IDMContext> implements IDMEvent<V> {
	private final V fContext;

	public AbstractDMEvent(V context) {
		fContext = context;
	}

	@Override
	public V getDMContext() {
		return fContext;
	}
}
