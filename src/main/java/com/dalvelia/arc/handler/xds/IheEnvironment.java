/*
 * Turns the IHE service entries of an XDS device extension into ready client objects for patient
 * lookup, the XDS registry and repository, and optional code and A2R2 services. The constructor
 * does all the wiring, checking the required entries in order and throwing on the first missing
 * one. A constructed instance therefore always has a registry client, four repository clients, a
 * storno client, a patient ID domain and at least one of PIX or PDQ. Optional services stay null
 * when not configured, and toString summarises the endpoint URLs.
 */
package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.config.xds.IHEService;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.a2r2.A2R2Client;
import com.dalvelia.ihe.a2r2.A2R2ClientCfg;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServer;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServerCfg;
import com.dalvelia.ihe.pdq.query.PdqQueryServer;
import com.dalvelia.ihe.pix.query.PixQueryServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.xds.delete.XdsDeleteServer;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.ihe.xds.storno.XdsStornoServer;
import com.dalvelia.ihe.xds.update.XdsUpdateServer;

import org.dcm4che3.conf.api.ConfigurationException;

/**
 * IHE Environment
 * 
 */
public class IheEnvironment {
    
    /**
     * Keys used to look up each service's configuration in the device extension.
     */
    protected static final String PixManagerCfg = "pixmanager";
    protected static final String PdqSupplierCfg = "pdqsupplier";
    protected static final String XdsRegistryCfg = "xdsregistry";
    protected static final String XdsRepositoryCfg = "xdsrepository";
    protected static final String AppcCodeServerCfg = "appccodeserver";
    protected static final String A2R2ServerCfg = "a2r2server";
    
    public PixQueryServer  srvPix;
    public PdqQueryServer  srvPdq;
    public XdsQueryServer  srvXdsReg;
    public XdsRetrieveServer srvXdsRepRet;
    public XdsStoreServer srvXdsRepSto;
    public XdsDeleteServer srvXdsRepDel;
    public XdsUpdateServer srvXdsRepUpd;
    public XdsStornoServer srvXdsStorno;
    public AppcCodeQueryServer srvAppcCodeServer;
    public A2R2Client srvA2R2;
    public String xdsPatientIdDomain;
    
    public IheEnvironment(XDSDeviceExtension xdsDE) throws ConfigurationException, IheServerExceptionInvalidConfig {
        
        IConfig pixManCfg = xdsDE.getIHEService(PixManagerCfg);
        if (pixManCfg != null) {
            this.srvPix = new PixQueryServer(pixManCfg);
        }
        IConfig pdqSupCfg = xdsDE.getIHEService(PdqSupplierCfg);
        if (pdqSupCfg != null) {
            this.srvPdq = new PdqQueryServer(pdqSupCfg);
        }
        // PIX and PDQ are each optional on their own, but at least one must exist. For example, a
        // PDQ entry alone leaves srvPix null and still passes this check.
        if (this.srvPix == null && this.srvPdq == null)
            throw new ConfigurationException("Either PIX Manager or PDQ Supplier needs to be configured");
        
        IConfig xdsRegCfg = xdsDE.getIHEService(XdsRegistryCfg);
        if (xdsRegCfg == null)
            throw new ConfigurationException("XDS Registry not configured");
        this.srvXdsReg = new XdsQueryServer(xdsRegCfg);
        
        IConfig xdsRepCfg = xdsDE.getIHEService(XdsRepositoryCfg);
        if (xdsRepCfg == null)
            throw new ConfigurationException("XDS Repository not configured");
        // The same repository configuration is passed to all four repository clients.
        this.srvXdsRepRet = new XdsRetrieveServer(xdsRepCfg);
        this.srvXdsRepSto = new XdsStoreServer(xdsRepCfg);
        this.srvXdsRepDel = new XdsDeleteServer(xdsRepCfg);
        this.srvXdsRepUpd = new XdsUpdateServer(xdsRepCfg);
        
        // The storno client is built from the registry configuration, not the repository one.
        this.srvXdsStorno = new XdsStornoServer(xdsRegCfg);

        // The patient ID domain is read from the registry entry. A registry config without
        // ihePatientIdDomain therefore fails here, even after its clients were built.
        this.xdsPatientIdDomain = xdsRegCfg.getString("ihePatientIdDomain");
        if (this.xdsPatientIdDomain == null)
            throw new ConfigurationException("PatientId Domain for XDS not configured");

        IHEService srvAppcCodeServerCfg = xdsDE.getIHEService(AppcCodeServerCfg);
        if (srvAppcCodeServerCfg != null) {
            try {
                // Any exception from building the APPC config or client is rethrown as a
                // ConfigurationException, with the cause kept.
                this.srvAppcCodeServer = new AppcCodeQueryServer(new AppcCodeQueryServerCfg(srvAppcCodeServerCfg.getMap()));
            } catch (Exception e1) {
                throw new ConfigurationException(e1);
            }
        }

        IHEService srvA2R2Cfg = xdsDE.getIHEService(A2R2ServerCfg);
        if (srvA2R2Cfg != null)  {
            try {
                // This uses the same wrapping as the APPC service. A configured but failing A2R2
                // entry aborts construction instead of leaving srvA2R2 null.
                this.srvA2R2 = new A2R2Client(new A2R2ClientCfg(srvA2R2Cfg.getMap()));
            } catch (Exception e) {
                throw new ConfigurationException(e);
            }
        }
    }
    
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("  PIX:     "+(this.srvPix!=null ? this.srvPix.getUrl() : "Not available") + "\n");
        buf.append("  PDQ:     "+(this.srvPdq!=null ? this.srvPdq.getUrl() : "Not available") + "\n");
        buf.append("  XDS-REG: "+(this.srvXdsReg!=null ? this.srvXdsReg.getUrl() : "Not available") + "\n");
        // The repository line shows only the store client's URL, though all four repository
        // clients were built from the same configuration.
        buf.append("  XDS-REP: "+(this.srvXdsRepSto!=null ? this.srvXdsRepSto.getUrl() : "Not available"));
        return buf.toString();
    }
}
