/*
 * Reads AdmissionID from the qry dataset, splits it into three parts, and rebuilds it using hooks
 * that subclasses define. parseParts runs the length check first, then calls the three parse hooks
 * in the order prefix, tail, middle. createResult receives the parts in the order prefix, middle,
 * tail, or null when the check failed. Any null or empty result falls back to the unchanged
 * AdmissionID. Progress is printed to standard output, not to the logger.
 */
package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunctionBase;

import java.util.Arrays;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VarFillerFunctionAdmissionIdLogicBase extends VarFillerFunctionBase {

    protected static final Logger Log = LoggerFactory.getLogger(VarFillerFunctionAdmissionIdLogicBase.class);



    public VarFillerFunctionAdmissionIdLogicBase(String id) {
        super(id);
    }

    /**
     * The parse hooks may assume the value has at least this many characters, because parseParts
     * calls them only after passesRequirements has checked the length.
     */
    protected abstract int getMinimumLength();
    protected abstract int getLengthKisFallzahl();

    protected abstract String parseHauspraefix(String value);
    protected abstract String parseAmbulanzkennzeichen(String value);
    protected abstract String parseKisFallzahl(String value);

    /**
     * Receives either null or an array of exactly three entries, ordered prefix, middle, tail;
     * returning null or an empty string makes fill keep the original AdmissionID.
     */
    protected abstract String createResult(String[] parsedParts);



    /**
     * Only qry is read; kos and parameters are ignored. Reached with kos and qry being the same
     * dataset through the inherited one-argument fill.
     */
    @Override
    public String[] fill(Attributes kos, Attributes qry, String[] parameters) throws ConfigurationException {

        String[] filled = null;
        String resolved = null;

        if(qry != null) {
            String admissionId = qry.getString(Tag.AdmissionID);
            System.out.println("AdmissionID: '"+admissionId+"'");

            // A missing or empty AdmissionID yields a null return, not an empty array.
            if(admissionId != null && !admissionId.isEmpty()) {
                String[] parsedParts = parseParts(admissionId);
                resolved = this.createResult(parsedParts);

                // Covers values that are too short: parseParts returns null, createResult returns
                // null, and the AdmissionID is returned unchanged, for example "123" under Logic1.
                if(resolved == null || resolved.isEmpty()) {
                    System.out.println("Fallback to original AdmissionID");
                    resolved = admissionId;
                }
            } else {
                System.out.println("No AdmissionID available");
            }
        }

        System.out.println("Resolved: '"+resolved+"'");

        if(resolved != null) {
            filled = new String[]{resolved};
        }

        System.out.println("Result: '"+Arrays.toString(filled)+"'");
        return filled;
    }

    /**
     * Returns null for a null or empty value or one shorter than the minimum length; otherwise
     * returns a three-element array.
     */
    protected String[] parseParts(String value) {

        System.out.println("ParseParts for: '"+value+"'");

        String[] parsedParts = null;

        if(value != null && !value.isEmpty()) {

            if(this.passesRequirements(value)) {

                String hauspraefix = this.parseHauspraefix(value);
                System.out.println("Hauspraefix: '"+hauspraefix+"'");
                String kisFallzahl = this.parseKisFallzahl(value);
                System.out.println("KisFallzahl: '"+kisFallzahl+"'");
                String ambulanzkennzeichen = this.parseAmbulanzkennzeichen(value);
                System.out.println("Ambulanzkennzeichen: '"+ambulanzkennzeichen+"'");

                // The slots are filled in a different order than the hooks were called; subclasses
                // index by slot, so 0 is the prefix, 1 the middle and 2 the tail.
                parsedParts = new String[3];
                parsedParts[0] = hauspraefix;
                parsedParts[1] = ambulanzkennzeichen;
                parsedParts[2] = kisFallzahl;

            } else {
                System.out.println("Does not pass requirements -> do nothing");
            }

        }

        return parsedParts;
    }


    /**
     * The length check is the only requirement, with no check of which characters the value
     * contains.
     */
    protected boolean passesRequirements(String value) {
        boolean passes = false;
        int minLength = this.getMinimumLength();
        if(value.length() >= minLength) {
            passes = true;
        } else {
            System.out.println("Value has incorrect length expected minimum '"+minLength+"' but was '"+value.length()+"'");
        }
        return passes;
    }

}
