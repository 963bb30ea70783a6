package com.dalvelia.arc.handler.transaction;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.a2r2.A2R2ValuesFiller;
import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.monitor.TraceLogDeviceExtension;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.KosHandlerTrace;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.service.monitor.HandlerTraceLogAppender;
import com.dalvelia.ihe.service.monitor.TraceMessage;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.json.JSONObject;

/**
 * State of one KOS handler transaction: configuration, the study being processed, intermediate
 * query data, and the trace that publish() completes.
 */
public class TransactionDataKosHandler extends TransactionData {
    // general transaction data
    protected XDSDeviceExtension           xdsDeviceExtension;
    protected ApplicationEntity            ae;
    protected IApplicationEntityCache      aeCache;
    protected String                       styUid;
    protected List<File>                   styInfos;
    protected File                         succFolder;
    protected File                         failFolder;
    // retry support
    protected AutoRetry[]                  autoRetries;
    protected IArcHandlerInfoSource        rule;
    protected IKosInfoSource               ruleKos;
    protected KosAEExtension.MergingRule   kosMergingRule;
    // open data
    protected JSONObject                   cont;
    protected A2R2ValuesFiller             a2r2ValuesFiller;
    protected JSONObject                   pat;
    protected JSONObject                   dcm;
    protected int                          currRetry;
    protected IAssociationSource           assSrc;
    protected IheEnvironment               env;
    protected Attributes                   sty;
    protected List<Attributes>             sers;
    protected Attributes                   kos;
    protected PixPatientId                 oriPid;
    protected PixPdqPatient                patient;
    protected PixPatientId                 xdsPid;
    protected XdsQueryResult[]             xdsQryRes;
    protected List<String>                 xdsQryReqs;
    protected AppcContainer                appcContainer;
    protected PixPatientDemographics       patientDemographics;
    // tracing
    protected JSONObject                   procInfo;
    /**
     * Set only by setTrace when a trace log extension is given, otherwise null.
     */
    protected HandlerTraceLogAppender      appender;
    /**
     * Set by setTrace. setNotice, setError and publish() all write into it, so they need setTrace
     * to have run first.
     */
    protected KosHandlerTrace              trace;
    
    /**
     * @return the xdsDeviceExtension
     */
    public XDSDeviceExtension getXdsDeviceExtension() {
        return xdsDeviceExtension;
    }

    /**
     * @param xdsDeviceExtension the xdsDeviceExtension to set
     */
    public void setXdsDeviceExtension(XDSDeviceExtension xdsDeviceExtension) {
        this.xdsDeviceExtension = xdsDeviceExtension;
    }

    /**
     * @return the ae
     */
    public ApplicationEntity getAe() {
        return ae;
    }

    /**
     * @param ae the ae to set
     */
    public void setAe(ApplicationEntity ae) {
        this.ae = ae;
    }

    /**
     * @return the aeCache
     */
    public IApplicationEntityCache getAeCache() {
        return aeCache;
    }

    /**
     * @param aeCache the aeCache to set
     */
    public void setAeCache(IApplicationEntityCache aeCache) {
        this.aeCache = aeCache;
    }

    /**
     * @return the styUid
     */
    public String getStyUid() {
        return styUid;
    }

    /**
     * @param styUid the styUid to set
     */
    public void setStyUid(String styUid) {
        this.styUid = styUid;
    }

    /**
     * @return the styInfos
     */
    public List<File> getStyInfos() {
        return styInfos;
    }

    /**
     * @param styInfos the styInfos to set
     */
    public void setStyInfos(List<File> styInfos) {
        this.styInfos = styInfos;
    }

    /**
     * @return the succFolder
     */
    public File getSuccFolder() {
        return succFolder;
    }

    /**
     * @param succFolder the succFolder to set
     */
    public void setSuccFolder(File succFolder) {
        this.succFolder = succFolder;
    }

    /**
     * @return the failFolder
     */
    public File getFailFolder() {
        return failFolder;
    }

