// Stand-in for the debug engine's refresh transaction (the engine raises no new refresh while one is open).
package com.ti.debug.engine;

public interface IRefreshTransaction {
	void end();
}
