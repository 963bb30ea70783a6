/*
 * Dispatches DICOM events to archive handlers looked up by name in one shared registry map. Store,
 * association and schedule events walk the handler names listed by the caller's info source,
 * resolve each through accessHandler and call the matching IArcHandler hook. A hook that fails is
 * printed and the next handler still runs. An accepted association also gets a listener that later
 * calls each listed handler's handleClose. Retries instead walk every registered handler and hand
 * it the spool files it owns in a retry folder.
 */
package com.dalvelia.arc.handler;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.xdskos.KosRegistrationHandler;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for Handlers
 */
public class ArcHandlerRegistry
{
	/**
	 * Association event kinds; forName maps the upper-case event text passed to handleAssociation
	 * onto them.
	 */
	public enum AssocEventType
	{
		Established, Failed,
		Rejected, Accepted;

		/**
		 * @return the matching event type, or null if the name is unknown
		 */
		public static AssocEventType forName(String name)
		{
			// Matching is exact and case-sensitive: "ESTABLISHED" gives Established, but
			// "Established" falls to the default and yields null.
			switch (name)
			{
			case "ESTABLISHED":
				return AssocEventType.Established;
			case "FAILED":
				return AssocEventType.Failed;
			case "REJECTED":
				return AssocEventType.Rejected;
			case "ACCEPTED":
				return AssocEventType.Accepted;
			default:
				return null;
			}
		}
	}

	protected static final Logger Log = LoggerFactory.getLogger(ArcHandlerRegistry.class);
	/**
	 * Built eagerly during class initialisation, so the constructor's renew has filled the map
	 * before getInstance can return it.
	 */
	protected final static ArcHandlerRegistry instance = new ArcHandlerRegistry();

	public static ArcHandlerRegistry getInstance()
	{
		return instance;
	}

	/**
	 * Handler name to instance; filled only by renew and read by accessHandler and handleRetry.
	 */
	protected Map<String, IArcHandler> hans = new HashMap<>();

	protected ArcHandlerRegistry()
	{
		renew();
	}

	/**
	 * Drops every registered handler and registers a fresh KosRegistrationHandler under "NOEBIS",
	 * so handler objects obtained before a renew are no longer in the map.
	 */
	public void renew()
	{
		hans.clear();
		hans.put("NOEBIS", new KosRegistrationHandler());
	}

	public void handleStore(IApplicationEntityCache aeCache, Association assoc, IArcHandlerInfoSource infoSrc, Attributes dcmObj) throws Exception
	{
		if (Log.isTraceEnabled())
			Log.trace("ArcHandlers handleStore");

		List<String> handlers = infoSrc.getArcHandlers();

		for (int i = 0; i < handlers.size(); i++)
		{
			// The lookup runs outside the try, so an unknown name throws ConfigurationException
			// out of handleStore and skips the remaining handlers; only a failing hook is printed
			// and passed over.
			IArcHandler handler = accessHandler(handlers.get(i));
			try
			{
				handler.handleCStore(aeCache, assoc, infoSrc, dcmObj);
			}
			catch (Throwable th)
			{
				th.printStackTrace();
			}
		}
	}

