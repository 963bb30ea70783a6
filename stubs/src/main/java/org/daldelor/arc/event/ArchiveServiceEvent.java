/*
 * Stand-in for the DICOM archive that hosts this plug-in: the CDI event fired when the archive
 * service started, stopped or reloaded its configuration.
 */
package org.daldelor.arc.event;

public class ArchiveServiceEvent {

	public enum Type {
		STARTED, STOPPED, RELOADED
	}

	private final Type type;

	public ArchiveServiceEvent(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