    /**
     * @param failFolder the failFolder to set
     */
    public void setFailFolder(File failFolder) {
        this.failFolder = failFolder;
    }

    /**
     * @return the autoRetries
     */
    public AutoRetry[] getAutoRetries() {
        return autoRetries;
    }

    /**
     * @param autoRetries the autoRetries to set
     */
    public void setAutoRetries(AutoRetry[] autoRetries) {
        this.autoRetries = autoRetries;
    }

    /**
     * @return the rule
     */
    public IArcHandlerInfoSource getRule() {
        return rule;
    }

    /**
     * @param rule the rule to set
     */
    public void setRule(IArcHandlerInfoSource rule) {
        this.rule = rule;
    }

    /**
     * @return the ruleKos
     */
    public IKosInfoSource getRuleKos() {
        return ruleKos;
    }

    /**
     * @param ruleKos the ruleKos to set
     */
    public void setRuleKos(IKosInfoSource ruleKos) {
        this.ruleKos = ruleKos;
    }

    /**
     * @return the kosMergingRule
     */
    public KosAEExtension.MergingRule getKosMergingRule() {
        return kosMergingRule;
    }

    /**
     * @param kosMergingRule the kosMergingRule to set
     */
    public void setKosMergingRule(KosAEExtension.MergingRule kosMergingRule) {
        this.kosMergingRule = kosMergingRule;
    }

    /**
     * @return the cont
     */
    public JSONObject getCont() {
        return cont;
    }

    /**
     * @param cont the cont to set
     */
    public void setCont(JSONObject cont) {
        this.cont = cont;
    }

    /**
     * @return the a2r2ValuesFiller
     */
    public A2R2ValuesFiller getA2r2ValuesFiller() {
        return a2r2ValuesFiller;
    }

    /**
     * @param a2r2ValuesFiller the a2r2ValuesFiller to set
     */
    public void setA2r2ValuesFiller(A2R2ValuesFiller a2r2ValuesFiller) {
        this.a2r2ValuesFiller = a2r2ValuesFiller;
    }

    /**
     * @return the pat
     */
    public JSONObject getPat() {
        return pat;
    }

    /**
     * @param pat the pat to set
     */
    public void setPat(JSONObject pat) {
        this.pat = pat;
    }

    /**
     * @return the dcm
     */
    public JSONObject getDcm() {
        return dcm;
    }

    /**
     * @param dcm the dcm to set
     */
    public void setDcm(JSONObject dcm) {
        this.dcm = dcm;
    }

    /**
     * @return the currRetry
     */
    public int getCurrRetry() {
        return currRetry;
    }

    /**
     * @param currRetry the currRetry to set
     */
    public void setCurrRetry(int currRetry) {
        this.currRetry = currRetry;
    }

    /**
     * @return the assSrc
     */
    public IAssociationSource getAssSrc() {
        return assSrc;
    }

    /**
     * @param assSrc the assSrc to set
     */
    public void setAssSrc(IAssociationSource assSrc) {
        this.assSrc = assSrc;
    }

    /**
     * @return the env
     */
    public IheEnvironment getEnv() {
        return env;
    }

    /**
     * @param env the env to set
     */
    public void setEnv(IheEnvironment env) {
        this.env = env;
    }

    /**
     * @return the sty
     */
    public Attributes getSty() {
        return sty;
    }

    /**
     * @param sty the sty to set
     */
    public void setSty(Attributes sty) {
        this.sty = sty;
    }

    /**
     * @return the sers
     */
    public List<Attributes> getSers() {
        return sers;
    }

    /**
     * @param sers the sers to set
     */
    public void setSers(List<Attributes> sers) {
        this.sers = sers;
    }

    /**
     * @return the kos
     */
    public Attributes getKos() {
        return kos;
    }

    /**
     * @param kos the kos to set
     */
    public void setKos(Attributes kos) {
        this.kos = kos;
    }

    /**
     * @return the oriPid
     */
    public PixPatientId getOriPid() {
        return oriPid;
    }

