// Stand-in for CDT's DSF view-model delta: a model delta tree the nodes build for an event.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDeltaVisitor;

public class VMDelta implements IModelDelta {
	private VMDelta fParent;
	private final Object fElement;
	private int fIndex;
	private int fFlags;
	private int fChildCount = -1;
	private final List<VMDelta> fNodes = new ArrayList<>();

	public VMDelta(Object element, int index, int flags) {
		fElement = element;
		fIndex = index;
		fFlags = flags;
	}

	public VMDelta(Object element, int flags) {
		this(element, -1, flags);
	}

	public VMDelta addNode(Object element, int index, int flags) {
		VMDelta d = new VMDelta(element, index, flags);
		d.fParent = this;
		fNodes.add(d);
		return d;
	}

	public VMDelta addNode(Object element, int flags) {
		return addNode(element, -1, flags);
	}

	public VMDelta getChildDelta(Object element) {
		for (VMDelta d : fNodes) {
			if (d.fElement.equals(element)) {
				return d;
			}
		}
		return null;
	}

	public void setFlags(int flags) {
		fFlags = flags;
	}

	public void setIndex(int index) {
		fIndex = index;
	}

	@Override
	public IModelDelta getParentDelta() {
		return fParent;
	}

	@Override
	public Object getElement() {
		return fElement;
	}

	@Override
	public int getFlags() {
		return fFlags;
	}

	@Override
	public VMDelta[] getChildDeltas() {
		return fNodes.toArray(new VMDelta[0]);
	}

	/**
	 * This stub always returns null, while CDT's VMDelta returns the replacement element it was
	 * built with.
	 */
	@Override
	public Object getReplacementElement() {
		return null;
	}

	@Override
	public int getIndex() {
		return fIndex;
	}

	// The platform expands (and selects below) an element only when its delta tells its child count.
	public void setChildCount(int count) {
		fChildCount = count;
	}

	@Override
	public int getChildCount() {
		return fChildCount;
	}

	@Override
	public void accept(IModelDeltaVisitor visitor) {
		accept(visitor, 0);
	}

	private void accept(IModelDeltaVisitor visitor, int depth) {
		if (visitor.visit(this, depth)) {
			for (VMDelta d : fNodes) {
				d.accept(visitor, depth + 1);
			}
		}
	}

	@Override
	public String toString() {
		return fElement + " flags=0x" + Integer.toHexString(fFlags) + " index=" + fIndex + (fNodes.isEmpty() ? "" : " " + fNodes); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
