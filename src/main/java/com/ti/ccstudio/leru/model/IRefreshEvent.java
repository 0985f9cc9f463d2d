package com.ti.ccstudio.leru.model;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * A refresh that tracks the viewer update it starts, from the refresh call to the end of that
 * update.
 */
interface IRefreshEvent {

	IDMContext getDMContext();

	/** True until the update started by the refresh has ended or can no longer happen. */
	boolean needTrackUpdate();

	void markRefreshCalled();

	void markUpdateBegin();

	void markUpdateEnd();

	void markUpdateImpossible();
}
