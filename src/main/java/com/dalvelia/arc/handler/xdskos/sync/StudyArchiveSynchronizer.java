/*
 * Brings the cached copy of a DICOM study in line with the PACS, which holds the reference copy.
 * synchronizeArchives drives the flow: an optional patient-reassignment check, then computeDiff,
 * which compares C-FIND results from both sides down to instance level and splits the differences
 * into series to fetch and cached instances to remove. The cache is then cleaned with an IOCM key
 * object sent by C-STORE, and missing series are pulled from the PACS with C-MOVE; a second diff
 * checks the outcome. Each DICOM operation opens its own association, passes responses through
 * handleRspStatus and releases the association in a finally block, while two nested exception
 * types tell the caller to retry later.
 */
package com.dalvelia.arc.handler.xdskos.sync;

import com.dalvelia.arc.handler.transaction.TransactionDataKosHandler;
import com.dalvelia.arc.handler.xdskos.pixpdq.PixPdqQueryClient;
import com.dalvelia.arc.handler.xdskos.xds.XdsClient;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.dicom.util.DcmKosConstr;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DataWriterAdapter;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the logger is the only field, so calls share no state beyond the
 * collections passed between them.
 */
public class StudyArchiveSynchronizer {

	protected final static Logger Log = LoggerFactory.getLogger(StudyArchiveSynchronizer.class);

	/**
	 * Convenience form that never defers: it forwards deferSync as false to the full overload.
	 */
	public static void synchronizeArchives(IAssociationSource pacs, IAssociationSource cache, String styUid, String ruleCommonName, String cacheSyncMoveAET, long graceTime, boolean studyPatReassignment, TransactionDataKosHandler transData) throws Exception {
		synchronizeArchives(pacs, cache, styUid, ruleCommonName, cacheSyncMoveAET, graceTime, false, studyPatReassignment, transData);
	}

	/**
	 * Runs reassignment (optional), diff, optional deferral, IOCM removal, series C-MOVE and a
	 * final diff, in that order; it returns normally only when a diff finds no differences and
	 * throws in every other case.
	 */
	public static void synchronizeArchives(IAssociationSource pacs, IAssociationSource cache, String styUid, String ruleCommonName, String cacheSyncMoveAET, long graceTime, boolean deferSync, boolean studyPatReassignment, TransactionDataKosHandler transData) throws Exception {
		if(Log.isTraceEnabled()) {
			Log.trace("StudyToSync: '" + styUid + "'");
			Log.trace("CacheSyncMoveAET: '" + cacheSyncMoveAET + "'");
			Log.trace("DeferSync: '" + deferSync + "'");
			Log.trace("StudyPatReassignment: '" + studyPatReassignment + "'");
		}
		try {
			// Thrown inside the try, so it reaches the caller wrapped as "CacheSync failed" rather
			// than as a ConfigurationException.
			if(cacheSyncMoveAET == null || cacheSyncMoveAET.trim().isEmpty()) {
				throw new ConfigurationException("No CacheSyncMoveAET configured for '" + ruleCommonName + "'");
			}
			// seriesToBeFetched holds series UIDs; instsToBeDeleted maps series UID to SOP
			// Instance UID to the cache's instance attributes. Both are filled only by
			// computeDiff.
			Set<String> seriesToBeFetched = new HashSet<String>();
			Map<String, Map<String, Attributes>> instsToBeDeleted = new HashMap<String, Map<String, Attributes>>();
			// Runs before the diff because it may remove the whole study from the cache and throw
			// DeferStudyPatientReassignmentException, which ends this call before any fetch.
			if(studyPatReassignment) {
				handleStudyPatReassignment(pacs, cache, styUid, seriesToBeFetched, instsToBeDeleted, ruleCommonName, cacheSyncMoveAET, transData);
			}
			computeDiff(pacs, cache, styUid, seriesToBeFetched, instsToBeDeleted, ruleCommonName, cacheSyncMoveAET, transData);
			if(Log.isInfoEnabled()) {
				Log.info("SeriesToBeFetched: '" + seriesToBeFetched + "'");
				Log.info("InstsToBeDeleted: '" + instsToBeDeleted + "'");
			}
			// Both collections also stay empty when computeDiff returns early on a null PACS,
			// cache or study UID, so that case is reported as in sync.
			if(seriesToBeFetched.isEmpty() && instsToBeDeleted.isEmpty()) {
				// nothing to be done
				if(Log.isInfoEnabled()) {
					Log.info("Study '" + styUid + "' in PACS and Cache is in sync.");
				}	
				return;
			}
			else { 
				// defer sync
				// the study is possibly still in transmission from modalities to PACS
				if(deferSync) {
					if(Log.isInfoEnabled()) {
						Log.info("Possible PACS transfer for Study '" + styUid + "' in progress -> defer CacheSync");
					}	
					throw new DeferCacheSyncException("Defer CacheSync");
				}	
				// invalid instances on cache
				if(!instsToBeDeleted.isEmpty()) {
					if(Log.isInfoEnabled()) {
						Log.info("Trigger IOCM (Study '" + styUid + "')");
					}
					performIOCM(cache, styUid, instsToBeDeleted, ruleCommonName, graceTime);
				}
				// missing instances on cache
				if(!seriesToBeFetched.isEmpty()) {
					if(Log.isInfoEnabled()) {
						Log.info("Trigger C-MOVE (Study '" + styUid + "')");
					}
					// series level
					performMove(pacs, cacheSyncMoveAET, styUid, seriesToBeFetched, ruleCommonName, graceTime);
				}
			}
				
			// retest after sync
			seriesToBeFetched.clear();
			instsToBeDeleted.clear();
			computeDiff(pacs, cache, styUid, seriesToBeFetched, instsToBeDeleted, ruleCommonName, cacheSyncMoveAET, transData);
			if(Log.isInfoEnabled()) {
				Log.info("SeriesToBeFetched: '" + seriesToBeFetched + "'");
				Log.info("InstsToBeDeleted: '" + instsToBeDeleted + "'");
			}
			if(seriesToBeFetched.isEmpty() && instsToBeDeleted.isEmpty()) {
				// nothing to be done
				if(Log.isInfoEnabled()) {
					Log.info("Study '" + styUid + "' in PACS and Cache is now in sync.");
				}	
				return;
			}
		}
		catch(DeferCacheSyncException | DeferStudyPatientReassignmentException de) {
			throw de;
		}
		catch(Exception e) {
			throw new Exception("CacheSync failed", e);
		}
		// Reached only when the retest still finds differences; this exception is thrown outside
		// the try, so it is not wrapped.
		Log.error("Study '" + styUid + "' in PACS and Cache is still out of sync");
		throw new Exception("Study '" + styUid + "' in PACS and Cache still out of sync"); 			
	}


