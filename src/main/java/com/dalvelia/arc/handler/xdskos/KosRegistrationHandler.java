package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.a2r2.A2R2ValuesFiller;
import com.dalvelia.arc.handler.appc.AppcCodeServerManager;
import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.common.DcmStatusMapper;
import com.dalvelia.arc.handler.common.SpoolError;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.monitor.TraceLogDeviceExtension;
import com.dalvelia.arc.handler.transaction.TransactionDataKosHandler;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xds.XDSStoreComposer;
import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueReplaceCfg;
import com.dalvelia.arc.handler.xdskos.dcm.replace.DcmValueReplacer;
import com.dalvelia.arc.handler.xdskos.pixpdq.PixPdqQueryClient;
import com.dalvelia.arc.handler.xdskos.sync.StudyArchiveSynchronizer;
import com.dalvelia.arc.handler.xdskos.xds.XdsClient;
import com.dalvelia.ihe.a2r2.A2R2ValuesMap;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServer;
import com.dalvelia.ihe.dicom.kos.IKosMergingRule;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.service.DicomServiceException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a Key Object Selection document (KOS) of each stored study in XDS. handleCStore spools
 * the stored objects, one file per study and series of an association, in the AE's
 * "<spool>/kos"; handleSchedule registers each spooled study: the patient's XDS id from the PIX
 * manager (or PDQ supplier), the KOS from C-FINDs of the archive, the study's registered KOS from
 * the XDS registry merged per the merging rule, and the new or replacing KOS stored in the XDS
 * repository. The spool files end as a success log, or as a failed log in the next auto-retry
 * folder (handleRetry runs them again), the failed folder or the critical folder.
 */
public class KosRegistrationHandler implements IArcHandler {

	protected static final Logger Log = LoggerFactory.getLogger(KosRegistrationHandler.class);

	/**
	 * The service field of the spool and log file names, the name ArcHandlerRegistry registers this
	 * handler under and filters its retry files by.
	 */
	public static final String Service = "NOEBIS";
	/** The trace category, "KOS Registration Handler" in the transaction log. */
	public static final String TraceCategory = "KOS";

	/** What a rule's retries need and handleRetry is not given, kept by rule name. */
	protected static class RuleContext {
		protected IApplicationEntityCache aeCache;
		protected ApplicationEntity ae;
		protected IArcHandlerInfoSource info;
	}

	protected final Map<String, RuleContext> rules = new ConcurrentHashMap<String, RuleContext>();

	/** The spool files an association writes, by study and series UID. */
	protected static class AssociationSpool extends HashMap<String, File> {
		private static final long serialVersionUID = 1L;
	}

	public KosRegistrationHandler() {
	}

	protected RuleContext remember(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource info) {
		RuleContext ctx = new RuleContext();
		ctx.aeCache = aeCache;
		ctx.ae = ae;
		ctx.info = info;
		rules.put(info.getCommonName(), ctx);
		return ctx;
	}

