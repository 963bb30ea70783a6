/*
 * Looks up codes on four axes (modality, laterality, procedure, anatomy) through an
 * AppcCodeQueryServer and keeps the answers in four static caches that every instance shares.
 * getAppcCodeMaps first checks whether the cache is empty or expired. If so, the one thread that
 * wins CacheLockLoad queries all four axes, either one after another or in a four-thread pool, and
 * replaces the cache contents under CacheLock. Other threads use the existing contents, or wait
 * for the load when the cache is empty. The requested code is then looked up on each axis, and any
 * hits are added to a caller-supplied or new map. A failure is either rethrown or swallowed,
 * depending on ignoreQueryErrors.
 */
package com.dalvelia.arc.handler.appc;

import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServer;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServerCfg;
import com.dalvelia.utils.https.HttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppcCodeServerManager {

	protected static final Logger Log = LoggerFactory.getLogger(AppcCodeServerManager.class);

	/**
	 * The axis names serve as keys of the per-query result map, as the names carried by threaded
	 * results, and as labels in log messages.
	 */
	protected static final String AxisNameModality = "Modality";
	protected static final String AxisNameLaterality = "Laterality";
	protected static final String AxisNameProcedure = "Procedure";
	protected static final String AxisNameAnatomy = "Anatomy";

	/**
	 * There is one map per axis, static and so shared by all instances whatever server or validity
	 * each was built with. Keys are the name of the cached IHECode, taken from the first element
	 * of a server row, and lookups compare that name against the requested code. HashMap is not
	 * synchronized, so fills and lookups here take CacheLock.
	 */
	protected static final Map<String, AppcCacheEntry<IHECode>> CacheAppcModalities = new HashMap<String, AppcCacheEntry<IHECode>>(0);
	protected static final Map<String, AppcCacheEntry<IHECode>> CacheAppcLateralities = new HashMap<String, AppcCacheEntry<IHECode>>(0);
	protected static final Map<String, AppcCacheEntry<IHECode>> CacheAppcProcedures = new HashMap<String, AppcCacheEntry<IHECode>>(0);
	protected static final Map<String, AppcCacheEntry<IHECode>> CacheAppcAnatomies = new HashMap<String, AppcCacheEntry<IHECode>>(0);

	/**
	 * CacheLock guards the maps' contents. CacheLockLoad is held by the one thread running a
	 * server query, so other threads can see a load is in progress via tryLock, or block on lock
	 * until it ends. Both locks are reentrant, which lets the cache helpers lock again while their
	 * caller already holds CacheLock.
	 */
	protected static final Lock CacheLock = new ReentrantLockAppcCodeServerManager("Cache");
	protected static final Lock CacheLockLoad = new ReentrantLockAppcCodeServerManager("CacheLoad");

	/**
	 * This is the time of the last successful fill, and any value of zero or below means unset.
	 * When unset, isCacheExpired answers false, so emptiness alone decides whether to query.
	 */
	protected static long CacheCreationTimeInMillis = -1;

	/**
	 * Holds the failure of the most recent load, kept static so that threads which waited on
	 * CacheLockLoad can rethrow the loader's exception. It is cleared at the start of each load.
	 */
	protected static Exception CacheLoadError;

	/**
	 * Each loader binds one axis to its query method, to the schema stamped on every code it
	 * builds, and to the axis name its results are filed under.
	 */
	protected static final AppcCodeLoader AppcCodesLoaderModality = new AppcCodeLoader() {
		@Override
		public List<String[]> load(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
			return queryServer.getAppcCodesModality(codeToGet);
		}

		@Override
		protected String getSchema() {
			return "urn:oid:1.2.40.0.34.5.38.1";
		}

		@Override
		protected String getName() {
			return AxisNameModality;
		}
	};

	protected static final AppcCodeLoader AppcCodesLoaderLaterality = new AppcCodeLoader() {
		@Override
		public List<String[]> load(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
			return queryServer.getAppcCodesLaterality(codeToGet);
		}

		@Override
		protected String getSchema() {
			return "urn:oid:1.2.40.0.34.5.38.2";
		}

		@Override
		protected String getName() {
			return AxisNameLaterality;
		}
	};

	protected static final AppcCodeLoader AppcCodesLoaderProcedure = new AppcCodeLoader() {
		@Override
		public List<String[]> load(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
			return queryServer.getAppcCodesProcedure(codeToGet);
		}

		@Override
		protected String getSchema() {
			return "urn:oid:1.2.40.0.34.5.38.3";
		}

		@Override
		protected String getName() {
			return AxisNameProcedure;
		}
	};

	protected static final AppcCodeLoader AppcCodesLoaderAnatomy = new AppcCodeLoader() {
		@Override
		public List<String[]> load(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
			return queryServer.getAppcCodesAnatomy(codeToGet);
		}

		@Override
		protected String getSchema() {
			return "urn:oid:1.2.40.0.34.5.38.4";
		}

		@Override
		protected String getName() {
			return AxisNameAnatomy;
		}
	};

	/**
	 * These are per-instance settings. The validity used for the shared cache is that of whichever
	 * instance is asking.
	 */
	protected AppcCodeQueryServer queryServer;
	protected long cacheValidityInMs;
	protected boolean ignoreQueryErrors;
	protected boolean queryWithThreads;

	/**
	 * A new pool is assigned here for each threaded query and shut down when that query ends.
	 */
	protected ExecutorService threadExecutorService;

	/**
	 * Holds the load error seen by the latest single-code getAppcCodeMaps call on this instance;
	 * that call resets it on entry.
	 */
	protected Exception queryError;

	/**
	 * Leaves queryServer null and the validity, ignoreQueryErrors and queryWithThreads at
	 * zero/false.
	 */
	public AppcCodeServerManager() {
		super();
	}

	/**
	 * Every constructor below ends in the four-argument one. Those without flags pass false for
	 * both, and those given a cfg build a new AppcCodeQueryServer from it, which may throw. The
	 * validity comes from the cfg unless it is passed in.
	 */
	public AppcCodeServerManager(final AppcCodeQueryServerCfg cfg) throws Exception {
		this(cfg.getCacheValidityInMs(), new AppcCodeQueryServer(cfg));
	}

	public AppcCodeServerManager(final AppcCodeQueryServerCfg cfg, final boolean ignoreQueryErrors, final boolean queryWithThreads) throws Exception {
		this(cfg.getCacheValidityInMs(), new AppcCodeQueryServer(cfg), ignoreQueryErrors, queryWithThreads);
	}

	public AppcCodeServerManager(final long cacheValidityInMs, final AppcCodeQueryServerCfg cfg) throws Exception {
		this(cacheValidityInMs, new AppcCodeQueryServer(cfg));
	}

	public AppcCodeServerManager(final AppcCodeQueryServer queryServer) throws Exception {
		this(queryServer.getCfg().getCacheValidityInMs(), queryServer);
	}

	public AppcCodeServerManager(final AppcCodeQueryServer queryServer, final boolean ignoreQueryErrors, final boolean queryWithThreads) throws Exception {
		this(queryServer.getCfg().getCacheValidityInMs(), queryServer, ignoreQueryErrors, queryWithThreads);
	}

	public AppcCodeServerManager(final long cacheValidityInMs, final AppcCodeQueryServer queryServer) throws Exception {
		this(cacheValidityInMs, queryServer, false, false);
	}

	public AppcCodeServerManager(final long cacheValidityInMs, final AppcCodeQueryServer queryServer, final boolean ignoreQueryErrors, final boolean queryWithThreads) throws Exception {
		super();

		this.cacheValidityInMs = cacheValidityInMs;
		this.queryServer = queryServer;
		this.ignoreQueryErrors = ignoreQueryErrors;
		this.queryWithThreads = queryWithThreads;
	}

	/**
	 * A query is needed when the cache is expired or any one axis map is empty. The load path
	 * calls this twice: once before taking the load lock and once after.
	 */
	protected static boolean isQueryRequired(final long validityInMs) {
		if (Log.isTraceEnabled()) {
			Log.trace("IsQueryRequired");
		}

		final boolean isCacheExpired = isCacheExpired(validityInMs);
		final boolean isCacheEmpty = isCacheEmpty();
		final boolean isQueryRequired = isCacheExpired || isCacheEmpty;

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("IsQueryRequired: '").append(isQueryRequired).append("'").toString());
		}

		return isQueryRequired;
	}

	protected static boolean isCacheExpired(final long validityInMs) {
		return isCacheExpired(validityInMs, System.currentTimeMillis());
	}

	/**
	 * An unset creation time (zero or below) is reported as not expired, leaving the decision to
	 * isCacheEmpty.
	 */
	protected static boolean isCacheExpired(final long validityInMs, final long now) {
		if (Log.isTraceEnabled()) {
			Log.trace("IsCacheExpired'");
		}

		boolean expired = false;

		if (CacheCreationTimeInMillis <= 0) {
			expired = false;
		} else {
			final long cacheDate = CacheCreationTimeInMillis;

			expired = isDateExpired(cacheDate, validityInMs, now);
		}

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("IsCacheExpired: '").append(expired).append("'").toString());
		}

		return expired;
	}

	protected static boolean isDateExpired(final long toCheck, final long validityInMs) {
		return isDateExpired(toCheck, validityInMs, System.currentTimeMillis());
	}

	/**
	 * Expiry is strictly after creation plus validity. For example, with toCheck 1000 and validity
	 * 500, now 1500 is still valid and now 1501 is expired. A validity of 0 expires one
	 * millisecond after the fill.
	 */
	protected static boolean isDateExpired(final long toCheck, final long validityInMs, final long now) {
		if (Log.isTraceEnabled()) {
			Log.trace("IsDateExpired'");

			Log.trace(new StringBuilder("ToCheck: '").append(toCheck).append("'").toString());
			Log.trace(new StringBuilder("Now: '").append(now).append("'").toString());
			Log.trace(new StringBuilder("ValidityInMs: '").append(validityInMs).append("'").toString());
		}

		// If toCheck plus validityInMs exceeds Long.MAX_VALUE, the sum wraps negative and every
		// later check reports expired.
		final long expireDate = toCheck + validityInMs;

		if (Log.isTraceEnabled()) {
			Log.trace(new StringBuilder("ExpireDate: '").append(expireDate).append("'").toString());
		}

		final boolean isExpired = now > expireDate;

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("IsDateExpired: '").append(isExpired).append("'").toString());
		}

		return isExpired;
	}

	/**
	 * Starts from a fresh result map.
	 */
	public Map<String, Map<String, IHECode>> getAppcCodeMaps(final String codeToGet) throws Exception {
		return getAppcCodeMaps(codeToGet, null);
	}

	/**
	 * Returns toAddTo, or a new map when it is null, with up to four groups added for codeToGet:
	 * "appcModalities", "appcLateralities", "appcProcedures" and "appcAnatomies". Each group holds
	 * a one-entry map from codeToGet to the code found on that axis, and an axis with no hit adds
	 * nothing. The cache may be reloaded first. A load failure, or any other exception in the
	 * lookup, is rethrown unless ignoreQueryErrors is set, in which case the map comes back
	 * without this code's entries.
	 */
	protected Map<String, Map<String, IHECode>> getAppcCodeMaps(final String codeToGet, Map<String, Map<String, IHECode>> toAddTo) throws Exception {
		if (Log.isTraceEnabled()) {
			Log.trace(new StringBuilder("GetAppcCodeMaps for '").append(codeToGet).append("'").toString());
		}

		Map<String, Map<String, IHECode>> appcCodeMapToUse = toAddTo;

		// The reset is per call, so queryError only reflects this code's load outcome.
		this.queryError = null;
		if (appcCodeMapToUse == null) {
			appcCodeMapToUse = new HashMap<String, Map<String, IHECode>>(4);
		}

		IHECode appcCodeMapEntryModality = null;
		IHECode appcCodeMapEntryLaterality = null;
		IHECode appcCodeMapEntryProcedure = null;
		IHECode appcCodeMapEntryAnatomy = null;

		try {
			// This is the fast path: with a filled, unexpired cache, no lock but CacheLock is
			// touched.
			if (isQueryRequired(this.cacheValidityInMs)) {
				if (Log.isDebugEnabled()) {
					Log.debug("Cache is empty (initial state?) or expired -> AppcCodeServer query required");
				}

				// only the thread holding the load lock queries the server; the others use the cache or wait while it is empty
				boolean havingLoadLock = false;
				try {
					// tryLock returns at once, so at most one thread runs the query while the rest
					// decide below whether to wait.
					havingLoadLock = CacheLockLoad.tryLock();

					if (Log.isDebugEnabled()) {
						Log.debug(new StringBuilder("HavingLoadLock '").append(havingLoadLock).append("'").toString());
					}

					if (havingLoadLock) {
						if (Log.isDebugEnabled()) {
							Log.debug("Recheck if the query is still required");
						}

						// This recheck matters because another thread may have finished a load
						// between the first check and this thread winning the lock; without it,
						// the server would be queried again for nothing.
						if (isQueryRequired(this.cacheValidityInMs)) {
							if (Log.isDebugEnabled()) {
								Log.debug("Reset Error-State for new query");
							}

							// The old error is cleared before querying so that a waiter cannot
							// rethrow a failure left by an earlier load.
							CacheLoadError = null;
							try {
								if (Log.isDebugEnabled()) {
									Log.debug("I have the LoadLock -> doing the AppcCodeServer query now");
								}

								List<IHECode> queryResultModality = null;
								List<IHECode> queryResultLaterality = null;
								List<IHECode> queryResultProcedure = null;
								List<IHECode> queryResultAnatomy = null;

								// The network query runs without CacheLock, so lookups by other
								// threads keep being served from the current contents meanwhile.
								final HashMap<String, List<IHECode>> queryResult = queryAppcCodes(codeToGet, this.queryWithThreads);

								if (Log.isDebugEnabled()) {
									if (queryResult != null) {
										Log.debug(new StringBuilder("QueryResult-Size: '").append(queryResult.size()).append("'").toString());
									}
									Log.debug(new StringBuilder("QueryResult:\n").append(queryResult).toString());
								}

								// An axis whose result was empty or null was never put into
								// queryResult, so its get here yields null.
								queryResultModality = queryResult.get(AxisNameModality);
								queryResultLaterality = queryResult.get(AxisNameLaterality);
								queryResultProcedure = queryResult.get(AxisNameProcedure);
								queryResultAnatomy = queryResult.get(AxisNameAnatomy);

								// Only a warning is logged. An axis left empty keeps isCacheEmpty
								// true, so the next call queries the server again.
								if (!hasListEntries(queryResultModality) || !hasListEntries(queryResultLaterality) || !hasListEntries(queryResultProcedure) || !hasListEntries(queryResultAnatomy)) {
									Log.warn("AppcCodeServer query did not return a result for all axes");
								}

								List<AppcCacheEntry<IHECode>> cacheEntriesModality = null;
								List<AppcCacheEntry<IHECode>> cacheEntriesLaterality = null;
								List<AppcCacheEntry<IHECode>> cacheEntriesProcedure = null;
								List<AppcCacheEntry<IHECode>> cacheEntriesAnatomy = null;

								// Entries are built before CacheLock is taken, which keeps the
								// locked section short. A null axis list gives null, which
								// addCacheEntries treats as nothing to add.
								cacheEntriesModality = createCacheEntries(queryResultModality);
								cacheEntriesLaterality = createCacheEntries(queryResultLaterality);
								cacheEntriesProcedure = createCacheEntries(queryResultProcedure);
								cacheEntriesAnatomy = createCacheEntries(queryResultAnatomy);

								try {
									// The clear and the four refills run under a single hold of
									// CacheLock, so lookups that take the lock see either the old
									// contents or the new ones, never a mix.
									CacheLock.lock();
									clearCacheAll();
									addCacheEntries(AxisNameModality, CacheAppcModalities, cacheEntriesModality);
									addCacheEntries(AxisNameLaterality, CacheAppcLateralities, cacheEntriesLaterality);
									addCacheEntries(AxisNameProcedure, CacheAppcProcedures, cacheEntriesProcedure);
									addCacheEntries(AxisNameAnatomy, CacheAppcAnatomies, cacheEntriesAnatomy);
									// This must come after clearCacheAll, because each clearCache
									// resets the creation time to -1. Setting it earlier would
									// leave the cache unset and make every call re-check emptiness
									// only.
									setCacheCreationTime();
								} finally {
									CacheLock.unlock();
								}
							} catch(Exception e) {
								// The error is stored for waiting threads, recorded on this
								// instance, then rethrown. The finally below releases the load
								// lock, and the outer catch decides whether to suppress the error.
								CacheLoadError = e;
								this.queryError = CacheLoadError;
								throw e;
							}
						} else {
							if (Log.isDebugEnabled()) {
								Log.debug("Query not needed anymore");
							}
						}
					} else {
						if (Log.isDebugEnabled()) {
							Log.debug("Someone else is currently doing the AppcCodeServer query");
						}

						// Here another thread is loading. A non-empty cache is used as it is, even
						// if expired, rather than waiting. Only an empty cache makes this thread
						// block.
						if (isCacheEmpty()) {
							if (Log.isDebugEnabled()) {
								Log.debug("The Cache is currently empty (inital state?) -> waiting for the AppcCodeServer query to finish");
							}
							try {
								// lock blocks until the loading thread releases CacheLockLoad.
								// CacheLoadError then tells whether that load failed. The lock is
								// released again straight away without re-querying.
								CacheLockLoad.lock();
								this.queryError = CacheLoadError;
								if (CacheLoadError != null) {
									Log.error("There was a problem with the AppcCodeServer query");
									throw CacheLoadError;
								} else {
									if (Log.isDebugEnabled()) {
										Log.debug("The AppcCodeServer query is finished -> getting the values now");
									}
								}
							} finally {
								CacheLockLoad.unlock();
							}
						} else {
							if (Log.isDebugEnabled()) {
								Log.debug("The Cache is not empty -> using the values from the Cache");
							}
						}
					}
				} finally {
					// The lock is only released when it was won by tryLock above; the waiting
					// branch already released its own acquisition.
					if (havingLoadLock) {
						CacheLockLoad.unlock();
					}
				}
			}

			try {
				// The same codeToGet is looked up on all four axes, and an axis without that key
				// yields null.
				CacheLock.lock();

				if (Log.isDebugEnabled()) {
					Log.debug("Get the values from the Cache");
				}

				appcCodeMapEntryModality = getAppcCodeFromCacheModality(codeToGet);
				appcCodeMapEntryLaterality = getAppcCodeFromCacheLaterality(codeToGet);
				appcCodeMapEntryProcedure = getAppcCodeFromCacheProcedure(codeToGet);
				appcCodeMapEntryAnatomy = getAppcCodeFromCacheAnatomy(codeToGet);
			} finally {
				CacheLock.unlock();
			}
		} catch (final Exception e) {
			// Catches load failures, failures rethrown from a waited-for load, and anything thrown
			// during lookup.
			Log.error(new StringBuilder("There was a problem with the AppcCodeServer-Query for code '").append(codeToGet).append("' to '").append(this.queryServer.getCfg().getUrl()).append("'").toString());

			if (Log.isInfoEnabled()) {
				Log.info(new StringBuilder("IgnoreAppcCodeServerErrors: '").append(this.ignoreQueryErrors).append("'").toString());
			}

			// With errors ignored, all four values are forced to null, so nothing is added for
			// this code. If the failure came from a load, queryError still carries it for the
			// array variant's result.
			if (this.ignoreQueryErrors) {
				Log.error("Suppressed Error: ", e);

				appcCodeMapEntryModality = null;
				appcCodeMapEntryLaterality = null;
				appcCodeMapEntryProcedure = null;
				appcCodeMapEntryAnatomy = null;
			} else {
				throw e;
			}
		}

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("Found Values for Code '").append(codeToGet).append("': ").toString());
			Log.debug(new StringBuilder("Value for Modality: '").append(appcCodeMapEntryModality).append("'").toString());
			Log.debug(new StringBuilder("Value for Laterality: '").append(appcCodeMapEntryLaterality).append("'").toString());
			Log.debug(new StringBuilder("Value for Procedure: '").append(appcCodeMapEntryProcedure).append("'").toString());
			Log.debug(new StringBuilder("Value for Anatomy: '").append(appcCodeMapEntryAnatomy).append("'").toString());
		}

		Map<String, IHECode> mapToAdd = null;
		// Synchronizing on the target map stops callers that share one toAddTo map across threads
		// from interleaving their additions. For example, codeToGet "X" with hits on modality and
		// anatomy adds {"X"=modality} under "appcModalities" and {"X"=anatomy} under
		// "appcAnatomies".
		synchronized (appcCodeMapToUse) {
			if (Log.isDebugEnabled()) {
				Log.debug(new StringBuilder("Adding found Values to final ResultMap (").append(System.identityHashCode(appcCodeMapToUse)).append(")").toString());
			}

			if (appcCodeMapEntryModality != null) {
				mapToAdd = new HashMap<String, IHECode>(1);
				mapToAdd.put(codeToGet, appcCodeMapEntryModality);
				AppcUtils.addEntryToMap(appcCodeMapToUse, "appcModalities", mapToAdd);
			}

			if (appcCodeMapEntryLaterality != null) {
				mapToAdd = new HashMap<String, IHECode>(1);
				mapToAdd.put(codeToGet, appcCodeMapEntryLaterality);
				AppcUtils.addEntryToMap(appcCodeMapToUse, "appcLateralities", mapToAdd);
			}

			if (appcCodeMapEntryProcedure != null) {
				mapToAdd = new HashMap<String, IHECode>(1);
				mapToAdd.put(codeToGet, appcCodeMapEntryProcedure);
				AppcUtils.addEntryToMap(appcCodeMapToUse, "appcProcedures", mapToAdd);
			}

			if (appcCodeMapEntryAnatomy != null) {
				mapToAdd = new HashMap<String, IHECode>(1);
				mapToAdd.put(codeToGet, appcCodeMapEntryAnatomy);
				AppcUtils.addEntryToMap(appcCodeMapToUse, "appcAnatomies", mapToAdd);
			}
		}

		return appcCodeMapToUse;
	}

	/**
	 * Returns null for a null or empty list. Otherwise each code is wrapped in one entry stamped
	 * with the current time, in list order.
	 */
	protected static List<AppcCacheEntry<IHECode>> createCacheEntries(final List<IHECode> codes) {
		List<AppcCacheEntry<IHECode>> cacheEntries = null;

		if ((codes != null) && !codes.isEmpty()) {
			cacheEntries = new ArrayList<AppcCacheEntry<IHECode>>(codes.size());

			for (final IHECode current : codes) {
				cacheEntries.add(new AppcCacheEntry<IHECode>(current));
			}
		} else {
			return cacheEntries;
		}

		return cacheEntries;
	}

	/**
	 * Treats null and empty alike, which is how an axis with no result is detected.
	 */
	protected static boolean hasListEntries(final List<?> list) {
		boolean hasEntries = false;

		if ((list != null) && !list.isEmpty()) {
			hasEntries = true;
		}

		return hasEntries;
	}

	/**
	 * Threads one result map through the codes in array order, so every code's groups land in the
	 * same map. A null or empty array returns toAddTo unchanged. The error in the result is
	 * this.queryError as left by the last call, since each single-code call resets it. Without
	 * ignoreQueryErrors, the first exception stops the loop and leaves earlier codes' entries in
	 * the map.
	 */
	public AppcCodeServerResult getAppcCodeMaps(final String[] codesToGet, final Map<String, Map<String, IHECode>> toAddTo) throws Exception {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("GetAppcCodeMaps for '").append(Arrays.toString(codesToGet)).append("'").toString());
		}

		Map<String, Map<String, IHECode>> appcCodeMapToUse = toAddTo;

		if ((codesToGet != null) && (codesToGet.length > 0)) {
			for(int i = 0; i < codesToGet.length; i++) {
				final String currentCodeToGet = codesToGet[i];

				if (Log.isDebugEnabled()) {
					Log.debug(new StringBuilder("CurrentCodeToGet-").append(i).append(": '").append(currentCodeToGet).append("'").toString());
				}

				appcCodeMapToUse = getAppcCodeMaps(currentCodeToGet, appcCodeMapToUse);
			}
		}

		return new AppcCodeServerResult(appcCodeMapToUse, this.queryError);
	}

	public AppcCodeServerResult getAppcCodeMaps(final String[] codesToGet) throws Exception {
		return getAppcCodeMaps(codesToGet, null);
	}

	protected static List<IHECode> loadAppcCodesForAxisModality(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
		return loadAppcCodesForAxis(AxisNameModality, queryServer, codeToGet, AppcCodesLoaderModality);
	}

	protected static List<IHECode> loadAppcCodesForAxisLaterality(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
		return loadAppcCodesForAxis(AxisNameLaterality, queryServer, codeToGet, AppcCodesLoaderLaterality);
	}

	protected static List<IHECode> loadAppcCodesForAxisProcedure(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
		return loadAppcCodesForAxis(AxisNameProcedure, queryServer, codeToGet, AppcCodesLoaderProcedure);
	}

	protected static List<IHECode> loadAppcCodesForAxisAnatomy(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
		return loadAppcCodesForAxis(AxisNameAnatomy, queryServer, codeToGet, AppcCodesLoaderAnatomy);
	}

	/**
	 * axisName is used only in the trace message; the loader decides which axis is queried.
	 */
	protected static List<IHECode> loadAppcCodesForAxis(final String axisName, final AppcCodeQueryServer queryServer, final String codeToGet,
			final AppcCodeLoader loader)
					throws Exception {
		if (Log.isTraceEnabled()) {
			Log.trace(new StringBuilder("LoadAppcCode: '").append(codeToGet).append("' for '").append(axisName).append("'").toString());
		}

		return loader.loadAppcCodes(queryServer, codeToGet);
	}

	/**
	 * Both paths return a non-null map that holds only the axes with a non-empty result.
	 */
	protected HashMap<String, List<IHECode>> queryAppcCodes(final String codeToGet, final boolean queryWithThreads) throws Exception {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("QueryAppcCodes: '").append(codeToGet).append("'").toString());
		}

		HashMap<String, List<IHECode>> results = null;

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("QueryWithThreads: '").append(queryWithThreads).append("'").toString());
		}

		if (queryWithThreads) {
			results = queryAppcCodesWithThreads(codeToGet);
		} else {
			results = queryAppcCodesWithoutThreads(codeToGet);
		}

		return results;
	}

	/**
	 * The axes are queried one after another. An exception on any axis aborts the rest, and no
	 * partial map is returned.
	 */
	protected HashMap<String, List<IHECode>> queryAppcCodesWithoutThreads(final String codeToGet) throws Exception {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("QueryAppcCodesWithoutThreads: '").append(codeToGet).append("'").toString());
		}

		final HashMap<String, List<IHECode>> results = new HashMap<String, List<IHECode>>(4);
		List<IHECode> resultAxis = null;

		resultAxis = loadAppcCodesForAxisModality(this.queryServer, codeToGet);
		addAxisResultToResults(AxisNameModality, resultAxis, results);

		resultAxis = loadAppcCodesForAxisLaterality(this.queryServer, codeToGet);
		addAxisResultToResults(AxisNameLaterality, resultAxis, results);

		resultAxis = loadAppcCodesForAxisProcedure(this.queryServer, codeToGet);
		addAxisResultToResults(AxisNameProcedure, resultAxis, results);

		resultAxis = loadAppcCodesForAxisAnatomy(this.queryServer, codeToGet);
		addAxisResultToResults(AxisNameAnatomy, resultAxis, results);

		return results;
	}

	/**
	 * Four tasks run on a pool of four threads, so all axes are queried at once. invokeAll blocks
	 * until every task finishes. get rethrows a task's exception wrapped in ExecutionException,
	 * which stops processing of the remaining results. The finally shuts the pool down even when a
	 * task failed.
	 */
	protected HashMap<String, List<IHECode>> queryAppcCodesWithThreads(final String codeToGet) throws Exception {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("QueryAppcCodesWithThreads: '").append(codeToGet).append("'").toString());
		}

		final HashMap<String, List<IHECode>> results = new HashMap<String, List<IHECode>>(4);

		try {
			final List<Callable<AppcQueryThreadResult>> threadsToStart = createQueryThreads(this.queryServer, codeToGet);

			if (Log.isDebugEnabled()) {
				Log.debug("Creating new ThreadExecutorService");
			}

			this.threadExecutorService = Executors.newFixedThreadPool(4);

			if (Log.isDebugEnabled()) {
				Log.debug("Invoking Threads now -> waiting for them to finish ...");
			}

			final List<Future<AppcQueryThreadResult>> threadsFinished = this.threadExecutorService.invokeAll(threadsToStart);

			if (Log.isDebugEnabled()) {
				Log.debug("Threads finished -> process results now");
			}

			for (final Future<AppcQueryThreadResult> current : threadsFinished) {
				final AppcQueryThreadResult threadResult = current.get();
				if (threadResult != null) {
					final String resultName = threadResult.getName();

					if (Log.isDebugEnabled()) {
						Log.debug(new StringBuilder("Processing Thread-Result for '").append(resultName).append("'").toString());
					}

					final List<IHECode> resultAxis = threadResult.getResult();

					addAxisResultToResults(resultName, resultAxis, results);
				} else {
					Log.warn("No Thread-Result available");
				}
			}

			return results;
		} finally {
			this.threadExecutorService.shutdown();
		}
	}

	/**
	 * Only non-empty lists are stored. A missing key is therefore how callers learn that an axis
	 * returned nothing.
	 */
	protected static void addAxisResultToResults(final String resultName, final List<IHECode> resultAxis, final HashMap<String, List<IHECode>> results) {
		if (resultAxis == null || resultAxis.isEmpty()) {
			Log.warn("No Appc-Results available");
		} else {
			results.put(resultName, resultAxis);
		}
	}

	protected static List<Callable<AppcQueryThreadResult>> createQueryThreads(final AppcCodeQueryServer queryServer, final String codeToGet) {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("CreateQueryThreads for: '").append(codeToGet).append("'").toString());
		}

		final List<Callable<AppcQueryThreadResult>> threads = new ArrayList<Callable<AppcQueryThreadResult>>(4);
		threads.add(createQueryThreadModality(queryServer, codeToGet));
		threads.add(createQueryThreadLaterality(queryServer, codeToGet));
		threads.add(createQueryThreadProcedure(queryServer, codeToGet));
		threads.add(createQueryThreadAnatomy(queryServer, codeToGet));

		return threads;
	}

	protected static Callable<AppcQueryThreadResult> createQueryThreadModality(final AppcCodeQueryServer queryServer, final String codeToGet) {
		return createQueryThread(AxisNameModality, queryServer, codeToGet, AppcCodesLoaderModality);
	}

	protected static Callable<AppcQueryThreadResult> createQueryThreadLaterality(final AppcCodeQueryServer queryServer, final String codeToGet) {
		return createQueryThread(AxisNameLaterality, queryServer, codeToGet, AppcCodesLoaderLaterality);
	}

	protected static Callable<AppcQueryThreadResult> createQueryThreadProcedure(final AppcCodeQueryServer queryServer, final String codeToGet) {
		return createQueryThread(AxisNameProcedure, queryServer, codeToGet, AppcCodesLoaderProcedure);
	}

	protected static Callable<AppcQueryThreadResult> createQueryThreadAnatomy(final AppcCodeQueryServer queryServer, final String codeToGet) {
		return createQueryThread(AxisNameAnatomy, queryServer, codeToGet, AppcCodesLoaderAnatomy);
	}

	/**
	 * The callable captures its arguments and tags its result with axisName, which is the key the
	 * result is filed under in queryAppcCodesWithThreads.
	 */
	protected static Callable<AppcQueryThreadResult> createQueryThread(final String axisName, final AppcCodeQueryServer queryServer, final String codeToGet,
			final AppcCodeLoader loader) {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("Create new Thread for: '").append(axisName).append("'").toString());
		}

		return new Callable<AppcQueryThreadResult>() {
			@Override
			public AppcQueryThreadResult call() throws Exception {
				final List<IHECode> result = loadAppcCodesForAxis(axisName, queryServer, codeToGet, loader);
				return new AppcQueryThreadResult(axisName, result);
			}
		};
	}

	/**
	 * Pairs the accumulated result map with the load error. Both can be non-null together when
	 * errors are being ignored.
	 */
	public static class AppcCodeServerResult {
		protected Map<String, Map<String, IHECode>> result;
		protected Exception error;

		public AppcCodeServerResult() {
			super();
		}

		public AppcCodeServerResult(final Map<String, Map<String, IHECode>> result, final Exception error) {
			super();
			this.result = result;
			this.error = error;
		}

		public Map<String, Map<String, IHECode>> getResult() {
			return this.result;
		}

		public void setResult(final Map<String, Map<String, IHECode>> result) {
			this.result = result;
		}

		public Exception getError() {
			return this.error;
		}

		public void setError(final Exception error) {
			this.error = error;
		}

		@Override
		public String toString() {
			return String.format("AppcCodeServerResult [result=%s, error=%s]", this.result, this.error);
		}
	}

	/**
	 * Carries an axis name and that axis's codes. The list is null when the loader got nothing
	 * back.
	 */
	protected static class AppcQueryThreadResult {
		protected String name;
		protected List<IHECode> result;

		public AppcQueryThreadResult() {
			super();
		}

		public AppcQueryThreadResult(final String name, final List<IHECode> result) {
			super();
			this.name = name;
			this.result = result;
		}

		public String getName() {
			return this.name;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public List<IHECode> getResult() {
			return this.result;
		}

		public void setResult(final List<IHECode> result) {
			this.result = result;
		}
	}

	/**
	 * Wraps a cached value with a timestamp, defaulting to the time of creation. addCacheEntries
	 * blanks a displaced entry by setting data to null and date to -1.
	 */
	protected static class AppcCacheEntry<T> {
		protected long date;
		protected T data;

		public AppcCacheEntry(final T data) {
			this(data, System.currentTimeMillis());
		}

		public AppcCacheEntry(final T data, final long date) {
			super();
			this.data = data;
			this.date = date;
		}

		public long getDate() {
			return this.date;
		}

		public void setDate(final long date) {
			this.date = date;
		}

		public T getData() {
			return this.data;
		}

		public void setData(final T data) {
			this.data = data;
		}

		@Override
		public String toString() {
			return String.format("AppcCacheEntry [date=%s, data=%s]", this.date, this.data);
		}
	}

	/**
	 * Each check throws IllegalArgumentException on null and otherwise returns true, so it can be
	 * used inside an expression.
	 */
	protected static boolean checkHttpClient(final HttpClient httpClient) {
		checkNotNull(httpClient, "Provided HTTPClient is NULL!");

		return true;
	}

	protected static boolean checkAppcCodeQueryServer(final AppcCodeQueryServer queryServer) {
		checkNotNull(queryServer, "Provided AppcCodeQueryServer is NULL!");

		return true;
	}

	protected static boolean checkNotNull(final Object toCheck, final String errorMessage) {
		if (toCheck == null) {
			throw new IllegalArgumentException(errorMessage);
		}

		return true;
	}

	protected static boolean checkCfg(final AppcCodeQueryServerCfg cfg) {
		checkNotNull(cfg, "Provided AppcCodeQueryServerCfg is NULL!");

		return true;
	}

	/**
	 * CacheLock is taken here and then taken again, reentrantly, by each clearCache. Each of those
	 * clears also resets the creation time.
	 */
	protected static void clearCacheAll() {
		if (Log.isTraceEnabled()) {
			Log.trace("ClearCache All");
		}

		try {
			CacheLock.lock();

			clearCacheModalities();
			clearCacheLateralities();
			clearCacheProcedures();
			clearCacheAnatomies();
		} finally {
			CacheLock.unlock();
		}
	}

	protected static void clearCacheModalities() {
		clearCache(CacheAppcModalities, AxisNameModality);
	}

	protected static void clearCacheLateralities() {
		clearCache(CacheAppcLateralities, AxisNameLaterality);
	}

	protected static void clearCacheProcedures() {
		clearCache(CacheAppcProcedures, AxisNameProcedure);
	}

	protected static void clearCacheAnatomies() {
		clearCache(CacheAppcAnatomies, AxisNameAnatomy);
	}

	/**
	 * A null name only changes the debug message.
	 */
	protected static void clearCache(final Map<String, AppcCacheEntry<IHECode>> cache) {
		clearCache(cache, null);
	}

	/**
	 * The creation time is reset with the map, so a cleared cache is never treated as freshly
	 * loaded until setCacheCreationTime runs again.
	 */
	protected static void clearCache(final Map<String, AppcCacheEntry<IHECode>> cache, final String cacheName) {
		if (Log.isTraceEnabled()) {
			Log.trace("Clear specific Cache");
		}

		try {
			CacheLock.lock();

			if (Log.isDebugEnabled()) {
				if (cacheName == null || cacheName.trim().isEmpty()) {
					Log.debug("ClearCache");
				} else {
					Log.debug(new StringBuilder("ClearCache '").append(cacheName).append("' (").append(System.identityHashCode(cache)).append(")").toString());
				}
			}

			cache.clear();

			resetCacheCreationTime();
		} finally {
			CacheLock.unlock();
		}
	}

	/**
	 * Reports empty when any single axis map is empty, stopping at the first empty one. So if the
	 * server never returns codes for some axis, every call counts as needing a query.
	 */
	protected static boolean isCacheEmpty() {
		if (Log.isTraceEnabled()) {
			Log.trace("IsCacheEmpty");
		}

		final boolean isCacheEmpty = isCacheEmptyModalities() || isCacheEmptyLateralities() || isCacheEmptyProcedures() || isCacheEmptyAnatomies();

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("IsCacheEmpty: '").append(isCacheEmpty).append("'").toString());
		}

		return isCacheEmpty;
	}

	protected static boolean isCacheEmpty(final Map<String, AppcCacheEntry<IHECode>> cache) {
		return cache.isEmpty();
	}

	protected static boolean isCacheEmptyModalities() {
		return isCacheEmpty(CacheAppcModalities);
	}

	protected static boolean isCacheEmptyLateralities() {
		return isCacheEmpty(CacheAppcLateralities);
	}

	protected static boolean isCacheEmptyProcedures() {
		return isCacheEmpty(CacheAppcProcedures);
	}

	protected static boolean isCacheEmptyAnatomies() {
		return isCacheEmpty(CacheAppcAnatomies);
	}

	/**
	 * Locks by default; the five-argument form lets a caller that already holds CacheLock skip the
	 * lock.
	 */
	protected static AppcCacheEntry<IHECode> addCacheEntry(final String axisName, final Map<String, AppcCacheEntry<IHECode>> cache, final String key, final AppcCacheEntry<IHECode> value) {
		return addCacheEntry(axisName, cache, key, value, true);
	}

	/**
	 * Returns the entry that was previously stored under key, or null if there was none.
	 */
	protected static AppcCacheEntry<IHECode> addCacheEntry(final String axisName, final Map<String, AppcCacheEntry<IHECode>> cache, final String key, final AppcCacheEntry<IHECode> value,
			final boolean lock) {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("AddCacheEntry for '").append(key).append("' to Cache '").append(axisName).append("' (").append(System.identityHashCode(cache)).append(")").toString());
		}

		try {
			if (lock) {
				CacheLock.lock();
			}

			if (Log.isDebugEnabled()) {
				Log.debug(new StringBuilder("Adding CacheEntry: '").append(value).append("'").toString());
			}

			return cache.put(key, value);
		} finally {
			if (lock) {
				CacheLock.unlock();
			}
		}
	}

	protected static void addCacheEntries(final String axisName, final Map<String, AppcCacheEntry<IHECode>> cache, final List<AppcCacheEntry<IHECode>> values) {
		addCacheEntries(axisName, cache, values, true);
	}

	/**
	 * Entries are keyed by the wrapped code's name. Entries built from loader output always hold a
	 * code, because loadAppcCodes drops null codes. A null or empty list adds nothing.
	 */
	protected static void addCacheEntries(final String axisName, final Map<String, AppcCacheEntry<IHECode>> cache, final List<AppcCacheEntry<IHECode>> values, final boolean lock) {
		try {
			if (lock) {
				CacheLock.lock();
			}

			if ((values != null) && !values.isEmpty()) {
				for (final AppcCacheEntry<IHECode> current : values) {
					// The lock flag is passed on, so with lock true the nested call takes
					// CacheLock a second time, reentrantly.
					AppcCacheEntry<IHECode> oldEntry = addCacheEntry(axisName, cache, current.getData().name, current, lock);

					// Two codes with the same name in one batch collide here. The later one stays
					// in the map, and the earlier entry is blanked.
					if (oldEntry != null) {
						oldEntry.setData(null);
						oldEntry.setDate(-1);

						oldEntry = null;
					}
				}
			} else {
				return;
			}
		} finally {
			if (lock) {
				CacheLock.unlock();
			}
		}
	}

	/**
	 * Called only after a refill has completed under CacheLock.
	 */
	protected static void setCacheCreationTime() {
		if (Log.isTraceEnabled()) {
			Log.trace("SetCacheCreationTime");
		}

		CacheCreationTimeInMillis = System.currentTimeMillis();
	}

	/**
	 * An unset time is left as is.
	 */
	protected static void resetCacheCreationTime() {
		if (CacheCreationTimeInMillis > 0) {
			if (Log.isTraceEnabled()) {
				Log.trace("Reset CacheCreationTime");
			}

			CacheCreationTimeInMillis = -1;
		}
	}

	/**
	 * Returns the cached code for key, or null when there is no entry or the entry was blanked.
	 */
	protected static IHECode getAppcCodeFromCache(final String axisName, final Map<String, AppcCacheEntry<IHECode>> cache, final String key) {
		if (Log.isTraceEnabled()) {
			Log.trace("GetAppcCodeFromCache");
		}

		IHECode appcCode = null;
		// This always locks, which is reentrant when the caller in getAppcCodeMaps already holds
		// CacheLock.
		final AppcCacheEntry<IHECode> cacheEntry = getCacheEntry(axisName, cache, key, true);
		if (cacheEntry != null) {
			appcCode = cacheEntry.getData();
		}

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("AppcCode from Cache: '").append(appcCode).append("'").toString());
		}

		return appcCode;
	}

	protected static IHECode getAppcCodeFromCacheModality(final String key) {
		return getAppcCodeFromCache(AxisNameModality, CacheAppcModalities, key);
	}

	protected static IHECode getAppcCodeFromCacheLaterality(final String key) {
		return getAppcCodeFromCache(AxisNameLaterality, CacheAppcLateralities, key);
	}

	protected static IHECode getAppcCodeFromCacheProcedure(final String key) {
		return getAppcCodeFromCache(AxisNameProcedure, CacheAppcProcedures, key);
	}

	protected static IHECode getAppcCodeFromCacheAnatomy(final String key) {
		return getAppcCodeFromCache(AxisNameAnatomy, CacheAppcAnatomies, key);
	}

	/**
	 * Locks by default.
	 */
	protected static AppcCacheEntry<IHECode> getCacheEntry(final String axisName, final Map<String, AppcCacheEntry<IHECode>> cache, final String key) {
		return getCacheEntry(axisName, cache, key, true);
	}

	protected static AppcCacheEntry<IHECode> getCacheEntry(final String axisName, final Map<String, AppcCacheEntry<IHECode>> cache, final String key, final boolean lock) {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuilder("GetCacheEntry for '").append(key).append("' from Cache '").append(axisName).append("' (").append(System.identityHashCode(cache)).append(")").toString());
		}

		try {
			if (lock) {
				CacheLock.lock();
			}

			return cache.get(key);
		} finally {
			if (lock) {
				CacheLock.unlock();
			}
		}
	}

	/**
	 * Subclasses supply the raw server call, the schema and the axis name. loadAppcCodes turns raw
	 * rows into IHECodes.
	 */
	protected abstract static class AppcCodeLoader {

		protected abstract List<String[]> load(AppcCodeQueryServer queryServer, String codeToGet) throws Exception;
		protected abstract String getSchema();
		protected abstract String getName();

		/**
		 * Returns null when the server gives back null or an empty list. Null rows are skipped, so
		 * the list can end up shorter than the server's answer, or empty. A malformed row throws
		 * and discards the whole axis.
		 */
		public List<IHECode> loadAppcCodes(final AppcCodeQueryServer queryServer, final String codeToGet) throws Exception {
			List<IHECode> appcCodes = null;

			final List<String[]> appcCodesFromCodeServer = load(queryServer, codeToGet);

			if (appcCodesFromCodeServer != null && !appcCodesFromCodeServer.isEmpty()) {
				appcCodes = new ArrayList<IHECode>(appcCodesFromCodeServer.size());

				for (final String[] currentAppcCodeFromCodeServer : appcCodesFromCodeServer) {
					final IHECode appcCode = createIHECodeFromAppcCode(currentAppcCodeFromCodeServer);

					if (appcCode != null) {
						appcCodes.add(appcCode);
					}
				}
			} else {
				return appcCodes;
			}

			return appcCodes;
		}

		/**
		 * Rows with fewer than four elements throw, but only the first three are read, and the
		 * schema comes from the loader. For example, a row {"n", "c", "d", "e"} becomes
		 * IHECode("n", schema, "c", "d"). A null row gives null.
		 */
		protected IHECode createIHECodeFromAppcCode(final String[] appcCodeFromCodeServer) throws Exception {
			IHECode appcCode = null;

			if (appcCodeFromCodeServer != null) {
				if (appcCodeFromCodeServer.length < 4) {
					throw new Exception(new StringBuilder("Returned AppcCode from AppcCodeServer is malformed! Expected index size '4', but was '").append(appcCodeFromCodeServer.length).append("'").toString());
				}

				final String codeName = appcCodeFromCodeServer[0];
				final String code = appcCodeFromCodeServer[1];
				final String display = appcCodeFromCodeServer[2];
				final String schema = getSchema();

				appcCode = new IHECode(codeName, schema, code, display);
			}

			return appcCode;
		}
	}

	/**
	 * A fair ReentrantLock that adds trace logging. ReentrantLock's untimed tryLock does not
	 * honour fairness, so the load-lock race can be won ahead of queued threads.
	 */
	public static class ReentrantLockAppcCodeServerManager extends ReentrantLock {

		private static final long serialVersionUID = 6125783191093800378L;

		protected String name;

		public ReentrantLockAppcCodeServerManager(final String name) {
			super(true);

			this.name = name;
		}

		@Override
		public void lock() {
			// "Waiting" and "acquired" are logged only on a first acquisition. Nested reentrant
			// acquisitions take the else branch and log nothing.
			if (Log.isTraceEnabled() && !isHeldByCurrentThread()) {
				Log.trace(new StringBuilder("Waiting for ").append(this.name).append("-Lock...").toString());
				super.lock();
				Log.trace(new StringBuilder(String.valueOf(this.name)).append("-Lock acquired").toString());
			} else {
				super.lock();
			}
		}

		@Override
		public void unlock() {
			super.unlock();

			// "Freed" is logged only once the hold count reaches zero, not on each nested release.
			if (Log.isTraceEnabled() && !isHeldByCurrentThread()) {
				Log.trace(new StringBuilder(String.valueOf(this.name)).append("-Lock freed").toString());
			}
		}

		@Override
		public boolean tryLock() {
			// tryLock never blocks; it reports whether the lock was taken at the moment of the
			// call.
			boolean gotTheLock = false;

			if (Log.isTraceEnabled()) {
				Log.trace(new StringBuilder("Trying to get the ").append(this.name).append("-Lock...").toString());

				gotTheLock = super.tryLock();

				if (gotTheLock) {
					Log.trace(new StringBuilder(String.valueOf(this.name)).append("-Lock acquired").toString());
				} else {
					Log.trace(new StringBuilder("Someone else currently has the ").append(this.name).append("-Lock").toString());
				}
			} else {
				gotTheLock = super.tryLock();
			}

			return gotTheLock;
		}
	}
}
