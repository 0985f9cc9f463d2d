// Stand-in for CDT's debug-core preference keys (integer format preferences in node "org.eclipse.cdt.debug.core").
package org.eclipse.cdt.debug.core;

public interface ICDebugConstants {
	String PREF_DEFAULT_EXPRESSION_FORMAT = "defaultExpressionFormat";
	String PREF_DEFAULT_REGISTER_FORMAT = "defaultRegisterFormat";
}
