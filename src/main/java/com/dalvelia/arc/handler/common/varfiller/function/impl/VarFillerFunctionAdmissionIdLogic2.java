/*
 * Variant of Logic1 that keeps the same split positions but uses a ten-character trailing part,
 * requires at least 13 characters, and joins the middle and tail without inserting anything. The
 * net effect on a valid value is dropping the first two characters. The main method prints that
 * effect using an equivalent regex.
 */
package com.dalvelia.arc.handler.common.varfiller.function.impl;

import java.util.Arrays;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarFillerFunctionAdmissionIdLogic2 extends VarFillerFunctionAdmissionIdLogic1 {

    protected static final Logger Log = LoggerFactory.getLogger(VarFillerFunctionAdmissionIdLogic2.class);


    public final static String Id = "AdmissionIDLogic2";


    public VarFillerFunctionAdmissionIdLogic2() {
        this(Id);
    }
    public VarFillerFunctionAdmissionIdLogic2(String id) {
        super(id);
    }

    @Override
    protected int getMinimumLength() {
        // Thirteen characters with a ten-character tail still leave at least one character for the
        // middle part, which Logic1's substring calls need.
        return 13;
    }
    @Override
    protected int getLengthKisFallzahl() {
        // Shifts Logic1's inherited parseAmbulanzkennzeichen and parseKisFallzahl, which both read
        // this length.
        return 10;
    }

    @Override
    protected String createResult(String[] parsedParts) {
        String result = null;
        if(parsedParts != null && parsedParts.length > 0) {
            if(parsedParts[0] != null && parsedParts[1] != null && parsedParts[2] != null) {
                // "43C2024000942" gives prefix "43", middle "C" (substring 2 to 13-10=3) and tail
                // "2024000942", so the result is "C2024000942".
                result = parsedParts[1]+parsedParts[2];
            }
        }
        return result;
    }



    public static void main(String[] args) {

        method2(args);
    }

    private static void method1(String[] args) throws ConfigurationException {

        String admissionId = "43C2024000942";

        Attributes dcm = new Attributes();
        dcm.setString(Tag.AdmissionID, VR.LO, admissionId);

        VarFillerFunctionAdmissionIdLogic2 func = new VarFillerFunctionAdmissionIdLogic2();
        System.out.println(func.getId());
        String[] result = func.fill(dcm);
        System.out.println(Arrays.toString(result));

    }
    private static void method2(String[] args) {

        String admissionId = "43C2024000942";

        // Dropping the first two characters here gives "C2024000942", the same result that fill
        // gives for this 13-character value.
        String regex = "^(.{2})(.*)$";
        String regexOutput = "$2";

        String result = admissionId.replaceAll(regex, regexOutput);
        System.out.println("result: "+result);
    }

}
