/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a local and a remote
 * connection that can reach each other.
 */
package org.dcm4che3.net;

public class CompatibleConnection {

	private final Connection local;
	private final Connection remote;

	public CompatibleConnection(Connection local, Connection remote) {
		this.local = local;
		this.remote = remote;
	}

	public Connection getLocalConnection() {
		return local;
	}

	public Connection getRemoteConnection() {
		return remote;
	}
}