	/**
	 * Queries both sides at IMAGE level and walks the PACS series, removing matched entries from
	 * the cache result so that whatever remains exists only in the cache. Example: PACS S1{a,b},
	 * cache S1{a,c} and S2{d} gives fetch {S1} because b is missing, and delete {S1:{c}, S2:{d}}.
	 */
	protected static void computeDiff(IAssociationSource pacs, IAssociationSource cache, String styUid, Set<String> seriesToBeFetched, Map<String, Map<String, Attributes>> instsToBeDeleted, String ruleCommonName, String cacheSyncMoveAET, TransactionDataKosHandler transData) throws Exception {
		if(pacs == null || cache == null || styUid == null) {
			return;
		}
		if(Log.isDebugEnabled()) {
			Log.debug("Compare study in the cache (" + cache.getCalledAET() + ") with the reference from PACS (" + pacs.getCalledAET() + ")");
		}
		FindResultHolder findResult = performFind(pacs, cache, styUid, ruleCommonName, "IMAGE");
		Map<String, Map<String, Attributes>> seriesPacs = findResult.getResultPacs();
		Map<String, Map<String, Attributes>> seriesCache = findResult.getResultCache();
		if(Log.isInfoEnabled()) {
			Log.info("Compute differences between PACS and CACHE for Study '" + styUid + "'");
		}
		Iterator<Map.Entry<String, Map<String, Attributes>>> serItr = seriesPacs.entrySet().iterator();
		while(serItr.hasNext()) {
			Entry<String, Map<String, Attributes>> serPacs = serItr.next();
			String serUid = serPacs.getKey();
			// missing series in cache?
			Map<String, Attributes> instsPacs = serPacs.getValue();
			// Removing rather than reading leaves only cache-only series in seriesCache once the
			// loop ends.
			Map<String, Attributes> instsCache = seriesCache.remove(serUid);
			if(instsCache == null) {
				seriesToBeFetched.add(serUid);
			}
			else {
				// missing instances in the cached series?
				Iterator<String> insItr = instsPacs.keySet().iterator();
				while(insItr.hasNext()) {
					String insUid = insItr.next();
					// One missing instance is enough to queue the whole series, because
					// performMove works at series level.
					Attributes ins = instsCache.remove(insUid);
					if(ins == null) {
						// if an instance is missing the whole series has to be fetched
						seriesToBeFetched.add(serUid);
					}
				}
				// Only the leftover cache-only instances go back; an emptied series is dropped, so
				// it is not sent to IOCM.
				if(!instsCache.isEmpty()) {
					seriesCache.put(serUid, instsCache);
				}
			}
		}
		// Everything still in seriesCache is either a series unknown to the PACS or extra
		// instances of a shared series.
		instsToBeDeleted.putAll(seriesCache);
	}

	/**
	 * Maps series UID to SOP Instance UID to the instance attributes, and also holds the
	 * study-level response and the query level used to fill it.
	 */
	private static class StudyContent extends HashMap<String, Map<String, Attributes>> {
		protected String studyUid;
		protected Attributes studyAttrs;
		protected String queryLevel;

		public StudyContent(String studyUid) {
			this.studyUid = studyUid;
		}

