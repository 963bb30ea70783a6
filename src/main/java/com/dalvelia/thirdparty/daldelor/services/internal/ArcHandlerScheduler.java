/*
 * Runs a periodic job that hands spool retry folders and scheduled work to the arc handler
 * registry for every application entity of the device. The base scheduler runs in fixed-delay
 * mode, and getPollingInterval supplies the delay from the device's spool extension. Each run
 * first handles the configured auto-retry folders, then the entity's own retry folder, then
 * scheduled handlers if the entity has an arc handler extension. start logs the interval at debug
 * level after the base class has started.
 */
package com.dalvelia.thirdparty.daldelor.services.internal;

import com.dalvelia.arc.handler.ArcHandlerRegistry;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.config.arc.ArcHandlerExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.ApplicationEntity;
import org.daldelor.arc.Scheduler;
import org.daldelor.arc.conf.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ArcHandlerScheduler extends Scheduler 
{ 
    private static final Logger Log = LoggerFactory.getLogger(ArcHandlerScheduler.class);
    
    @Inject private IApplicationEntityCache aeCache;
    
    /**
     * Selects the fixed-delay mode of the base scheduler for all runs.
     */
    protected ArcHandlerScheduler() {
        super(Mode.scheduleWithFixedDelay);
    }
 
    @Override
    public void start() {
        super.start();
        if (Log.isDebugEnabled())
            logInitialization();
    }
 
    @Override
    protected Duration getPollingInterval() {
        SpoolDeviceExtension spoolDE = device.getDeviceExtension(SpoolDeviceExtension.class);
        // Without a spool device extension there is no interval, and null is returned to the base
        // class.
        if ( spoolDE == null )
        	return null;
        return spoolDE.getSchedulerInterval();
    }
 
	@Override
	protected void execute() 
	{
		// each application entity is handled separately; a failure only skips that entity
		final Collection<ApplicationEntity> aes = device.getApplicationEntities();
		for ( Iterator<ApplicationEntity> i = aes.iterator(); i.hasNext();)
		{
			ApplicationEntity ae = i.next();
			try
			{
				SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);
				// The spool device extension is read from the entity's own device rather than from
				// the scheduler's device field.
				SpoolDeviceExtension spoolDE = ae.getDevice().getDeviceExtension(SpoolDeviceExtension.class);
			
				// handle auto-retry folders
				AutoRetry[] autoRetries = spoolDE.getAutoRetries();
				if ( autoRetries != null )
					for ( int i2 = 0; i2 < autoRetries.length; i2++ )
					{
						AutoRetry autoRetry = autoRetries[i2];
						// Each auto-retry entry passes its own folder and grace time, in array
						// order.
						ArcHandlerRegistry.getInstance().handleRetry(spoolAEE, autoRetry.folder, autoRetry.graceTime);
					}
				
				// handle local retry folder
				File retryFolder = spoolAEE != null ? spoolAEE.getSpoolRetryDirectoryPath(true) : null; 
				// The entity's local retry folder is handled with a grace time of -1, unlike the
				// auto-retries, which pass their configured grace time.
				if ( retryFolder != null )
					ArcHandlerRegistry.getInstance().handleRetry(spoolAEE, retryFolder, -1L);
				
				IArcHandlerInfoSource infoSrc = ae.getAEExtension(ArcHandlerExtension.class);
				// Only entities with an arc handler extension get scheduled handling; the injected
				// entity cache is passed along.
				if ( infoSrc != null )
					ArcHandlerRegistry.getInstance().handleSchedule(aeCache, ae, infoSrc);
			}catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}
 
    /**
     * Called from start only when debug logging is on; reports either the missing extension or the
     * configured interval.
     */
    protected void logInitialization() {
        SpoolDeviceExtension spoolDE = device.getDeviceExtension(SpoolDeviceExtension.class);
        if ( spoolDE == null ) {
        	Log.debug("ArcHandlerScheduler not initialized, no spool device extension found.");
        	return;
        }
        Log.debug("ArcHandler scheduling at interval: "+ spoolDE.getSchedulerInterval());
    }
 
    @Override
    protected Logger log() {
        return Log;
    }
}
