// Stand-in for CDT's DSF data request monitor: a request monitor carrying a result.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {
	private volatile V fData;

	public DataRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}

	public void setData(V data) {
		fData = data;
	}

	public V getData() {
		return fData;
	}
}
