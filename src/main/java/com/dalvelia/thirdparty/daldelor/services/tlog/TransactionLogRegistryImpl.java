/*
 * Connects archive lifecycle, association and store events to a transaction log of DICOM traces. A
 * service start takes the device name from system properties, checks for transaction log
 * configuration, installs a log4j appender, configures the publisher registry and records a
 * STARTED state; stop records STOPPED and then tears these down, and reload does both. The static
 * started flag, appender and mandant are shared: association events are ignored until a start
 * succeeds, and their handlers bind the appender and mandant to each association's trace. Store
 * events add the request attributes to the trace.
 */
package com.dalvelia.thirdparty.daldelor.services.tlog;

import com.dalvelia.arc.config.services.tlog.LdapTLogConfiguration;
import com.dalvelia.arc.handler.monitor.DicomAssociationMonitor;
import com.dalvelia.arc.handler.monitor.DicomTraceLogAppender;
import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.service.monitor.Trace;
import com.dalvelia.ihe.service.monitor.TraceUtils;
import com.dalvelia.tlog.PublisherRegistry;
import com.dalvelia.tlog.elastic.PublisherHandlerElasticConstr;

import java.util.Collections;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.DicomConfiguration;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.daldelor.arc.AssociationEvent;
import org.daldelor.arc.event.ArchiveServiceEvent;
import org.daldelor.arc.query.QueryContext;
import org.daldelor.arc.stgcmt.StgCmtContext;
import org.daldelor.arc.store.StoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class TransactionLogRegistryImpl {

	private static final Logger Log = LoggerFactory.getLogger(TransactionLogRegistryImpl.class);
	
	@Inject private DicomConfiguration conf;

	/**
	 * Static, so they are shared across instances; onServiceStarted sets them, and the association
	 * handlers read appender and mandant.
	 */
	protected static DicomTraceLogAppender appender;
	protected static String mandant;
	protected static boolean started = false;
	
	public void onArchiveServiceEvent(@Observes ArchiveServiceEvent event) 
	{
		switch ( event.getType() )
		{
		case STARTED:
			onServiceStarted();
			break;
		case STOPPED:
			onServiceStopped();
			break;
		// Stopping first removes the old appender and closes the publishers before they are
		// rebuilt from the current configuration.
		case RELOADED:
			onServiceStopped();
			onServiceStarted();
			break;
		}
	}
	
	public void onAssociation(@Observes AssociationEvent associationEvent) {
		// The handlers below use appender and mandant, which exist only after a successful start.
		if ( ! started ) return; 
		
		final Association as = associationEvent.getAssociation();
		Throwable th = associationEvent.getException();
		
		// Event types not listed here fall through with no action.
		switch ( associationEvent.getType() )
		{
		case ESTABLISHED:
			onAssociationEstablished(as, th);
			break;
		case FAILED:
			onAssociationFailed(as, th);
			break;
		case REJECTED:
			onAssociationRejected(as, th);
			break;
		case ACCEPTED:
			onAssociationAccepted(as ,th);
			break;
		}
	}

	protected void onServiceStarted() 
	{	            
		if (Log.isDebugEnabled())
			Log.debug("TransactionLog starting.");
		
	                    
        // The first of three system properties that is set wins, checked in the order mysql,
        // oracle, h2, with "archive" as the fallback.
        String serviceName = System.getProperty("com.dalvelia.web.archive.mysql.DeviceName");
        if ( serviceName == null )
				serviceName = System.getProperty("com.dalvelia.web.archive.oracle.DeviceName");
		if ( serviceName == null )
			serviceName = System.getProperty("com.dalvelia.web.archive.h2.DeviceName");
		if ( serviceName == null )
			serviceName = "archive";
		
		// the mandant is the device name with a capitalized first letter
		mandant = ( serviceName.length() > 0 ? serviceName.substring(0,1).toUpperCase() + serviceName.substring(1): serviceName);
		
		try {
			// The returned device is discarded; the lookup only serves as a check, and a
			// ConfigurationException from it aborts the start with started false.
			conf.findDevice( "transactionlog-device" );  
        }catch (ConfigurationException e) {
        	if ( Log.isInfoEnabled() ) Log.info("TransactionLog aborted: no config found.");
        	started = false;
        	return;
		}
        
		LdapTLogConfiguration ext = conf.getDicomConfigurationExtension( LdapTLogConfiguration.class );
		// A missing extension and one without publishers both abort before the appender or
		// publishers are installed.
		if ( ext == null || ext.getPublishers() == null ) {
			if ( Log.isInfoEnabled() ) Log.info("TransactionLog aborted: no config found.");
			started = false;
			return;
		}
		
		// The appender is kept in the static field so that stop removes this same instance and the
		// association handlers can bind it to traces.
		org.apache.log4j.Logger.getRootLogger().addAppender(appender = new DicomTraceLogAppender());
		DicomTraceUtils.setSystemType("ARC");
		// Only an elastic publisher constructor is registered; it and the service name are set
		// before applyConfig reads the configuration.
		PublisherRegistry.getInstance().setConstrs( Collections.singletonMap(
			"elastic", new PublisherHandlerElasticConstr() ));
		PublisherRegistry.getInstance().setServiceName(serviceName);		            		
		PublisherRegistry.getInstance().applyConfig(ext);
		
		if ( Log.isDebugEnabled() ) Log.debug("TransactionLog started.");
		
		// The STARTED state goes through the publishers configured just above.
		Trace t = TraceUtils.beginApplicationState(mandant, "ARC");
		TraceUtils.endApplicationState(t, "STARTED", null);
		
		// Set last, so association events stay ignored if any earlier step throws.
		started = true;
	}
	
	protected void onServiceStopped() 
	{
		// A stop without a successful start returns here, so no STOPPED state is written and no
		// unset appender is removed.
		if ( ! started ) return;
				
		if (Log.isDebugEnabled())
			Log.debug("TransactionLog stopping.");
		
		// Recorded while the publishers are still open.
		Trace t = TraceUtils.beginApplicationState(mandant, "ARC");
		TraceUtils.endApplicationState(t, "STOPPED", null);
		
		PublisherRegistry.getInstance().close();
		// Clearing the configuration after close leaves the registry empty until the next start.
		PublisherRegistry.getInstance().applyConfig(null);
		
		org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
		// Association events are ignored again until the next start.
		started = false;

		if (Log.isDebugEnabled())
			Log.debug("TransactionLog stopped.");
	}	
	
	protected void onAssociationAccepted(final Association as, Throwable th)
    {
        if (Log.isDebugEnabled())
            Log.debug("Association accepted: " + as);
        
    	// Accepted and established associations both get a monitor on the shared appender, then
    	// the mandant, and are then announced to the appender.
    	DicomTraceUtils.setAssociationAccepted(as, as.getAAssociateAC(), new DicomAssociationMonitor(appender));
    	DicomArchiveTraceUtils.setMandant(as, mandant);
    	appender.announceAssociation(as);
    }
	
	protected void onAssociationRejected(final Association as, Throwable th) 
	{
		if (Log.isDebugEnabled())
			Log.debug("Association rejected: " + as);
		
		DicomArchiveTraceUtils.setMandant(as, mandant);
		// Rejected associations get the mandant and the log buffer but no monitor; th must not be
		// null, because its text is the rejection reason.
		DicomTraceUtils.setLogBuffer(as, appender);		
		DicomTraceUtils.setAssociationRejected(as, th.toString(), null);
	}
	
	protected void onAssociationEstablished(Association as, Throwable th) 
	{
		if (Log.isDebugEnabled()) 
			Log.debug("Association established: " + as);
		
    	DicomTraceUtils.setAssociationEstablished(as, as.getAAssociateAC(), new DicomAssociationMonitor(appender));
    	DicomArchiveTraceUtils.setMandant(as, mandant);
    	appender.announceAssociation(as);
	}
	
	protected void onAssociationReleased(Association as, Throwable th) 
	{
		if (Log.isDebugEnabled())
			Log.debug("Association released: " + as);
		
		// Released and failed associations only get the appender as log buffer before their trace
		// is closed; no mandant is set.
		DicomTraceUtils.setLogBuffer(as, appender);
		DicomTraceUtils.setAssociationRelease(as);
	}
	

	protected void onAssociationFailed(Association as, Throwable th) 
	{
		if (Log.isDebugEnabled())
			Log.debug("Association failed: " + as + "\n" + th);

		DicomTraceUtils.setLogBuffer(as, appender);
		DicomTraceUtils.setAssociationFailed(as, th);
	}

	/**
	 * Query and storage commitment events are only logged at debug level.
	 */
	public void onQuery(@Observes QueryContext ctx) {
		if (Log.isDebugEnabled())
			Log.debug("onQuery");
	}
	
	public void onStore(@Observes StoreContext ctx) 
	{
		if (Log.isDebugEnabled())
			Log.debug("onStore");
		
		// Unlike onAssociation, this does not check started; stores without an association return
		// here.
		Association as = ctx.getStoreSession().getAssociation();
        if (as == null)
        	return;
        
                                
        // The stored attributes are recorded as C-STORE-RQ content; an exception on the context
        // also marks that DIMSE as failed.
        DicomTraceUtils.addDimseContent(as, Dimse.C_STORE_RQ, ctx.getAttributes());
        if ( ctx.getException() != null )
			DicomTraceUtils.setDimseFailed(as, ctx.getException());
	}
	
	public void onStgCmt(@Observes StgCmtContext ctx) {		
		if (Log.isDebugEnabled())
			Log.debug("onStgCmt");
	}
}
