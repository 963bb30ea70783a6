/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: an association
 * accept, with the answer to each proposed presentation context.
 */
package org.dcm4che3.net.pdu;

public class AAssociateAC extends AAssociateRQAC {

	private UserIdentityAC userIdentity;

	public UserIdentityAC getUserIdentityAC() {
		return userIdentity;
	}

	public void setUserIdentityAC(UserIdentityAC userIdentity) {
		this.userIdentity = userIdentity;
	}

	public PresentationContext getPresentationContext(int pcid) {
		return pcs.stream().filter(pc -> pc.getPCID() == pcid).findFirst().orElse(null);
	}

	public void removePresentationContext(PresentationContext pc) {
		pcs.remove(pc);
	}
}
