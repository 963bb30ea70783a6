/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: an application entity
 * of a device: AE title, connections, AE extensions, flags, the SOP classes it accepts (all unless
 * set) and the instance store its device's built-in services answer from. connect opens an
 * association to another AE in the same JVM.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.net.pdu.AAssociateRQ;

public class ApplicationEntity {

	private final String aeTitle;
	private String description;
	private Device device;
	private boolean installed = true;
	private boolean acceptor = true;
	private boolean initiator = true;
	private final List<Connection> connections = new ArrayList<>();
	private final Map<Class<?>, AEExtension> extensions = new HashMap<>();
	private final Set<String> acceptedSOPClasses = new HashSet<>();
	private final InstanceStore store = new InstanceStore();

	public ApplicationEntity(String aeTitle) {
		this.aeTitle = aeTitle;
	}

	public String getAETitle() {
		return aeTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Device getDevice() {
		return device;
	}

	void setDevice(Device device) {
		this.device = device;
	}

	public boolean getInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isAssociationAcceptor() {
		return acceptor;
	}

	public void setAssociationAcceptor(boolean acceptor) {
		this.acceptor = acceptor;
	}

	public boolean isAssociationInitiator() {
		return initiator;
	}

	public void setAssociationInitiator(boolean initiator) {
		this.initiator = initiator;
	}

	public List<Connection> getConnections() {
		return connections;
	}

	public void addConnection(Connection conn) {
		connections.add(conn);
	}

	public void addAEExtension(AEExtension ext) {
		extensions.put(ext.getClass(), ext);
	}

	public <T extends AEExtension> T getAEExtension(Class<T> clazz) {
		return clazz.cast(extensions.get(clazz));
	}

	public InstanceStore getInstanceStore() {
		return store;
	}

	/** Limits the abstract syntaxes this AE accepts; none given: all. */
	public void setAcceptedSOPClasses(String... cuids) {
		acceptedSOPClasses.clear();
		acceptedSOPClasses.addAll(Arrays.asList(cuids));
	}

	boolean accepts(String cuid) {
		return acceptedSOPClasses.isEmpty() || acceptedSOPClasses.contains(cuid);
	}

	/** The first pair of a local and a remote connection that agree on TLS. */
	public CompatibleConnection findCompatibleConnection(ApplicationEntity remote) throws IOException {
		for (Connection local : connections)
			for (Connection rc : remote.connections)
				if (local.isTls() == rc.isTls())
					return new CompatibleConnection(local, rc);
		throw new IOException("No compatible connection from " + aeTitle + " to " + remote.aeTitle);
	}

	/**
	 * Opens an association to remote (null: unknown AE) and negotiates rq's presentation contexts;
	 * throws AAssociateRJ when remote refuses.
	 */
	public Association connect(ApplicationEntity remote, AAssociateRQ rq) throws IOException {
		if (!installed || !initiator || device == null)
			throw new IOException("AE " + aeTitle + " may not initiate associations");
		if (remote == null)
			throw new IOException("Unknown called AE " + rq.getCalledAET());
		if (rq.getCallingAET() == null)
			rq.setCallingAET(aeTitle);
		if (rq.getCalledAET() == null)
			rq.setCalledAET(remote.aeTitle);
		return Association.open(this, remote, findCompatibleConnection(remote), rq);
	}
}
