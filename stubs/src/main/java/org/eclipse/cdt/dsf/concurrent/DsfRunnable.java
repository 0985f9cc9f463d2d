// Stand-in for CDT's DSF runnable: a Runnable meant for a session executor.
package org.eclipse.cdt.dsf.concurrent;

public abstract class DsfRunnable implements Runnable {
}
