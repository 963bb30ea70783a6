/*
 * Declares a variable-filling function that is identified by a string id and turns DICOM
 * attributes, with optional string parameters, into an array of values.
 */
package com.dalvelia.arc.handler.common.varfiller.function;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;

public interface VarFillerFunction {

    String getId();

    String[] fill(Attributes dcm) throws ConfigurationException;
    String[] fill(Attributes dcm, String[] parameters) throws ConfigurationException;
    String[] fill(Attributes kos, Attributes qry, String[] parameters) throws ConfigurationException;

}
