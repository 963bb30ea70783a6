package com.dalvelia.ihe.dicom.kos;

import org.dcm4che3.net.Association;

/**
 * Opens associations to one remote AE, one per service: C-FIND, C-MOVE and C-STORE.
 */
public interface IAssociationSource {

	public Association openFindAssociation() throws Exception;

	public Association openMoveAssociation() throws Exception;

	public Association openStoreAssociation() throws Exception;

	public String getCalledAET();
}
