package com.dalvelia.ihe.dicom.kos;

/**
 * Holds the called (remote) and calling (local) AE titles; subclasses open the associations.
 */
public abstract class AssociationSource implements IAssociationSource {

	protected String calledAET;
	protected String callingAET;

	public AssociationSource(String calledAET, String callingAET) {
		this.calledAET = calledAET;
		this.callingAET = callingAET;
	}

	@Override
	public String getCalledAET() {
		return calledAET;
	}
}