	@Override
	public void handleCStore(IApplicationEntityCache aeCache, Association as, IArcHandlerInfoSource info, Attributes dcmObj) throws Exception {
		KosAEExtension kosAEE = as.getApplicationEntity().getAEExtension(KosAEExtension.class);
		try {
			remember(aeCache, as.getApplicationEntity(), info);
			String styUid = dcmObj.getString(Tag.StudyInstanceUID);
			String serUid = dcmObj.getString(Tag.SeriesInstanceUID);
			AssociationSpool spool = (AssociationSpool) as.getProperty(AssociationSpool.class);
			if (spool == null)
				as.setProperty(AssociationSpool.class, spool = new AssociationSpool());
			synchronized (spool) {
				// The file of the series grows with each object; once registered (and so removed)
				// a new one is started.
				File file = spool.get(styUid + "-" + serUid);
				JSONObject cont;
				if (file != null && file.exists()) {
					cont = SpoolFiles.readFile(file);
				} else {
					IPatientIdInfoSource rulePat = info.getInfoSource(IPatientIdInfoSource.class);
					cont = SpoolInfo.create(new PixPatientId[0], dcmObj.getString(Tag.PatientID), rulePat.getPatientIdDomain());
					SpoolInfo.setDcm(cont, as.getCalledAET(), as.getRemoteHostName(), as.getConnection().getPort(), as.getCallingAET());
					SpoolInfo.setTaskTime(cont);
					file = SpoolFilesKos.createProcessing(Service, kosAEE, info, styUid, serUid);
					spool.put(styUid + "-" + serUid, file);
				}
				SpoolInfo.append(cont, styUid, serUid, dcmObj.getString(Tag.SOPInstanceUID), dcmObj.getString(Tag.SOPClassUID));
				// written aside and moved in, so that the scheduler never reads half a file
				File tmp = new File(file.getPath() + ".tmp");
				SpoolFiles.writeFile(tmp, cont);
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
		} catch (Exception e) {
			Log.error("{}: spooling {} failed: {}", info.getCommonName(), dcmObj.getString(Tag.SOPInstanceUID), e.toString());
			if (kosAEE == null || kosAEE.getFailOnStoreError())
				throw e;
		}
	}

	@Override
	public void handleClose(Association as, IArcHandlerInfoSource rule) {
		as.setProperty(AssociationSpool.class, null);
	}

	/**
	 * Registers every study whose spool files of this rule are all older than the device's schedule
	 * grace time.
	 */
	@Override
	public void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource info) {
		RuleContext ctx = remember(aeCache, ae, info);
		try {
			KosAEExtension kosAEE = ae.getAEExtension(KosAEExtension.class);
			File[] files = kosAEE.getKOSCreationDirectoryPath(true).listFiles(SpoolFilesKos.createRuleFilter(Service, info));
			long grace = ae.getDevice().getDeviceExtension(SpoolDeviceExtension.class).getScheduleGracetimeInSeconds();
			long limit = System.currentTimeMillis() - Math.max(grace, 0) * 1000;
			Map<String, List<File>> stys = new TreeMap<String, List<File>>();
			List<String> busy = new ArrayList<String>();
			for (File file : files) {
				SpoolFiles.Info inf = SpoolFilesKos.parseProcessing(Service, info, file);
				if (inf == null)
					continue;
				stys.computeIfAbsent(inf.styUid, k -> new ArrayList<File>()).add(file);
				if (file.lastModified() >= limit)
					busy.add(inf.styUid);
			}
			for (Map.Entry<String, List<File>> sty : stys.entrySet())
				if (!busy.contains(sty.getKey()))
					process(ctx, sty.getKey(), SpoolFiles.mergeInfos(sty.getValue()), sty.getValue(), 0);
		} catch (Throwable th) {
			Log.error(info.getCommonName() + ": KOS registration schedule failed", th);
		}
	}

