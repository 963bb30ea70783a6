/*
 * Opens DICOM associations from a local application entity to a remote one, found in an AE cache
 * by the called AE title. The factory methods take the two AE titles from a JSON object, from
 * explicit arguments, or from both. Each open method requests one presentation context for its
 * service with Implicit VR Little Endian and connects through the local AE.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.ihe.dicom.kos.AssociationSource;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAssociationSource extends AssociationSource {

	protected static final Logger Log = LoggerFactory.getLogger(DeviceAssociationSource.class);
	
	protected ApplicationEntity ae;
	protected IApplicationEntityCache aeCache;
	protected String serverHost;
	protected int serverPort;
	
	/**
	 * Keeps the roles as the JSON names them: calledAET is the remote AE to contact.
	 */
	public static DeviceAssociationSource createCalled(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm) {
		
		if (Log.isTraceEnabled()) {
			Log.trace("DeviceAssociationSource.createCalled()");
		}
		
		return new DeviceAssociationSource(ae, aeCache, dcm.getString("calledAET"), dcm.getString("callingAET"));
	}
	
	/**
	 * Swaps the roles, so the AE named as callingAET in the JSON becomes the one contacted.
	 */
	public static DeviceAssociationSource createCalling(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm) {
		
		if (Log.isTraceEnabled()) {
			Log.trace("DeviceAssociationSource.createCalling()");
		}
		
		return new DeviceAssociationSource(ae, aeCache, dcm.getString("callingAET"), dcm.getString("calledAET"));
	}
	
	public static DeviceAssociationSource create(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm, String calledAET, String callingAET) {
		
		if (Log.isTraceEnabled()) {
			Log.trace("DeviceAssociationSource.create()");
		}
		
		// An explicit title wins, and the JSON is read only for a title passed as null, so a
		// missing JSON key matters only then.
		return new DeviceAssociationSource(ae, aeCache, calledAET != null ? calledAET : dcm.getString("calledAET"), callingAET != null ? callingAET : dcm.getString("callingAET"));
	}
	
	protected DeviceAssociationSource(ApplicationEntity ae, IApplicationEntityCache aeCache, String calledAET, String callingAET) {
		super(calledAET, callingAET);
		this.ae = ae;
		this.aeCache = aeCache;
		
		if (Log.isTraceEnabled()) {
			Log.trace("DeviceAssociationSource: " +
				"srvHost=" + this.serverHost + " srvPort=" + this.serverPort + 
				" called=" + calledAET + " calling=" + callingAET);
		}
	}
	
	/**
	 * The request offers one context with id 1 for Study Root C-FIND. The remote AE is looked up
	 * by calledAET on every call.
	 */
	@Override
	public Association openFindAssociation() throws Exception {
		
		AAssociateRQ rq = new AAssociateRQ();
		rq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, UID.ImplicitVRLittleEndian));
		rq.setCalledAET(this.calledAET);
		rq.setCallingAET(this.callingAET);
		
		return ae.connect(aeCache.findApplicationEntity(this.calledAET), rq);
	}
	
	/**
	 * Same as the find association, but for Study Root C-MOVE.
	 */
	@Override
	public Association openMoveAssociation() throws Exception {
		
		AAssociateRQ rq = new AAssociateRQ();
		rq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelMOVE, UID.ImplicitVRLittleEndian));
		rq.setCalledAET(this.calledAET);
		rq.setCallingAET(this.callingAET);
		
		return ae.connect(aeCache.findApplicationEntity(this.calledAET), rq);
	}

	/**
	 * Same as the find association, but for storing Key Object Selection documents.
	 */
	@Override
	public Association openStoreAssociation() throws Exception {
		
		AAssociateRQ rq = new AAssociateRQ();
		rq.addPresentationContext(new PresentationContext(1, UID.KeyObjectSelectionDocumentStorage, UID.ImplicitVRLittleEndian));
		rq.setCalledAET(this.calledAET);
		rq.setCallingAET(this.callingAET);
		
		return ae.connect(aeCache.findApplicationEntity(this.calledAET), rq);
	}
}
