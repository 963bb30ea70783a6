package com.dalvelia.thirdparty.daldelor.services.internal;

import com.dalvelia.arc.handler.ArcHandlerRegistry;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.config.arc.ArcHandlerExtension;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.Association;
import org.daldelor.arc.AssociationEvent;
import org.daldelor.arc.event.ArchiveServiceEvent;
import org.daldelor.arc.store.StoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes archive store and association events on to the arc handlers.
 */
@ApplicationScoped
public class ListenerRegistryImpl {

	private static final Logger Log = LoggerFactory.getLogger(ListenerRegistryImpl.class);

	@Inject
	private IApplicationEntityCache aeCache;

	/**
	 * Logs archive service events.
	 */
	public void onArchiveServiceEvent(
			@Observes() ArchiveServiceEvent event) {
		if (Log.isDebugEnabled())
			Log.debug("onServiceEvent " + event.getType());
		
	}

	/**
	 * Hands stored objects received over an association to the arc handlers.
	 */
	public void onStore(
			@Observes() StoreContext ctx) {
		if (Log.isDebugEnabled())
			Log.debug("onStoreEvent");
		// Any throwable is caught and printed, so a handler failure never reaches the code that
		// fired the event.
		try {
			Association assoc = ctx.getStoreSession().getAssociation();
			// Objects not received over an association are not passed to the handlers.
			if (assoc == null)
				return;
			// An entity without an arc handler extension has no handlers to pass the object to.
			final IArcHandlerInfoSource infoSrc = assoc.getApplicationEntity().getAEExtension(ArcHandlerExtension.class);
			if (infoSrc != null)
				ArcHandlerRegistry.getInstance().handleStore(aeCache, assoc, infoSrc, ctx.getAttributes());
		}catch (Throwable th) { th.printStackTrace(); }
	}
	
	/**
	 * Hands association events to the arc handlers.
	 *
	 * @param associationEvent
	 */
	public void onAssociation(@Observes() AssociationEvent associationEvent) {
		if (Log.isDebugEnabled())
			Log.debug("onAssociationEvent");
		try {
			Association assoc = associationEvent.getAssociation();
			// Without an association or its application entity there is nothing to look up an
			// extension on.
			if (assoc == null || assoc.getApplicationEntity() == null)
				return;
			final IArcHandlerInfoSource infoSrc = assoc.getApplicationEntity().getAEExtension(ArcHandlerExtension.class);
			if (infoSrc != null)
				ArcHandlerRegistry.getInstance().handleAssociation(aeCache, assoc, infoSrc, associationEvent.getType().toString());
		}catch (Throwable th) { th.printStackTrace(); }
	}
}
