/*
 * Attaches a patient ID domain and a patient ID namespace to a dcm4che ApplicationEntity as an AE
 * extension, and exposes both values through the IPatientIdInfoSource getters. Callers get the
 * instance from assurePatientId and then fill it through the setters. assurePatientId returns the
 * extension already registered on the AE, or creates and registers an empty one.
 */
package com.dalvelia.arc.handler.config.pat;

import com.dalvelia.arc.handler.xdskos.IPatientIdInfoSource;

import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.ApplicationEntity;

public class PatientIdAEExtension  extends AEExtension implements
        IPatientIdInfoSource {

    private String patIdDomain;

    private String patIdNamespace;
    
    public static PatientIdAEExtension assurePatientId(ApplicationEntity ae) {
        PatientIdAEExtension ext = ae.getAEExtension(PatientIdAEExtension.class);
        if (ext == null) {
            ext = new PatientIdAEExtension();
            ae.addAEExtension(ext);
        }
        return ext;
    }

    @Override
    public String getPatientIdDomain() {
        return patIdDomain;
    }

    public void setPatientIdDomain(String patIdDomain) {
        this.patIdDomain = patIdDomain;
    }

    @Override
    public String getPatientIdNamespace() {
        return patIdNamespace;
    }

    public void setPatientIdNamespace(String patIdNamespace) {
        this.patIdNamespace = patIdNamespace;
    }
}
