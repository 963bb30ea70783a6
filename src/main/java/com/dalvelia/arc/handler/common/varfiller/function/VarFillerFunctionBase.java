/*
 * Default base for fill functions: the one- and two-argument fill overloads funnel into the
 * three-argument form, passing the same dataset as both kos and qry and null parameters where none
 * are given. Subclasses override one of the overloads and read their positional parameters through
 * getParameter, which bounds-checks the index and enforces mandatory parameters.
 */
package com.dalvelia.arc.handler.common.varfiller.function;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;

public class VarFillerFunctionBase implements VarFillerFunction {

    /**
     * The DICOM field name is always expected as the first positional parameter; subclasses add
     * further indices after it.
     */
    protected static int ParameterIndexDcmField = 0;

    protected static String ParameterNameDcmField = "DcmField";


    protected String id = null;


    public VarFillerFunctionBase(String id) {
        this.id = id;
    }


    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String[] fill(Attributes dcm) throws ConfigurationException {
        // Missing parameters are passed on as null, so overrides must accept a null parameters
        // array.
        return this.fill(dcm, null);
    }

    @Override
    public String[] fill(Attributes dcm, String[] parameters) throws ConfigurationException {
        // The single dataset serves both as kos and as qry, so a function that reads only qry
        // still sees the given attributes.
        return this.fill(dcm, dcm, parameters);
    }

    @Override
    public String[] fill(Attributes kos, Attributes qry, String[] parameters) throws ConfigurationException {
        // Reached whenever a subclass overrides neither this method nor the two-argument fill that
        // calls it.
        throw new UnsupportedOperationException("Standalone-Fill in VarFillerFunction not supported!");
    }


    /**
     * Returns null for a negative index, a null or empty array, or an index past the end; only
     * when mandatory is that null turned into an IllegalArgumentException. An array element that
     * is itself null also counts as missing.
     */
    protected String getParameter(String parameterName, String[] parameters, int index, boolean mandatory) {
        String foundParameter = null;
        if(index >= 0 && parameters != null && parameters.length > 0) {
            if(index >= 0 && index < parameters.length) {
                foundParameter = parameters[index];
            }
        }
        if(mandatory) {
            if(foundParameter == null) {
                throw new IllegalArgumentException("Parameter '"+parameterName+"' expected at index '"+index+"' not found, parameters size is '"+(parameters != null ? parameters.length : 0)+"'");
            }
        }
        return foundParameter;
    }
    /**
     * Same lookup fixed to index 0, so {"AdmissionID", ...} yields "AdmissionID".
     */
    protected String getParameterDcmField(String[] parameters, boolean mandatory) {
        return this.getParameter(ParameterNameDcmField, parameters, ParameterIndexDcmField, mandatory);
    }


}