		public String getStudyUid() {
			return (studyUid);
		}
		public Attributes getStudyAttrs() {
			return studyAttrs;
		}
		public void setStudyAttrs(Attributes studyAttrs) {
			this.studyAttrs = studyAttrs;
		}
		public void setStudyUid(String studyUid) {
			this.studyUid = studyUid;
		}
		public String getQueryLevel() {
			return queryLevel;
		}
		public void setQueryLevel(String queryLevel) {
			this.queryLevel = queryLevel;
		}
		public Map<String, Map<String, Attributes>> getContent() {
			return (this);
		}
		/**
		 * Returns null when no study-level response was stored, for example when the study is
		 * unknown to that archive.
		 */
		public String getPatientId() {
			String patId = null;
			if(studyAttrs != null) {
				patId = studyAttrs.getString(Tag.PatientID);
			}
			return patId;
		}

		// returns the series and instance UIDs of the study as text
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// series
			List<String> serUids = new ArrayList<String>(keySet());
			// Sorting keeps the text independent of HashMap order, so the PACS and cache logs list
			// UIDs in the same sequence.
			Collections.sort(serUids); // ordering
			for(int s = 0; s<serUids.size(); s++) {
				String serUid = serUids.get(s);
				sb.append(serUid).append(":\n");
				// instances
				List<String> insUids = new ArrayList<String>(get(serUid).keySet());
				Collections.sort(insUids); // ordering
				for(int i = 0; i<insUids.size(); i++) {
					sb.append("  ").append(insUids.get(i)).append("\n");
				}
			}
			return sb.toString();
		}
	}

	protected static StudyContent findStudyContent(IAssociationSource src, String styUid, String ruleCommonName, String queryLevel) throws Exception {
		return findStudyContent(src, styUid, ruleCommonName, true, queryLevel);
	}	

	/**
	 * The query level sets how deep the queries go: STUDY fills only the study attributes, SERIES
	 * also queries series, and IMAGE adds one instance query per series. Only IMAGE fills the map
	 * itself.
	 */
	protected static StudyContent findStudyContent(IAssociationSource src, String styUid, String ruleCommonName, boolean exceptionOnErrorStatus, String queryLevel) throws Exception {
		StudyContent study = new StudyContent(styUid);
		study.setQueryLevel(queryLevel);
		Association as = src.openFindAssociation();
		try {	
			// get study level data
			if(queryLevel == "IMAGE" || queryLevel == "SERIES" || queryLevel == "STUDY") {
				Attributes styKeys = new Attributes();
				styKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
				styKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
				styKeys.setNull(Tag.PatientID, VR.UI);
				// Integer.MAX_VALUE as the auto-cancel count keeps the association from cancelling
				// the query after a limited number of matches.
				DimseRSP styResp = as.cfind(UID.StudyRootQueryRetrieveInformationModelFIND, Priority.HIGH, styKeys, UID.ImplicitVRLittleEndian, Integer.MAX_VALUE);
				while(styResp.next()) {
					handleRspStatus("CacheSync C-Find Study", styResp, ruleCommonName, styUid, exceptionOnErrorStatus);
					Attributes res = styResp.getDataset();
					if(res != null) {
						study.setStudyAttrs(res);
					}
				}
			}
			// get all series
			List<String> serUids = new ArrayList<String>();
			if(queryLevel == "IMAGE" || queryLevel == "SERIES") {
				Attributes serKeys = new Attributes();
				serKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
				serKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
				serKeys.setNull(Tag.SeriesInstanceUID, VR.UI);
				serKeys.setNull(Tag.PatientID, VR.UI);
				DimseRSP serResp = as.cfind(UID.StudyRootQueryRetrieveInformationModelFIND, Priority.HIGH, serKeys, UID.ImplicitVRLittleEndian, Integer.MAX_VALUE);
				while(serResp.next()) {
					handleRspStatus("CacheSync C-Find Series", serResp, ruleCommonName, styUid, exceptionOnErrorStatus);
					Attributes res = serResp.getDataset();
					if(res != null) {
						// save series
						serUids.add(res.getString(Tag.SeriesInstanceUID));
					}
				}
			}
			
			// get all instances from all series
			if(queryLevel == "IMAGE") {
				for(int i=0; i<serUids.size(); i++) {
					String serUid = serUids.get(i);
					Attributes insKeys = new Attributes();
					insKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
					insKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
					insKeys.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
					insKeys.setNull(Tag.SOPInstanceUID, VR.UI);
					insKeys.setNull(Tag.SOPClassUID, VR.UI);
					insKeys.setNull(Tag.PatientID, VR.UI);
					DimseRSP insResp = as.cfind(UID.StudyRootQueryRetrieveInformationModelFIND, Priority.HIGH, insKeys, UID.ImplicitVRLittleEndian, Integer.MAX_VALUE);
					while(insResp.next()) {
						handleRspStatus("CacheSync C-Find Instance", insResp, ruleCommonName, styUid, exceptionOnErrorStatus);
						Attributes res = insResp.getDataset();
						if(res != null) {
							//save instance
							Map<String, Attributes> insUids = study.get(serUid);
							if(insUids == null) {
								insUids = new HashMap<String, Attributes>(1);
								study.put(serUid, insUids);
							}
							insUids.put(res.getString(Tag.SOPInstanceUID), res);
						}
					}
				}
				return study;
			}
		}
		finally {
			// Release errors are swallowed so they cannot hide an exception already thrown from
			// the try block.
			try {
				if(as != null) {
					as.release();
				}
			}
			catch(Throwable t) {
				// ignore
			}
		}	
		return study;
	}

	/**
	 * graceTime is in milliseconds, as Thread.sleep takes it; 5000 logs as "5.0 seconds". A value
	 * of zero or less skips the wait.
	 */
	protected static void performMove(IAssociationSource pacs, String dstAET, String styUid, Set<String> seriesToBeFetched, String ruleCommonName, long graceTime) throws Exception {
		// series level move
		performMove(pacs, dstAET, styUid, seriesToBeFetched, ruleCommonName, true);
		if(graceTime > 0) {
			if(Log.isDebugEnabled()) {
				Log.debug("Starting waiting " + graceTime/1000.0 + " seconds to finish C-MOVE.");
			}
			Thread.sleep(graceTime);
			if(Log.isDebugEnabled()) {
				Log.debug("Finished waiting to finish C-MOVE.");
			}
		}
	}

	/**
	 * Sends one C-MOVE per series to dstAET over a single association, in sorted UID order, and
	 * checks every response, including pending ones.
	 */
	protected static void performMove(IAssociationSource pacs, String dstAET, String styUid, Set<String> seriesToBeFetched, String ruleCommonName, boolean exceptionOnErrorStatus) throws Exception {
		List<String> serUids = new ArrayList<String>(seriesToBeFetched);
		Collections.sort(serUids);
		if(Log.isDebugEnabled()) {
			Log.debug("Number of Series to move: '" + serUids.size() + "'");
		}
		Attributes dcm = new Attributes();
		dcm.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
		dcm.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		Association as = pacs.openMoveAssociation();
		try {
			for(int i=0; i<serUids.size(); i++) {
				String currentSerUid = serUids.get(i);
				if(Log.isDebugEnabled()) {
					Log.debug(MessageFormat.format("Moving SeriesInstanceUID ''{0}'' ({1} of {2})", currentSerUid, i + 1, serUids.size()));
				}
				// The same key set is reused, so each iteration overwrites only the series UID.
				dcm.setString(Tag.SeriesInstanceUID, VR.UI, currentSerUid);
				DimseRSP rsp = as.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, Priority.NORMAL, dcm, null, dstAET);
				while(rsp.next()) {
					handleRspStatus("CacheSync C-Move", rsp, ruleCommonName, styUid, exceptionOnErrorStatus);
				}
			}
		}
		finally {
			try {
				if(as != null) {
					as.release();
				}
			}
			catch(Throwable t) {
				// ignore
			}
		}	
	}

	/**
	 * Whole-study variant of the move, with the same millisecond grace wait after it.
	 */
	protected static void performMoveStudy(IAssociationSource pacs, String dstAET, String styUid, String ruleCommonName, long graceTime) throws Exception {
		// move
		performMoveStudy(pacs, dstAET, styUid, ruleCommonName, true);
		if(graceTime > 0) {
			if(Log.isDebugEnabled()) {
				Log.debug("Starting waiting " + graceTime/1000.0 + " seconds to finish C-MOVE.");
			}
			Thread.sleep(graceTime);
			if(Log.isDebugEnabled()) {
				Log.debug("Finished waiting to finish C-MOVE.");
			}
		}
	}

	/**
	 * A single study-level C-MOVE to dstAET, with each response checked by handleRspStatus.
	 */
	protected static void performMoveStudy(IAssociationSource pacs, String dstAET, String styUid, String ruleCommonName, boolean exceptionOnErrorStatus) throws Exception {
		if(Log.isDebugEnabled()) {
			Log.debug("Study to move: '" + styUid + "'");
		}
		Attributes dcm = new Attributes();
		dcm.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		dcm.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		Association as = pacs.openMoveAssociation();
		try {
			DimseRSP rsp = as.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, Priority.NORMAL, dcm, null, dstAET);
			while(rsp.next()) {
				handleRspStatus("CacheSync C-Move", rsp, ruleCommonName, styUid, exceptionOnErrorStatus);
			}
		}
		finally {
			try {
				if(as != null) {
					as.release();
				}
			}
			catch(Throwable t) {
				// ignore
			}
		}	
	}

	
	/**
	 * Wraps the IOCM send with a graceTime wait in milliseconds, skipped when graceTime is zero or
	 * less.
	 */
	protected static void performIOCM(IAssociationSource assocSource, String styUid, Map<String, Map<String, Attributes>> instsToBeDeleted, String ruleCommonName, long graceTime) throws Exception {
		performIOCM(assocSource, styUid, instsToBeDeleted, ruleCommonName, true);
		if(graceTime > 0) {
			if(Log.isDebugEnabled()) {
				Log.debug("Start waiting " + graceTime/1000.0 + " seconds to finish IOCM.");
			}
			Thread.sleep(graceTime);
			if(Log.isDebugEnabled()) {
				Log.debug("Finished waiting to finish IOCM.");
			}
		}
	}

	/**
	 * Builds one key object for the study that references every instance in instsToBeDeleted under
	 * the FORCE_DELETE concept, and sends it to the same archive by C-STORE. Null or empty input
	 * sends nothing.
	 */
	protected static void performIOCM(IAssociationSource assocSource, String styUid, Map<String, Map<String, Attributes>> instsToBeDeleted, String ruleCommonName, boolean exceptionOnErrorStatus) throws Exception {
		if(Log.isDebugEnabled()) {
			Log.debug("InstancesToBeDeleted:\n" + instsToBeDeleted);
		}
		if(instsToBeDeleted == null || instsToBeDeleted.isEmpty()) {
			if(Log.isDebugEnabled()) {
				Log.debug("No InstancesToBeDeleted -> do nothing");
			}
			return;
		}
		if(Log.isDebugEnabled()) {
			Log.debug("StudyInstanceUID: '" + styUid + "'");
		}
		// Study and series references are created lazily on the first instance, so series with no
		// instances never get one.
		DcmKosConstr kc = new DcmKosConstr(styUid);
		kc.setConceptName("Force Delete Instances", "FORCE_DELETE", "99DALDELOR", null);
		DcmKosConstr.RefStudy refStyKOS = null;
		Iterator<Entry<String, Map<String, Attributes>>> serItr = instsToBeDeleted.entrySet().iterator();
		while(serItr.hasNext()) {
			Entry<String, Map<String, Attributes>> currentSeries = serItr.next();
			String currentSeriesUid = currentSeries.getKey();
			if(Log.isTraceEnabled()) {
				Log.trace("CurrentSeriesInstanceUID: '" + currentSeriesUid + "'");
			}
			Map<String, Attributes> instances = currentSeries.getValue();
			if(instances == null || instances.isEmpty()) {
				if(Log.isDebugEnabled()) {
					Log.debug("No Instances in Series");
				}
				continue;
			}
			DcmKosConstr.RefSeries refSerKOS = null;
			Iterator<Entry<String, Attributes>> insItr = instances.entrySet().iterator();
			while(insItr.hasNext()) {
				Entry<String, Attributes> currentInstanceEntry = insItr.next();
				String currentInstanceUid = currentInstanceEntry.getKey();
				if(Log.isTraceEnabled()) {
					Log.trace("CurrentInstanceUID: '" + currentInstanceUid + "'");
				}
				Attributes instance = currentInstanceEntry.getValue();
				// The series reference takes its UID from the instance attributes, not from the
				// map key.
				String seriesUid = instance.getString(Tag.SeriesInstanceUID);
				if(Log.isDebugEnabled()) {
					Log.debug("SeriesInstanceUID: '" + seriesUid + "'");
				}
				
				if(refStyKOS == null) {
					// The expected count is the number of map entries, which includes series
					// skipped as empty.
					refStyKOS = kc.addStudy(styUid, instsToBeDeleted.size());
				}
				if(refSerKOS == null) {
					refSerKOS = refStyKOS.addSeries(seriesUid, instances.size());
				}
				String insUid = instance.getString(Tag.SOPInstanceUID);
				String clsUid = instance.getString(Tag.SOPClassUID);
				if(Log.isDebugEnabled()) {
					Log.debug("InstanceUID: '" + insUid + "'");
					Log.debug("ClassUID: '" + clsUid + "'");
				}
				refSerKOS.addInstance(insUid, clsUid, 1);
			}
		}
		// Content sequence and selection are applied after all references are added, and before
		// the dataset is read for sending.
		kc.addContentSeq(1);
		Attributes dcmIOCM = kc.get();
		DcmKosConstr.applySelection(dcmIOCM);
		if(Log.isDebugEnabled()) {
			Log.debug("DcmIOCM:\n" + dcmIOCM);
		}
		Association as = assocSource.openStoreAssociation();
		try {
			DimseRSP rsp = as.cstore(dcmIOCM.getString(Tag.SOPClassUID), dcmIOCM.getString(Tag.SOPInstanceUID), Priority.NORMAL,
					new DataWriterAdapter(dcmIOCM), UID.ImplicitVRLittleEndian);
			// Only the first C-STORE response is read and checked.
			rsp.next();
			handleRspStatus("CacheSync C-Store IOCM", rsp, ruleCommonName, styUid, exceptionOnErrorStatus);
		}
		finally {
			try {
				if(as != null) {
					as.release();
				}
			}
			catch(Throwable t) {
				// ignore
			}
		}	
	}

	/**
	 * Pending statuses are accepted; any other status except Success, warnings included, is logged
	 * as a failure and thrown unless exceptionOnErrorStatus is false.
	 */
	protected static void handleRspStatus(String action, DimseRSP rsp, String ruleCommonName, String styUid, boolean exceptionOnErrorStatus) throws Exception {
		Attributes cmd = rsp.getCommand();
		Attributes inf = rsp.getDataset();
		// A missing Status element reads as -1, so it counts as a failure and logs as hex
		// "ffffffff".
		int status = cmd.getInt(Tag.Status, -1);
		if(Log.isDebugEnabled()) {
			Log.debug("{} - {}: {} response:\ndat:\n{}\nrsp:\n{}", ruleCommonName, styUid, action, cmd, inf);
		}
		if(!Status.isPending(status)) {
			if(status != Status.Success) {
				// The status is shown in hex, for example 0xA700 becomes "a700".
				String errorComment = Integer.toHexString(status);
				if(Log.isErrorEnabled()) {
					Log.error("{} - {}: {} failed: {}\ndat:\n{}\nrsp:\n{}", ruleCommonName, styUid, action, errorComment, cmd, inf);
				}
				if(exceptionOnErrorStatus) {
					throw new Exception(action + " failed with status '" + status + "' (" + errorComment + ")");
				}
			}
		}
	}

	/**
	 * Returns a two-slot array: index 0 holds the PACS patient ID and index 1 the cache patient
	 * ID, each null when that side returned no study data.
	 */
	protected static String[] extractPatientIds(StudyContent studyPacs, StudyContent studyCache) {
		if(Log.isTraceEnabled()) {
			Log.trace("ExtractPatientIds from C-FIND-Results of PACS and CACHE");
		}
		String[] foundPatientIds = new String[2];
		if(studyPacs != null && studyPacs.getStudyAttrs() != null) {
			String studyPatIdPacs = studyPacs.getPatientId();
			if(studyPatIdPacs != null) {
				foundPatientIds[0] = studyPatIdPacs;
			}
		}
		else {
			if(Log.isDebugEnabled()) {
				Log.debug("PACS has NO entries");
			}
		}
		if(studyCache != null && studyCache.getStudyAttrs() != null) {
			String studyPatIdCache = studyCache.getPatientId();
			if(studyPatIdCache != null) {
				foundPatientIds[1] = studyPatIdCache;
			}
		}
		else {
			if(Log.isDebugEnabled()) {
				Log.debug("CACHE has NO entries");
			}
		}
		if(Log.isDebugEnabled()) {
			Log.debug("StudyPatId PACS '" + foundPatientIds[0] + "'");
			Log.debug("StudyPatId CACHE '" + foundPatientIds[1] + "'");
		}
		return foundPatientIds;
	}

	/**
	 * Collects the series UID keys; it returns null, not an empty set, for null or empty input.
	 */
	protected static Set<String> seriesResultToList(Map<String, Map<String, Attributes>> seriesPacs) {
		Set<String> seriesList = null;
		if(seriesPacs == null || seriesPacs.isEmpty()) {
			return seriesList;
		}
		seriesList = new HashSet<String>(seriesPacs.size());
		Iterator<String> serItr = seriesPacs.keySet().iterator();
		while(serItr.hasNext()) {
			String serUid = serItr.next();
			seriesList.add(serUid);
		}
		return seriesList;
	}
	
	/**
	 * Pairs the PACS and cache results of one query so performFind can return both.
	 */
	protected static class FindResultHolder {
		protected StudyContent resultPacs;
		protected StudyContent resultCache;
		
		public FindResultHolder(StudyContent resultPacs, StudyContent resultCache) {
			this.resultPacs = resultPacs;
			this.resultCache = resultCache;
		}
		
		public StudyContent getResultPacs() {
			return resultPacs;
		}
		public void setResultPacs(StudyContent resultPacs) {
			this.resultPacs = resultPacs;
		}
		public StudyContent getResultCache() {
			return resultCache;
		}
		public void setResultCache(StudyContent resultCache) {
			this.resultCache = resultCache;
		}
	}

	/**
	 * Queries the PACS first and then the cache, one after the other, each over its own
	 * association, and logs both results before returning them.
	 */
	protected static FindResultHolder performFind(IAssociationSource pacs, IAssociationSource cache, String styUid, String ruleCommonName, String queryLevel) throws Exception {
		if(Log.isInfoEnabled()) {
			Log.info("Perform C-FIND (QueryLevel: " + queryLevel +") to PACS (" + pacs.getCalledAET() + ") and CACHE (" + cache.getCalledAET() + ")");
		}
		StudyContent resultPacs = performFindPacs(pacs, styUid, ruleCommonName, queryLevel);
		StudyContent resultCache = performFindCache(cache, styUid, ruleCommonName, queryLevel);
		printFindResult(resultPacs, resultCache);
		return (new FindResultHolder(resultPacs, resultCache));
	}
	
	/**
	 * Any error status from the queries throws, because this path always uses the
	 * exception-raising form of findStudyContent.
	 */
	protected static StudyContent performFind(IAssociationSource assocSource, String name, String styUid, String ruleCommonName, String queryLevel) throws Exception {
		if(Log.isInfoEnabled()) {
			Log.info("C-FIND (QueryLevel: " + queryLevel +") to '" + name + "' (" + assocSource.getCalledAET() + ")");
		}
		return findStudyContent(assocSource, styUid, ruleCommonName, queryLevel);
	}

	protected static StudyContent performFindPacs(IAssociationSource pacs, String styUid, String ruleCommonName, String queryLevel) throws Exception {
		return performFind(pacs, "PACS", styUid, ruleCommonName, queryLevel);
	}

	protected static StudyContent performFindCache(IAssociationSource cache, String styUid, String ruleCommonName, String queryLevel) throws Exception {
		return performFind(cache, "CACHE", styUid, ruleCommonName, queryLevel);
	}

	/**
	 * Each result is printed only when it is not null, so a caller can print one side by passing
	 * null for the other.
	 */
	protected static void printFindResult(StudyContent resultPacs, StudyContent resultCache) {
		if(Log.isInfoEnabled()) {
			if(resultPacs != null) {
				printFindResult(resultPacs, "PACS");
			}
			if(resultCache != null) {
				printFindResult(resultCache, "CACHE");
			}
		}
	}

	protected static void printFindResult(StudyContent result, String name) {
		if(Log.isInfoEnabled() && result != null) {
			Log.info("C-FIND-RESULT from " + name + " (QueryLevel='" + result.getQueryLevel() + "' Study='" + result.getStudyUid() + "'):\n" + result);
		}
	}

	/**
	 * Compares the patient ID of the study on both sides at STUDY level. When they differ
	 * (ignoring case), the XDS key object documents are deleted for the cache's patient, then the
	 * cache copy of the study is removed by IOCM, and a deferral exception ends the sync. Nothing
	 * happens when either ID is missing or they match.
	 */
	protected static void handleStudyPatReassignment(IAssociationSource pacs, IAssociationSource cache, String styUid, Set<String> seriesToBeFetched, Map<String, Map<String, Attributes>> instsToBeDeleted, String ruleCommonName, String cacheSyncMoveAET, TransactionDataKosHandler transData) throws Exception {
		if(Log.isTraceEnabled()) {
			Log.trace("HandleStudyPatReassignment");
		}
		if(pacs == null || cache == null || styUid == null) {
			return;
		}
		// The task's patient ID is only logged here; the decisions below use the IDs found by
		// C-FIND.
		PixPatientId patientIdTask = transData.getOriPid();
		if(Log.isInfoEnabled()) {
			Log.info("PatientIdTask: '" + patientIdTask + "'");
		}

		FindResultHolder findResult = performFind(pacs, cache, styUid, ruleCommonName, "STUDY");
		String[] foundPatientIds = extractPatientIds(findResult.getResultPacs(), findResult.getResultCache());
		String patIdPacs = foundPatientIds[0];
		String patIdCache = foundPatientIds[1];
		if(Log.isInfoEnabled()) {
			Log.info("PatientId PACS '" + patIdPacs + "'");
			Log.info("PatientId CACHE '" + patIdCache + "'");
		}
		// A null PACS ID means the study is unknown there or has no patient ID, so there is
		// nothing to compare.
		if(patIdPacs == null) {
			if(Log.isInfoEnabled()) {
				Log.info("PatientIds of Study in PACS and CACHE are the same or no CACHE entries are available");
			}
			return;			
		}
		if(patIdCache == null) {
			// early exit
			return;
		}

		boolean doXdsWorkflow = false;
		boolean doDcmWorkflow = false;
		PixPatientId[] xdsIdsCache = null;
		// Whenever the IDs differ, the DICOM removal is scheduled; the XDS step additionally
		// depends on the PIX lookup below.
		if(!patIdPacs.equalsIgnoreCase(patIdCache)) {
			doDcmWorkflow = true; // in any case a local delete from the CACHE has to be done
			if(Log.isInfoEnabled()) {
				Log.info("Found different PatientIds of Study in CACHE");
			}
			if(Log.isDebugEnabled()) {
				Log.debug("PixQuery with PatIdCache to get XdsIdCache");
			}
			// Resolves the cache's patient ID through PIX to the IDs used for the XDS query; an
			// empty result skips the XDS step only.
			PixPdqPatient foundPatientCache = PixPdqQueryClient.retrieveAndFilterPixPatientId(transData.getEnv(), patIdCache, transData.getRule(), styUid, false);
			xdsIdsCache = foundPatientCache.getPatientIds();
			if(Log.isInfoEnabled()) {
				Log.info("Found XdsIdsCache: '" + Arrays.toString(xdsIdsCache) + "'");
			}
			if(xdsIdsCache != null && xdsIdsCache.length > 0) {
				if(Log.isDebugEnabled()) {
					Log.debug("XdsIdCache available -> do XDS-Workflow");
				}
				doXdsWorkflow = true;
			}
			else {
				if(Log.isDebugEnabled()) {
					Log.debug("No XdsIdCache available -> skip XDS-Workflow");
				}
				doXdsWorkflow = false;
			}
		}
		else {
			if(Log.isInfoEnabled()) {
				Log.info("PatientsIds are the same -> nothing to do");
			}
		}

		if(Log.isInfoEnabled()) {
			Log.info("Do StudyPatientReassignment-Xds-Workflow '" + doXdsWorkflow + "'");
		}
		if(doXdsWorkflow) {
			if(Log.isInfoEnabled()) {
				Log.info("XdsQuery to get KOS-Document via XdsIdCache");
			}
			// Each matching document is deleted under the patient ID returned with the hit, not
			// under the full list that was queried.
			XdsClient.QueryHit hit = XdsClient.queryAll(transData.getEnv(), transData, xdsIdsCache, styUid);
			PixPatientId xdsPid = hit.xdsPid;
			XdsQueryResult[] qryRes = hit.qryRes;
			if(qryRes != null && qryRes.length >= 1) {
				if(Log.isInfoEnabled()) {
					Log.info("Found " + qryRes.length + " existing KOS-Document(s) -> delete now");
				}
				// The delete type is recorded before the deletions only when the transaction has a
				// value filler.
				if(transData.getA2r2ValuesFiller() != null) {
					transData.getA2r2ValuesFiller().addA2R2ValueDicom("delete_type", "Patient-Reassignment", true);
				}
				for(int i=0; i<qryRes.length; i++) {
					XdsClient.deleteDocument(transData, qryRes[i], xdsPid, styUid);
				}
			}
			else {
				if(Log.isInfoEnabled()) {
					Log.info("No KOS-Document(s) found -> do nothing");
				}
			}
		}

		if(Log.isInfoEnabled()) {
			Log.info("Do StudyPatientReassignment-Dicom-Workflow '" + doDcmWorkflow + "'");
		}
		if(doDcmWorkflow) {
			// A fresh IMAGE-level query of the cache supplies every instance of the study, so the
			// IOCM removes the whole cached study.
			StudyContent findResultCache = performFindCache(cache, styUid, ruleCommonName, "IMAGE");
			printFindResult(null, findResultCache);
			Map<String, Map<String, Attributes>> seriesCache = findResultCache.getContent();

			if(Log.isInfoEnabled()) {
				Log.info("Perform IOCM to CACHE to remove the whole Study '" + styUid + "'");
			}
			if(Log.isInfoEnabled()) {
				Log.info("InstancesToBeDeleted:\n" + seriesCache);
			}
			performIOCM(cache, styUid, seriesCache, ruleCommonName, transData.getRuleKos().getKosDoCacheSyncGraceTimeMillis());
			// Always thrown after the removal; synchronizeArchives passes it on unchanged, so the
			// fetch happens in a later run.
			throw new DeferStudyPatientReassignmentException("Defer StudyPatientReassignment");
		}
	}

	/**
	 * Returns true as soon as any cache ID equals any PACS ID by getId, comparing
	 * case-sensitively; the breaks leave both loops at the first match.
	 */
	protected static boolean containsPid(PixPatientId[] xdsIdsCache, PixPatientId[] xdsIdsPacs) {
		if(Log.isDebugEnabled()) {
			Log.debug("XdsIdsCacheToCompare:");
			for(PixPatientId currentIdCache : xdsIdsCache) {
				Log.debug(currentIdCache + "\n");
			}
			Log.debug("XdsIdsPacsToCompare:");
			for(PixPatientId currentIdPacs : xdsIdsPacs) {
				Log.debug(currentIdPacs + "\n");
			}
		}
		boolean contains = false;
		for(PixPatientId currentIdCache : xdsIdsCache) {
			String idCache = currentIdCache.getId();
			for(PixPatientId currentIdPacs : xdsIdsPacs) {
				String idPacs = currentIdPacs.getId();
				if(Log.isDebugEnabled()) {
					Log.debug("'" + idCache + "' == '" + idPacs + "'");
				}
				if(idCache.equals(idPacs)) {
					contains = true;
					break;
				}
			}
			if(contains) {
				break;
			}
		}
		return contains;
	}

	/**
	 * Compares ignoring case and throws when the IDs differ.
	 */
	protected static void checkPatientIdTask(String patIdTask, String patIdPacs) throws Exception {
		if(Log.isDebugEnabled()) {
			Log.debug("Compare PatIdTask with PatIdPacs");
			Log.debug("'" + patIdTask + "' == '" + patIdPacs + "'");
		}
		if(!patIdTask.equalsIgnoreCase(patIdPacs)) {
			throw new Exception("PatId from Task '" + patIdTask + "' differs from PatId from PACS '" + patIdPacs + "'");
		}
	}

	/**
	 * Checked signal that the sync was postponed because the study may still be arriving at the
	 * PACS.
	 */
	public static class DeferCacheSyncException extends Exception {
		private static final long serialVersionUID = -8955856742898904342L;
		
		public DeferCacheSyncException() {
			super();
		}
		
		public DeferCacheSyncException(String message) {
			super(message);
		}
		
		public DeferCacheSyncException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public DeferCacheSyncException(Throwable cause) {
			super(cause);
		}
		
	}

	/**
	 * Checked signal that the cached study was removed after a patient ID mismatch and that the
	 * sync must run again later.
	 */
	public static class DeferStudyPatientReassignmentException extends Exception {
		private static final long serialVersionUID = -1986570052081035514L;
		
		public DeferStudyPatientReassignmentException() {
			super();
		}
		
		public DeferStudyPatientReassignmentException(String message) {
			super(message);
		}
		
		public DeferStudyPatientReassignmentException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public DeferStudyPatientReassignmentException(Throwable cause) {
			super(cause);
		}
		
	}


}
