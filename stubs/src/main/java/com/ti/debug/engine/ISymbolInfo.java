// Stand-in for the debug engine's symbol information.
package com.ti.debug.engine;

public interface ISymbolInfo {
	String getName();

	String getFileName();
}
