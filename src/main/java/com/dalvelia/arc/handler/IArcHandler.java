package com.dalvelia.arc.handler;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;

import java.io.File;
import java.io.InputStream;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * ArcHandler
 * 
 * Handle Operations per Connection Rule Matched. 
 */
public interface IArcHandler
{
	/**
	 * Map Association Request
	 * 
	 * @return the mapped or unmapped AAssociateRQ
	 */
	default AAssociateRQ mapAssociationRequest(Association asAccepted, AAssociateRQ rq)
	{
		// Every method has a default, so a handler overrides only the events it uses. By default
		// the request is returned unchanged.
		return rq;
	}

	/**
	 * Map Association Accept Response
	 * 
	 * @return the mapped or unmapped AAssociateAC
	 */
	default AAssociateAC mapAssociationAccept(Association asAccepted, AAssociateAC ac)
	{
		return ac;
	}

	/**
	 * Open Association
	 */
	default void handleOpen(Association asAccepted, IArcHandlerInfoSource rule)
	{
	}

	/**
	 * C-STORE Data Set as stream
	 * 
	 * @return the orig or mapped stream
	 */
	default InputStream handleCStore(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource info, InputStream in, String transferSyntax,
			Attributes rq) throws Exception
	{
		// A handler that only inspects data returns the given stream, and any returned stream
		// takes its place. The default returns it unchanged.
		return in;
	}

	/**
	 * C-STORE Data Set as DicomObj
	 */
	default void handleCStore(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource info, Attributes dcmObj) throws Exception
	{
	}

	/**
	 * C-STORE Rsp
	 */
	default void handleCStoreResp(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource info, Attributes cmd, String insUid)
	{
	}
	
	/**
	 * N-CREATE
	 */
	default boolean handleNCreate(IApplicationEntityCache aeCache, Association asAccepted, PresentationContext pc, Attributes cmdReq,
			Association asInvoked, IArcHandlerInfoSource info, Attributes dcmObj) throws Exception
	{
		// Returns false unless a handler overrides it.
		return false;
	}

	/**
	 * Close Association
	 */
	default void handleClose(Association asAccepted, IArcHandlerInfoSource rule)
	{
	}

	/**
	 * On Schedule
	 */
	default void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource info)
	{
	}

	/**
	 * On Framework Retry
	 */
	default void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles)
	{
	}
}