    /**
     * @param oriPid the oriPid to set
     */
    public void setOriPid(PixPatientId oriPid) {
        this.oriPid = oriPid;
    }

    /**
     * @return the patient
     */
    public PixPdqPatient getPatient() {
        return patient;
    }

    /**
     * @param patient the patient to set
     */
    public void setPatient(PixPdqPatient patient) {
        this.patient = patient;
    }

    /**
     * @return the xdsPid
     */
    public PixPatientId getXdsPid() {
        return xdsPid;
    }

    /**
     * @param xdsPid the xdsPid to set
     */
    public void setXdsPid(PixPatientId xdsPid) {
        this.xdsPid = xdsPid;
    }

    /**
     * @param xdsQryRes the xdsQryRes to set
     */
    public void setXdsQryRes(XdsQueryResult[] xdsQryRes) {
        this.xdsQryRes = xdsQryRes;
    }

    /**
     * Requests are kept in call order. The list is created on the first call.
     */
    public void addXdsQueryRequest(final String xdsQryReq) {
        if (xdsQryReqs == null) {
            xdsQryReqs = new ArrayList<String>();
        }
        xdsQryReqs.add(xdsQryReq);
    }

    /**
     * @return the appcContainer
     */
    public AppcContainer getAppcContainer() {
        return appcContainer;
    }

    /**
     * @param appcContainer the appcContainer to set
     */
    public void setAppcContainer(AppcContainer appcContainer) {
        this.appcContainer = appcContainer;
    }

    /**
     * @return the patientDemographics
     */
    public PixPatientDemographics getPatientDemographics() {
        return patientDemographics;
    }

    /**
     * @param patientDemographics the patientDemographics to set
     */
    public void setPatientDemographics(PixPatientDemographics patientDemographics) {
        this.patientDemographics = patientDemographics;
    }

    /**
     * @return the procInfo
     */
    public JSONObject getProcInfo() {
        return procInfo;
    }

    /**
     * @param procInfo the procInfo to set
     */
    public void setProcInfo(JSONObject procInfo) {
        this.procInfo = procInfo;
    }

    /**
     * Call this after setRule and setStyUid, because it copies the rule's common name and the
     * study UID into the trace. The rule must not be null.
     */
    public void setTrace(final KosHandlerTrace trace, final TraceLogDeviceExtension tlDE) {
        this.trace = trace;
        // Without a trace log extension no appender is kept, and publish() then attaches no log
        // buffer.
        if (tlDE != null) {
            this.appender = tlDE.getAppender();
            // Log collection started here is ended in publish() by endTaskLogging, so each
            // setTrace with an extension should be followed by publish.
            this.appender.beginTaskLogging();
        }
        trace.setRule(rule.getCommonName());
        trace.setSty(styUid);
    }
    public void setNotice(final String type, final String label, final String reason) {
        trace.setNotice(new TraceMessage(type, label, reason));
    }
    public void setError(final String type, final String label, final String reason) {
        trace.setError(new TraceMessage(type, label, reason));
    }
    public void publish() {
        // The action comes from cont.res.act when res is present. cont must be set before
        // publishing.
        JSONObject res = cont.optJSONObject("res");
        if (res != null) {
            final String act = res.optString("act");
            trace.setAction(act);
        }
        if (appender != null) {
            // endTaskLogging can return null, and then no log buffer is set.
            StringBuilder sb = appender.endTaskLogging();
            if (sb != null) {
                trace.setLogBuffer(sb);
            }
        }
        // xdsQryReqs stays null until addXdsQueryRequest runs, and xdsQryRes stays null until
        // setXdsQryRes runs, so the trace can receive null here.
        trace.addXdsQryReq(xdsQryReqs);
        trace.addXdsQryRes(xdsQryRes);
        trace.setInfo(procInfo);
        trace.addTaskFile(cont);
        trace.addXdsKos(kos);
        // Closing comes last, after every part has been added to the trace.
        trace.setClosed();
    }
}
