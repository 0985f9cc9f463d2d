// Stand-in for the debug engine's symbol search result.
package com.ti.debug.engine;

public interface ISymbolSearchResult {
	enum Type {
		GLOBAL
	}

	ISymbolInfo getGlobal();
}