	public void handleAssociation(IApplicationEntityCache aeCache, Association assoc, IArcHandlerInfoSource infoSrc, String type) throws Exception
	{
		if (Log.isTraceEnabled())
			Log.trace("ArcHandlers handleAssociation Open");

		AssocEventType t = AssocEventType.forName(type);
		// Only an accepted association gets the close listener; the handleOpen loop below still
		// runs for every event type, including the null that an unknown name yields.
		if (t == AssocEventType.Accepted)
		{
			assoc.addAssociationListener(new ArcHandlerAssociationListener(aeCache, assoc, infoSrc));
		}

		List<String> handlers = infoSrc.getArcHandlers();

		for (int i = 0; i < handlers.size(); i++)
		{
			IArcHandler handler = accessHandler(handlers.get(i));
			try
			{
				handler.handleOpen(assoc, infoSrc);
			}
			catch (Throwable th)
			{
				th.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the accepted association's context so that its close is forwarded to the same info
	 * source's handler list.
	 */
	protected class ArcHandlerAssociationListener implements AssociationListener
	{
		protected IApplicationEntityCache aeCache;
		protected Association assoc;
		protected IArcHandlerInfoSource infoSrc;

		public ArcHandlerAssociationListener(IApplicationEntityCache aeCache, Association assoc, IArcHandlerInfoSource infoSrc)
		{
			this.aeCache = aeCache;
			this.assoc = assoc;
			this.infoSrc = infoSrc;
		}

		public void onClose(Association association)
		{
			if (Log.isTraceEnabled())
				Log.trace("ArcHandlers handleAssociation Close");

			List<String> handlers = infoSrc.getArcHandlers();
			for (int i = 0; i < handlers.size(); i++)
			{
				try
				{
					// Unlike the open path, the lookup is inside the try, so an unknown name is
					// printed and the other handlers still get handleClose; the stored association
					// is passed, not the method argument.
					accessHandler(handlers.get(i)).handleClose(assoc, infoSrc);
				}
				catch (Throwable th)
				{
					th.printStackTrace();
				}
			}
		}
	}

	public void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource infoSrc) throws ConfigurationException
	{
		// The trace reads the handler list once more just to report its size, e.g. "ArcHandlers
		// handleSchedule: 2 handlers.".
		if (Log.isTraceEnabled())
			Log.trace(
					new StringBuilder().append("ArcHandlers handleSchedule: ").append(infoSrc.getArcHandlers().size()).append(" handlers.").toString());

		List<String> handlers = infoSrc.getArcHandlers();
		for (int i = 0; i < handlers.size(); i++)
		{
			// An unknown name throws the declared ConfigurationException here and ends the loop
			// before later handlers run.
			IArcHandler handler = accessHandler(handlers.get(i));
			try
			{
				handler.handleSchedule(aeCache, ae, infoSrc);
			}
			catch (Throwable th)
			{
				th.printStackTrace();
			}
		}
	}

	/**
	 * graceTime is in milliseconds: with 90000 the trace shows "90s." and only files older than
	 * now minus 90 s are picked. All registered handlers are tried, not an info source's list.
	 */
	public void handleRetry(SpoolAEExtension spoolAEE, File retryFolder, long graceTime)
	{
		if (Log.isTraceEnabled())
			Log.trace(new StringBuilder().append("ArcHandlers handleRetry: ").append(graceTime / 1000).append("s.").toString());

		try
		{
			// Any exception from a handler's handleRetry reaches the outer catch and stops the
			// loop, so later handlers wait for the next call; HashMap order decides which handler
			// comes first.
			Iterator<Map.Entry<String, IArcHandler>> itr = hans.entrySet().iterator();
			while (itr.hasNext())
			{
				Map.Entry<String, IArcHandler> e = itr.next();

				// a negative grace time selects all spool files of the handler, otherwise only older ones
				FileFilter filter = graceTime < 0 ? new SpoolFiles.JsonFilter(e.getKey()) : new SpoolFiles.OlderThanFilter(e.getKey(), System.currentTimeMillis() - graceTime);
				// listFiles returns null when the folder is missing or cannot be read; like an
				// empty result, that skips the handler without the pause.
				File[] retryFiles = retryFolder.listFiles(filter);

				if (retryFiles == null || retryFiles.length == 0)
					continue;

				try
				{
					// The 500 ms pause runs before each handler that has files. An interrupt (e.g. on
					// shutdown) is printed and kept, and ends the retries; the files stay for the next
					// run.
					Thread.sleep(500);
				}
				catch (InterruptedException th)
				{
					th.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
				e.getValue().handleRetry(spoolAEE, retryFiles);
			}
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
	}

	/**
	 * Exact lookup in the map; a name that renew never registered throws ConfigurationException
	 * with the name in its message.
	 */
	protected IArcHandler accessHandler(String name) throws ConfigurationException
	{
		IArcHandler handler = hans.get(name);
		if (handler == null)
			throw new ConfigurationException(new StringBuilder().append("Unknown ArcHandler specified: ").append(name).toString());

		return handler;
	}
}
