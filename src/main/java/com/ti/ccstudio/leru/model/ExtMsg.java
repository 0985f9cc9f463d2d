/*
 * Holds the package's translated strings. When the class is first loaded, NLS fills each public
 * static String field from the bundle named BUNDLE_NAME, matching field names to keys.
 */
package com.ti.ccstudio.leru.model;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the package, read from ExtMsg.properties.
 */
public class ExtMsg extends NLS {
	private static final String BUNDLE_NAME = "com.ti.ccstudio.leru.model.ExtMsg"; //$NON-NLS-1$

	public static String AddGlobalVariable_AddJob;
	public static String AddGlobalVariable_ErrorMessage;
	public static String AddGlobalVariable_ErrorTitle;
	public static String AddGlobalVariable_Title;
	public static String ContinuousRefreshItem_Label;
	public static String RefreshItem_Label;

	static {
		NLS.initializeMessages(BUNDLE_NAME, ExtMsg.class);
	}

	/**
	 * Never instantiated, because only the static fields are read.
	 */
	private ExtMsg() {
	}
}
