// Stand-in for CDT's register group VM node: the register groups below the input (or below a group), named from the register service.
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionChangedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRegisters.IRegisterGroupDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IElementPropertiesProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.properties.IPropertiesUpdate;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.AbstractExpressionVMNode;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;

/**
 * A stop or a changed expression only ORs CONTENT into the parent delta, so everything below the
 * parent is refreshed; no delta is built for the groups themselves.
 */
public abstract class RegisterGroupVMNode extends AbstractExpressionVMNode implements IElementPropertiesProvider {
	public RegisterGroupVMNode(AbstractDMVMProvider provider, DsfSession session, SyncRegisterDataAccess access) {
		// This stub ignores the access argument, unlike CDT's node, which keeps it for synchronous
		// reads.
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(IChildrenUpdate update) {
		IRegisters regs = service(update, IRegisters.class);
		if (regs != null) {
			regs.getRegisterGroups(createCompositeDMVMContext(update), childrenMonitor(update));
		}
	}

	// Name from the group data.
	@Override
	public void update(IPropertiesUpdate[] updates) {
		for (IPropertiesUpdate update : updates) {
			getSession().getExecutor().execute(() -> RegisterVMNode.fillName(this, update, IRegisterGroupDMContext.class,
					(regs, g, rm) -> regs.getRegisterGroupData(g, rm), IRegisters.IRegisterGroupDMData::getName));
		}
	}

	// A stop or a changed value: everything below the parent may have changed.
	@Override
	public int getDeltaFlags(Object event) {
		return event instanceof ISuspendedDMEvent || event instanceof IExpressionChangedDMEvent ? IModelDelta.CONTENT : 0;
	}

	@Override
	public void buildDelta(Object event, VMDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		parentDelta.setFlags(parentDelta.getFlags() | getDeltaFlags(event));
		rm.done();
	}
}
