/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a network
 * connection of an application entity (host, port, TLS or not). The stand-in's associations stay
 * in the JVM, so no socket is ever opened on it.
 */
package org.dcm4che3.net;

public class Connection {

	private final String hostname;
	private final int port;
	private boolean tls;

	public Connection(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public boolean isTls() {
		return tls;
	}

	public void setTls(boolean tls) {
		this.tls = tls;
	}

	public StringBuilder promptTo(StringBuilder sb, String indent) {
		return sb.append(indent).append("Connection[").append(hostname).append(':').append(port).append(tls ? ", tls]" : "]");
	}
}
