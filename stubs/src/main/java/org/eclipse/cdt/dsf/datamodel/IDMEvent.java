// Stand-in for CDT's DSF event interface: a service event about a context.
package org.eclipse.cdt.dsf.datamodel;

public interface IDMEvent<V extends IDMContext> {
	V getDMContext();
}