	/**
	 * Runs failed registrations of the given folder again. A file of the n-th auto-retry folder
	 * goes on to the next stage when it fails again; one of the AE's retry folder starts at the
	 * first.
	 */
	@Override
	public void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles) {
		for (File file : retryFiles) {
			try {
				RuleContext ctx = rules.get(SpoolFiles.parseRuleName(Service, file));
				// a rule not seen yet since the start, or one of another AE, waits
				if (ctx == null || ctx.ae.getAEExtension(SpoolAEExtension.class) != spoolAEE)
					continue;
				AutoRetry[] stages = ctx.ae.getDevice().getDeviceExtension(SpoolDeviceExtension.class).getAutoRetries();
				int next = 0;
				for (int i = 0; stages != null && i < stages.length; i++)
					if (file.getParentFile().equals(stages[i].folder))
						next = i + 1;
				JSONObject cont = SpoolFiles.readFile(file);
				cont.put(SpoolInfo.Sta, SpoolStatus.Spool);
				process(ctx, SpoolFilesKos.parseProcessing(Service, ctx.info, file).styUid, cont, Collections.singletonList(file), next);
			} catch (Throwable th) {
				Log.error("Retry of " + file + " failed", th);
			}
		}
	}

	/**
	 * One registration of a study: its result goes to the success log or, failed, to the failed
	 * log of the retry stage currRetry (or the failed or critical folder); the spool files given
	 * are removed and the trace published.
	 */
	protected void process(RuleContext ctx, String styUid, JSONObject cont, List<File> inputs, int currRetry) throws IOException {
		ApplicationEntity ae = ctx.ae;
		KosAEExtension kosAEE = ae.getAEExtension(KosAEExtension.class);
		SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);
		TransactionDataKosHandler td = new TransactionDataKosHandler();
		td.setAe(ae);
		td.setAeCache(ctx.aeCache);
		td.setRule(ctx.info);
		td.setRuleKos(kosAEE);
		td.setStyUid(styUid);
		td.setStyInfos(inputs);
		td.setCurrRetry(currRetry);
		td.setAutoRetries(ae.getDevice().getDeviceExtension(SpoolDeviceExtension.class).getAutoRetries());
		td.setXdsDeviceExtension(ae.getDevice().getDeviceExtension(XDSDeviceExtension.class));
		td.setKosMergingRule(kosAEE.getKosMergingRule());
		td.setSuccFolder(spoolAEE.getSpoolSuccessDirectoryPath(true));
		td.setFailFolder(spoolAEE.getSpoolFailedDirectoryPath(true));
		td.setCont(cont);
		td.setPat(cont.getJSONObject(SpoolInfo.Pat));
		td.setDcm(cont.getJSONObject(SpoolInfo.Dcm));
		td.setProcInfo(new JSONObject());
		td.setTrace(Monitor.getInstance().register(new KosHandlerTrace(TraceCategory)), ae.getDevice().getDeviceExtension(TraceLogDeviceExtension.class));
		JSONObject res = new JSONObject();
		cont.put(SpoolInfo.Res, res);
		File log;
		try {
			KosHandlerTrace.setAction(res, register(td));
			if (SpoolStatus.fromString(cont.optString(SpoolInfo.Sta)) == SpoolStatus.Spool)
				SpoolInfo.success(cont);
			log = SpoolFilesKos.createFileSucc(td.getSuccFolder(), Service, ctx.info, styUid);
		} catch (Throwable th) {
			Log.error(ctx.info.getCommonName() + " - " + styUid + ": KOS registration failed", th);
			int status = th instanceof DicomServiceException ? ((DicomServiceException) th).getStatus() : th instanceof ConfigurationException ? -1 : SpoolError.UnknownError;
			String reason = th.getMessage() != null ? th.getMessage() : th.toString();
			SpoolInfo.setStatus(cont, DcmStatusMapper.toSpoolStatus(status), status, reason, insUids(cont));
			cont.put(SpoolInfo.Ret, currRetry);
			KosHandlerTrace.setAction(res, KosHandlerTrace.NoAction);
			td.setError("APP", "KOS registration failed", reason);
			AutoRetry[] stages = td.getAutoRetries();
			File folder = SpoolInfo.isCritical(cont) ? spoolAEE.getSpoolCriticalDirectoryPath(true)
					: stages != null && currRetry < stages.length ? stages[currRetry].folder : td.getFailFolder();
			log = SpoolFilesKos.createFileFailed(folder, Service, ctx.info, styUid);
		}
		SpoolFiles.writeFile(log, cont);
		for (File input : inputs)
			input.delete();
		td.publish();
	}

	protected static String[] insUids(JSONObject cont) {
		List<String> uids = new ArrayList<String>();
		JSONObject stys = cont.getJSONObject(SpoolInfo.Dat);
		for (String sty : stys.keySet())
			for (String ser : stys.getJSONObject(sty).keySet())
				uids.addAll(stys.getJSONObject(sty).getJSONObject(ser).keySet());
		return uids.toArray(new String[uids.size()]);
	}

	/**
	 * Registers the study of td and returns the action taken (KosHandlerTrace.Created, Updated,
	 * Deleted, NoAction).
	 */
	protected String register(TransactionDataKosHandler td) throws Exception {
		IKosInfoSource rule = td.getRuleKos();
		String styUid = td.getStyUid();
		String ruleName = td.getRule().getCommonName();
		JSONObject pat = td.getPat();
		IheEnvironment env = new IheEnvironment(td.getXdsDeviceExtension());
		td.setEnv(env);
		td.setOriPid(new PixPatientId(pat.optString(SpoolInfo.OriPid, null), PixDomain.get(pat.optString(SpoolInfo.OriDom, null))));
		AppcCodeServerManager appc = null;
		if (rule.isKosUseAppcCodeServer() && env.srvAppcCodeServer != null)
			appc = new AppcCodeServerManager(env.srvAppcCodeServer, rule.isKosAppcCodeServerIgnoreErrors(), rule.isKosAppcCodeServerQueryWithThreads());
		td.setAppcContainer(new AppcContainer(rule.getAppcCodeMaps(), appc));
		boolean a2r2 = rule.isKosEnableA2R2() && env.srvA2R2 != null && rule.getA2R2ValuesConfigs() != null;
		td.setA2r2ValuesFiller(new A2R2ValuesFiller(a2r2 ? new A2R2ValuesMap() : null));
		if (a2r2)
			for (Map<String, Map<String, String>> resources : rule.getA2R2ValuesConfigs().values())
				for (Map.Entry<String, Map<String, String>> resource : resources.entrySet())
					for (Map.Entry<String, String> item : resource.getValue().entrySet())
						td.getA2r2ValuesFiller().addA2R2Value(resource.getKey(), item.getKey(), item.getValue());

		// The study is in the archive AE that received it; the sender is the PACS a cache syncs with.
		DeviceAssociationSource archive = DeviceAssociationSource.createCalled(td.getAe(), td.getAeCache(), td.getDcm());
		td.setAssSrc(archive);
		if (rule.isKosDoCacheSync())
			StudyArchiveSynchronizer.synchronizeArchives(DeviceAssociationSource.createCalling(td.getAe(), td.getAeCache(), td.getDcm()), archive, styUid, ruleName,
					rule.getKosDoCacheSyncMoveAET(), rule.getKosDoCacheSyncGraceTimeMillis(), td.getCurrRetry() < rule.getKosDoCacheSyncRetryStep(), rule.isKosStudyPatReassignment(), td);

		Attributes sty = new Attributes();
		List<Attributes> sers = new ArrayList<Attributes>();
		KosCreator.LogWarn warn = new KosCreator.LogWarn();
		Attributes kos = KosCreator.createKosObj(archive, styUid, rule.getUseKosRetrieveAET(), rule.getUseKosRetrieveLocUid(), sty, sers,
				rule.getKosAdditionalQueryTags(), rule.getKosObserverName(), warn, null);
		if (warn.msg != null)
			Log.warn("{} - {}: {}", ruleName, styUid, warn.msg);
		if (kos != null) {
			if (rule.getKosAttributesCoercers() != null)
				DcmAttributesCoercerFactory.getInstance().coerce(kos, sty, sers, rule.getKosAttributesCoercers());
			replaceAttributes(rule.getKosReplaceAttributes(), kos, sty, sers);
			// the study's patient in the archive now, which a reassignment may have changed
			String pid = sty.getString(Tag.PatientID);
			if (pid != null && !pid.equals(pat.optString(SpoolInfo.OriPid, null))) {
				// a task without a patient (e.g. a rejection note's) takes the study's
				if (pat.has(SpoolInfo.OriPid))
					SpoolInfo.replacePacsPatId(pat, pid);
				else
					pat.put(SpoolInfo.OriPid, pid);
				td.setOriPid(new PixPatientId(pid, td.getOriPid().getDomain()));
			}
		}

		PixPdqPatient patient;
		try {
			patient = PixPdqQueryClient.retrieveAndFilterPixPatientId(env, SpoolInfo.getPacsPatId(pat), td.getRule(), styUid, env.srvPix == null);
		} catch (DicomServiceException e) {
			KosAEExtension.PixFailureBehaviour behaviour = rule.getPixFailureBehaviour();
			if (behaviour == null || behaviour == KosAEExtension.PixFailureBehaviour.Reject)
				throw e;
			// Accept: done, with a notice; Ignore: done as if there were nothing to register
			if (behaviour == KosAEExtension.PixFailureBehaviour.Accept) {
				SpoolInfo.setStatus(td.getCont(), SpoolStatus.Notice, e.getStatus(), e.getMessage(), new String[0]);
				td.setNotice("PIX", "Patient not registered", e.getMessage());
			}
			return KosHandlerTrace.NoAction;
		}
		td.setPatient(patient);
		td.setPatientDemographics(patient.getDemographics());
		PixPatientId[] xdsPids = patient.getPatientIds();
		pat.put(SpoolInfo.XdsPids, SpoolInfo.create(xdsPids, null, null).getJSONObject(SpoolInfo.Pat).get(SpoolInfo.XdsPids));

		XdsClient.QueryHit hit = XdsClient.queryAll(env, td, xdsPids, styUid, rule.isKosLegacyQuery());
		td.setXdsQryRes(hit.qryRes);
		XdsQueryResult registered = hit.qryRes != null && hit.qryRes.length > 0 ? hit.qryRes[0] : null;
		PixPatientId xdsPid = registered != null ? hit.xdsPid : xdsPids[0];
		td.setXdsPid(xdsPid);
		Attributes oldKos = registered != null ? retrieveKos(env, registered) : null;

		String act;
		XdsStoreSoapReq req = null;
		if (kos == null) {
			// the study is gone from the archive: so goes its KOS
			if (oldKos == null)
				return KosHandlerTrace.NoAction;
			td.setKos(KosCreator.createKosObj(oldKos, rule.getKosObserverName()));
			KosCreator.fillCFindFromKOS(oldKos, sty, sers);
			td.setSty(sty);
			td.setSers(sers);
			XdsClient.deleteDocument(td, registered, xdsPid, styUid);
			act = KosHandlerTrace.Deleted;
		} else {
			td.setSty(sty);
			td.setSers(sers);
			td.setKos(kos);
			if (oldKos == null) {
				KosHandlerTrace.addOperation(td.getProcInfo(), KosHandlerTrace.NewSeries, kos);
				KosCreator.applySelection(kos);
				req = XDSStoreComposer.createStoreReq(xdsPid, td.getXdsDeviceExtension(), rule, td.getOriPid(), td.getPatientDemographics(), td.getAppcContainer(), sty, kos, sers);
				act = KosHandlerTrace.Created;
			} else if (!merge(KosMergingRuleFactory.createRule(td.getKosMergingRule(), kosAET(kos), td.getProcInfo()), oldKos, kos)) {
				return KosHandlerTrace.NoAction;
			} else if (KosCreator.isEmpty(kos)) {
				XdsClient.deleteDocument(td, registered, xdsPid, styUid);
				act = KosHandlerTrace.Deleted;
			} else {
				KosCreator.applySelection(kos);
				req = XDSStoreComposer.createStoreReqForReplace(registered, xdsPid, td.getXdsDeviceExtension(), rule, td.getOriPid(), td.getPatientDemographics(), td.getAppcContainer(), sty, kos, sers);
				act = KosHandlerTrace.Updated;
			}
			if (req != null)
				new XdsStore(env.srvXdsRepSto).store(req);
		}

		if (a2r2) {
			A2R2ValuesFiller filler = td.getA2r2ValuesFiller();
			filler.resolveA2R2ValuesDicom(sty, td.getKos(), sers);
			filler.resolveA2R2ValuesXdsDocument(req);
			filler.handleUnresolvedValues();
			filler.populateDefinedAuditEventMetadata();
			filler.setA2R2ValueMetadataDateTime(new Date());
			filler.setA2R2ValueContextId(styUid);
			env.srvA2R2.send(filler.getValues());
		}
		return act;
	}

	/** Applies each "SRC:path;DST[OVERWRITE]:path" rule, SRC and DST one of STY, SER (each series), KOS. */
	protected static void replaceAttributes(String[] cfgs, Attributes kos, Attributes sty, List<Attributes> sers) throws Exception {
		for (int i = 0; cfgs != null && i < cfgs.length; i++) {
			DcmValueReplaceCfg cfg = new DcmValueReplaceCfg(cfgs[i]);
			for (Attributes src : select(cfg.getSource().getDcmSelected(), kos, sty, sers))
				for (Attributes dst : select(cfg.getTarget().getDcmSelected(), kos, sty, sers))
					DcmValueReplacer.replaceValue(src, dst, cfg);
		}
	}

	protected static List<Attributes> select(String level, Attributes kos, Attributes sty, List<Attributes> sers) {
		return "SER".equals(level) ? sers : Collections.singletonList("STY".equals(level) ? sty : kos);
	}

	/** The retrieve AE title the new KOS gives its series: the merging rules' own AE. */
	protected static String kosAET(Attributes kos) {
		Attributes sty = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0);
		return sty.getSequence(Tag.ReferencedSeriesSequence).get(0).getString(Tag.RetrieveAETitle);
	}

	protected static Attributes retrieveKos(IheEnvironment env, XdsQueryResult entry) throws Exception {
		Attributes[] kos = new Attributes[1];
		XdsRetrieve retrieve = new XdsRetrieve(env.srvXdsRepRet);
		retrieve.retrieve(retrieve.createSoap(entry.getDocumentUniqueId(), entry.getRepositoryUniqueId()), (obj, in) -> {
			kos[0] = new DicomInputStream(in).readDataset();
			return true;
		});
		return kos[0];
	}

	/**
	 * Merges the registered KOS (src) into the new one (dst) series by series, as the rule decides;
	 * true when the registered KOS is to be replaced. Without a rule the new KOS replaces it as is.
	 */
	protected static boolean merge(IKosMergingRule rule, Attributes src, Attributes dst) {
		if (rule == null)
			return true;
		Map<String, Map<String, Attributes>> srcStys = new LinkedHashMap<String, Map<String, Attributes>>();
		Map<String, Attributes> srcStyDats = new HashMap<String, Attributes>();
		Sequence srcRefs = src.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		for (int i = 0; srcRefs != null && i < srcRefs.size(); i++) {
			Attributes srcSty = srcRefs.get(i);
			Map<String, Attributes> srcSers = new LinkedHashMap<String, Attributes>();
			for (Attributes srcSer : srcSty.getSequence(Tag.ReferencedSeriesSequence))
				srcSers.put(srcSer.getString(Tag.SeriesInstanceUID), srcSer);
			srcStys.put(srcSty.getString(Tag.StudyInstanceUID), srcSers);
			srcStyDats.put(srcSty.getString(Tag.StudyInstanceUID), srcSty);
		}
		IKosMergingRule.Mod mod = new IKosMergingRule.Mod();
		for (Attributes dstSty : dst.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence)) {
			String styUid = dstSty.getString(Tag.StudyInstanceUID);
			Sequence dstSers = dstSty.getSequence(Tag.ReferencedSeriesSequence);
			List<Attributes> merged = new ArrayList<Attributes>();
			for (Attributes dstSer : dstSers) {
				String serUid = dstSer.getString(Tag.SeriesInstanceUID);
				IKosMergingRule.Operation op = rule.mergeDst(srcStys, styUid, serUid, dstSer, mod);
				Map<String, Attributes> srcSers = srcStys.get(styUid);
				// a series removed from the new KOS stays among the registered ones for mergeSrc
				if (op != IKosMergingRule.Operation.Remove && srcSers != null) {
					Attributes srcSer = srcSers.remove(serUid);
					merged.add(op == IKosMergingRule.Operation.Replace ? srcSer : dstSer);
				} else if (op != IKosMergingRule.Operation.Remove) {
					merged.add(dstSer);
				}
			}
			Map<String, Attributes> srcSers = srcStys.get(styUid);
			if (srcSers != null)
				for (Map.Entry<String, Attributes> srcSer : srcSers.entrySet())
					if (rule.mergeSrc(styUid, srcSer.getKey(), srcStyDats.get(styUid), srcSer.getValue(), mod) == IKosMergingRule.Operation.Add)
						merged.add(srcSer.getValue());
			dstSers.clear();
			for (Attributes ser : merged) {
				Attributes copy = new Attributes();
				copy.addAll(ser);
				dstSers.add(copy);
			}
		}
		return mod.modified;
	}
}
