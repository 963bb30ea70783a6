/*
 * Stand-in for the DICOM archive that hosts this plug-in: the CDI event the archive fires for an
 * association it accepted or rejected, or that it opened (established) or failed to open.
 */
package org.daldelor.arc;

import org.dcm4che3.net.Association;

public class AssociationEvent {

	public enum Type {
		ESTABLISHED, FAILED, REJECTED, ACCEPTED
	}

	private final Type type;
	private final Association association;
	private final Throwable exception;

	public AssociationEvent(Type type, Association association, Throwable exception) {
		this.type = type;
		this.association = association;
		this.exception = exception;
	}

	public Type getType() {
		return type;
	}

	public Association getAssociation() {
		return association;
	}

	public Throwable getException() {
		return exception;
	}
}
