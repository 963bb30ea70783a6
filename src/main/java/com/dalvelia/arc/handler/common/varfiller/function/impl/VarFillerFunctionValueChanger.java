/*
 * Reads a DICOM field named in the parameters, rewrites its value with a regex replacement, and
 * returns the outcome as a single value. The parameters are positional: field name, pattern and
 * replacement. All three are mandatory and are checked before any lookup. The field is resolved by
 * wrapping it in a dtag placeholder and passing it to VarFiller with both datasets. A blank
 * resolved value or a blank rewritten value gives null rather than an array.
 */
package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunctionBase;

import java.util.Arrays;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarFillerFunctionValueChanger extends VarFillerFunctionBase {

    protected static final Logger Log = LoggerFactory.getLogger(VarFillerFunctionValueChanger.class);


    public final static String Id = "ValueChanger";


    /**
     * Index 0 is taken by the DcmField parameter from the base class, so the pattern and
     * replacement follow at 1 and 2.
     */
    protected static int ParameterIndexRegexInput = 1;
    protected static int ParameterIndexRegexOutput = 2;

    protected static String ParameterNameRegexInput = "RegExInput";
    protected static String ParameterNameRegexOutput = "RegExOutput";


    public VarFillerFunctionValueChanger() {
        super(Id);
    }

    @Override
    public String[] fill(Attributes kos, Attributes qry, String[] parameters) throws ConfigurationException {

        String[] filled = null;
        String valueManipulated = null;

        // Throws IllegalArgumentException when fewer than three parameters are given, before
        // anything is resolved.
        String dcmField = this.getParameterDcmField(parameters, true);
        if(Log.isDebugEnabled()) {
            Log.debug("ValueChanger-"+ParameterNameDcmField+": '"+dcmField+"'");
        }

        String regexInput = this.getParameterRegexInput(parameters, true);
        if(Log.isDebugEnabled()) {
            Log.debug("ValueChanger-"+ParameterNameRegexInput+": '"+regexInput+"'");
        }
        String regexOutput = this.getParameterRegexOutput(parameters, true);
        if(Log.isDebugEnabled()) {
            Log.debug("ValueChanger-"+ParameterNameRegexOutput+": '"+regexOutput+"'");
        }


        // For {"AdmissionID", "^(.{2})(.*)$", "$2"} this becomes "${dtag:AdmissionID}".
        dcmField = "${dtag:"+dcmField+"}";
        if(Log.isDebugEnabled()) {
            Log.debug("ValueChanger-"+ParameterNameDcmField+"-ForVarFiller: '"+dcmField+"'");
        }
        // Resolution is delegated to VarFiller with both datasets, so which of kos or qry supplies
        // the value is decided there.
        String dcmFieldResolved = VarFiller.fill(dcmField, kos, qry);
        if(Log.isDebugEnabled()) {
            Log.debug("ValueChanger-ResolvedDcmField: '"+dcmFieldResolved+"'");
        }


        // String.replaceAll treats regexInput as a java.util.regex pattern and $n in regexOutput
        // as group references. An invalid pattern throws PatternSyntaxException. With the example
        // parameters, "43C2024000942" becomes "C2024000942".
        if(dcmFieldResolved != null && !dcmFieldResolved.trim().isEmpty()) {
            valueManipulated = dcmFieldResolved.replaceAll(regexInput, regexOutput);
        }
        if(Log.isDebugEnabled()) {
            Log.debug("ValueChanger-ValueChanged: '"+valueManipulated+"'");
        }

        // A replacement that empties the value, for example "$2" on a two-character input, makes
        // the return null.
        if(valueManipulated != null && !valueManipulated.trim().isEmpty()) {
            filled = new String[]{valueManipulated};
        }
        if(Log.isDebugEnabled()) {
            Log.debug("ValueChanger-Filled: '"+Arrays.toString(filled)+"'");
        }

        return filled;
    }


    /**
     * Both getters pass the mandatory flag through; fill always requests them as mandatory.
     */
    protected String getParameterRegexInput(String[] parameters, boolean mandatory) {
        return this.getParameter(ParameterNameRegexInput, parameters, ParameterIndexRegexInput, mandatory);
    }
    protected String getParameterRegexOutput(String[] parameters, boolean mandatory) {
        return this.getParameter(ParameterNameRegexOutput, parameters, ParameterIndexRegexOutput, mandatory);
    }

}
