// Stand-in for CDT's pin-and-clone helper: a cloned view's secondary id is "<name>#<n>"; the name is its readable part.
package org.eclipse.cdt.debug.internal.ui.pinclone;

public class PinCloneUtils {
	public static String decodeClonedPartSecondaryId(String secondaryId) {
		int i = secondaryId.indexOf('#');
		return i >= 0 ? secondaryId.substring(0, i) : secondaryId;
	}
}
