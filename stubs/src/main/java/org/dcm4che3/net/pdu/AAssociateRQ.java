/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: an association
 * request.
 */
package org.dcm4che3.net.pdu;

public class AAssociateRQ extends AAssociateRQAC {

	private UserIdentityRQ userIdentity;

	public UserIdentityRQ getUserIdentityRQ() {
		return userIdentity;
	}

	public void setUserIdentityRQ(UserIdentityRQ userIdentity) {
		this.userIdentity = userIdentity;
	}

	public boolean containsPresentationContextFor(String as) {
		return pcs.stream().anyMatch(pc -> as.equals(pc.getAbstractSyntax()));
	}

	/** Proposes as with ts under the next free odd ID, unless as is proposed already. */
	public boolean addPresentationContextFor(String as, String ts) {
		if (containsPresentationContextFor(as))
			return false;
		int pcid = 1;
		for (PresentationContext pc : pcs)
			pcid = Math.max(pcid, pc.getPCID() + 2);
		addPresentationContext(new PresentationContext(pcid, as, ts));
		return true;
	}
}
