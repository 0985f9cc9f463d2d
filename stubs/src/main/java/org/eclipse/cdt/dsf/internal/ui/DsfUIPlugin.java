// Stand-in for CDT's DSF UI plug-in class: only its debug trace is used.
package org.eclipse.cdt.dsf.internal.ui;

public class DsfUIPlugin {
	public static void debug(String message) {
		System.out.println(message);
	}
}
