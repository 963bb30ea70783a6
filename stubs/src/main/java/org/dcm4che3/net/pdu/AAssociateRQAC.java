/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the fields that an
 * association request and accept share.
 */
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.List;

public abstract class AAssociateRQAC {

	private byte[] reservedBytes = new byte[32];
	private int protocolVersion = 1;
	private int maxPDULength = 16378;
	private int maxOpsInvoked = 1;
	private int maxOpsPerformed = 1;
	private String calledAET;
	private String callingAET;
	private String applicationContext = "1.2.840.10008.3.1.1.1";
	/**
	 * Fixed here; the toolkit takes the implementation class UID and version name from its
	 * Implementation class.
	 */
	private String implClassUID = "2.25.329800735698586629295641978511506172918";
	private String implVersionName = "BACKEND_STANDIN";
	protected final List<PresentationContext> pcs = new ArrayList<>();
	private final List<RoleSelection> roleSelections = new ArrayList<>();
	private final List<ExtendedNegotiation> extNegs = new ArrayList<>();
	private final List<CommonExtendedNegotiation> commonExtNegs = new ArrayList<>();

	public byte[] getReservedBytes() {
		return reservedBytes.clone();
	}

	/**
	 * Any length here; the toolkit's class throws IllegalArgumentException unless given 32 bytes.
	 */
	public void setReservedBytes(byte[] reservedBytes) {
		this.reservedBytes = reservedBytes.clone();
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public int getMaxPDULength() {
		return maxPDULength;
	}

	public void setMaxPDULength(int maxPDULength) {
		this.maxPDULength = maxPDULength;
	}

	public int getMaxOpsInvoked() {
		return maxOpsInvoked;
	}

	public void setMaxOpsInvoked(int maxOpsInvoked) {
		this.maxOpsInvoked = maxOpsInvoked;
	}

	public int getMaxOpsPerformed() {
		return maxOpsPerformed;
	}

	public void setMaxOpsPerformed(int maxOpsPerformed) {
		this.maxOpsPerformed = maxOpsPerformed;
	}

	public String getCalledAET() {
		return calledAET;
	}

	/**
	 * No length check here; the toolkit's class throws IllegalArgumentException for titles over 16
	 * characters.
	 */
	public void setCalledAET(String calledAET) {
		this.calledAET = calledAET;
	}

	public String getCallingAET() {
		return callingAET;
	}

	public void setCallingAET(String callingAET) {
		this.callingAET = callingAET;
	}

	public String getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(String applicationContext) {
		this.applicationContext = applicationContext;
	}

	public String getImplClassUID() {
		return implClassUID;
	}

	public void setImplClassUID(String implClassUID) {
		this.implClassUID = implClassUID;
	}

	public String getImplVersionName() {
		return implVersionName;
	}

	public void setImplVersionName(String implVersionName) {
		this.implVersionName = implVersionName;
	}

	public List<PresentationContext> getPresentationContexts() {
		return pcs;
	}

	/**
	 * Accepts a duplicate ID here; the toolkit's class throws IllegalStateException for one.
	 */
	public void addPresentationContext(PresentationContext pc) {
		pcs.add(pc);
	}

	public List<RoleSelection> getRoleSelections() {
		return roleSelections;
	}

	public void addRoleSelection(RoleSelection rs) {
		roleSelections.add(rs);
	}

	public List<ExtendedNegotiation> getExtendedNegotiations() {
		return extNegs;
	}

	public void addExtendedNegotiation(ExtendedNegotiation en) {
		extNegs.add(en);
	}

	public List<CommonExtendedNegotiation> getCommonExtendedNegotiations() {
		return commonExtNegs;
	}

	public void addCommonExtendedNegotiation(CommonExtendedNegotiation cen) {
		commonExtNegs.add(cen);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[").append(System.lineSeparator());
		sb.append("  calling AET: ").append(callingAET).append(System.lineSeparator());
		sb.append("  called AET: ").append(calledAET).append(System.lineSeparator());
		sb.append("  max PDU length: ").append(maxPDULength).append(System.lineSeparator());
		for (PresentationContext pc : pcs)
			sb.append("  ").append(pc).append(System.lineSeparator());
		return sb.append("]").toString();
	}
}
