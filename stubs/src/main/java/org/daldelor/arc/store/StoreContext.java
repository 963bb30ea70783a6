/*
 * Stand-in for the DICOM archive that hosts this plug-in: the CDI event fired for each object the
 * archive stored (or failed to store).
 */
package org.daldelor.arc.store;

import org.dcm4che3.data.Attributes;

public class StoreContext {

	private final StoreSession storeSession;
	private final Attributes attributes;
	private final Throwable exception;

	public StoreContext(StoreSession storeSession, Attributes attributes, Throwable exception) {
		this.storeSession = storeSession;
		this.attributes = attributes;
		this.exception = exception;
	}

	public StoreSession getStoreSession() {
		return storeSession;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public Throwable getException() {
		return exception;
	}
}
