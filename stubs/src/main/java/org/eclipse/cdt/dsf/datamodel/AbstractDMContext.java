// Stand-in for CDT's DSF base context: session id plus parents; equal when class, session and parents are equal.
package org.eclipse.cdt.dsf.datamodel;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;

public abstract class AbstractDMContext implements IDMContext {
	private final String fSessionId;
	private final IDMContext[] fParents;

	public AbstractDMContext(String sessionId, IDMContext[] parents) {
		fSessionId = sessionId;
		fParents = parents != null ? parents : new IDMContext[0];
	}

	@Override
	public String getSessionId() {
		return fSessionId;
	}

	@Override
	public IDMContext[] getParents() {
		return fParents;
	}

	// Adapters registered with the platform's adapter manager (e.g. by the view-model layer).
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		AbstractDMContext o = (AbstractDMContext) obj;
		return fSessionId.equals(o.fSessionId) && Arrays.equals(fParents, o.fParents);
	}

	@Override
	public int hashCode() {
		return fSessionId.hashCode() * 31 + Arrays.hashCode(fParents);
	}
}
