// Stand-in for the host debugger's register-context extension: expression text, parent, watch text and last-read state.
package com.ti.ccstudio.lerm.base;

public interface IRegContextExt {
	// "GRP( g )", "GRP( g ).REG( r )" or "GRP( g ).REG( r ).BFLD( f )"; nested groups "GRP( outer ).GRP( inner )"
	String getExpression();

	// The enclosing group or register, null for a top-level group.
	IRegContextExt getParentRegisterDMContext();

	String createWatchExpression();

	// True when the last read of this element failed.
	boolean was();
}
