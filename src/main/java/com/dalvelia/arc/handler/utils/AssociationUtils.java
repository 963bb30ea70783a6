/*
 * Builds field-by-field duplicates of DICOM association request and accept PDUs, so a caller can
 * change a new PDU object without altering the one it came from. Both overloads work in the same
 * order: scalar header values first, then the user identity, then the lists of presentation
 * contexts, role selections, extended negotiations and common extended negotiations.
 */
package com.dalvelia.arc.handler.utils;

import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.CommonExtendedNegotiation;
import org.dcm4che3.net.pdu.ExtendedNegotiation;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.pdu.RoleSelection;

public class AssociationUtils {
	/**
	 * Copy AAssociation RQ
	 * 
	 * @param rq source
	 * 
	 * @return target. Never null.
	 */
	public static AAssociateRQ copyOf (AAssociateRQ rq) {
		// A null rq fails with a NullPointerException at the first getter below. A successful call
		// always returns a freshly constructed AAssociateRQ.
		AAssociateRQ copy = new AAssociateRQ();
		copy.setReservedBytes(rq.getReservedBytes());
		copy.setProtocolVersion(rq.getProtocolVersion());
		copy.setMaxPDULength(rq.getMaxPDULength());
		copy.setMaxOpsInvoked(rq.getMaxOpsInvoked());
		copy.setMaxOpsPerformed(rq.getMaxOpsPerformed());
		copy.setCalledAET(rq.getCalledAET());
		copy.setCallingAET(rq.getCallingAET());
		copy.setApplicationContext(rq.getApplicationContext());
		copy.setImplClassUID(rq.getImplClassUID());
		copy.setImplVersionName(rq.getImplVersionName());
		copy.setUserIdentityRQ(rq.getUserIdentityRQ());
		// No new element objects are built here. Each element the getter yields is added as it is,
		// in iteration order.
		for (PresentationContext pc : rq.getPresentationContexts()) {
			copy.addPresentationContext(pc);
		}
		for (RoleSelection rs: rq.getRoleSelections()) {
			copy.addRoleSelection(rs);
		}

		for (ExtendedNegotiation en: rq.getExtendedNegotiations()) {
			copy.addExtendedNegotiation(en);
		}
		for (CommonExtendedNegotiation cen: rq.getCommonExtendedNegotiations()) {
			copy.addCommonExtendedNegotiation(cen);
		}
		return copy;
	}


	/**
	 * Copy AAssociation AC
	 * 
	 * @param ac source
	 * 
	 * @return target. Never null.
	 */
	public static AAssociateAC copyOf (AAssociateAC ac) {
		AAssociateAC copy = new AAssociateAC();
		copy.setReservedBytes(ac.getReservedBytes());
		copy.setProtocolVersion(ac.getProtocolVersion());
		copy.setMaxPDULength(ac.getMaxPDULength());
		copy.setMaxOpsInvoked(ac.getMaxOpsInvoked());
		copy.setMaxOpsPerformed(ac.getMaxOpsPerformed());
		copy.setCalledAET(ac.getCalledAET());
		copy.setCallingAET(ac.getCallingAET());
		copy.setApplicationContext(ac.getApplicationContext());
		copy.setImplClassUID(ac.getImplClassUID());
		copy.setImplVersionName(ac.getImplVersionName());
		// This is the one field that differs from the request copy: the accept PDU carries the
		// response form of user identity, so it is read and set through the AC accessors.
		copy.setUserIdentityAC(ac.getUserIdentityAC());
		for (PresentationContext pc : ac.getPresentationContexts()) {
			copy.addPresentationContext(pc);
		}
		for (RoleSelection rs: ac.getRoleSelections()) {
			copy.addRoleSelection(rs);
		}
		for (ExtendedNegotiation en: ac.getExtendedNegotiations()) {
			copy.addExtendedNegotiation(en);
		}
		for (CommonExtendedNegotiation cen: ac.getCommonExtendedNegotiations()) {
			copy.addCommonExtendedNegotiation(cen);
		}
		return copy;
	}
}
