/*
 * Splits an AdmissionID of at least 11 characters into a two-character prefix, a trailing
 * eight-character part and whatever lies between, then joins the middle, a literal "20" and the
 * trailing part. The base class does the lookup, length check and fallback; this class supplies
 * only the lengths, the substring positions and the join. The main and helper methods run the
 * conversion on a sample value and print it.
 */
package com.dalvelia.arc.handler.common.varfiller.function.impl;

import java.util.Arrays;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarFillerFunctionAdmissionIdLogic1 extends VarFillerFunctionAdmissionIdLogicBase {

    protected static final Logger Log = LoggerFactory.getLogger(VarFillerFunctionAdmissionIdLogic1.class);


    public final static String Id = "AdmissionIDLogic1";


    public VarFillerFunctionAdmissionIdLogic1() {
        this(Id);
    }
    public VarFillerFunctionAdmissionIdLogic1(String id) {
        super(id);
    }

    @Override
    protected int getMinimumLength() {
        // At length 11 with an eight-character tail and a two-character prefix, the middle part
        // has at least one character, so the substring bounds below never cross.
        return 11;
    }
    /**
     * Not annotated as an override, but it implements the abstract length in the base and is
     * overridden again in Logic2.
     */
    protected int getLengthKisFallzahl() {
        return 8;
    }

    @Override
    protected String parseHauspraefix(String value) {
        return value.substring(0, 2);
    }

    @Override
    protected String parseAmbulanzkennzeichen(String value) {
        // Takes everything between the prefix and the tail, for example "5" from "70524003174"
        // (substring 2 to 11-8=3).
        return value.substring(2, value.length()-this.getLengthKisFallzahl());
    }

    @Override
    protected String parseKisFallzahl(String value) {
        // The last eight characters, for example "24003174" from "70524003174".
        return value.substring(value.length()-this.getLengthKisFallzahl());
    }

    @Override
    protected String createResult(String[] parsedParts) {
        String result = null;
        if(parsedParts != null && parsedParts.length > 0) {
            if(parsedParts[0] != null && parsedParts[1] != null && parsedParts[2] != null) {
                // The prefix is checked but dropped from the output: "70524003174" gives middle
                // "5" and tail "24003174", so the result is "52024003174".
                result = parsedParts[1]+"20"+parsedParts[2];
            }
        }
        return result;
    }




    public static void main(String[] args) throws Exception {

        method1(args);

    }

    private static void method1(String[] args) throws ConfigurationException {

        // Eleven characters, exactly the minimum length, so the value is split rather than passed
        // back unchanged.
        String admissionId = "70524003174";

        Attributes dcm = new Attributes();
        dcm.setString(Tag.AdmissionID, VR.LO, admissionId);

        VarFillerFunctionAdmissionIdLogic1 func = new VarFillerFunctionAdmissionIdLogic1();
        System.out.println(func.getId());
        // The one-argument fill passes dcm as qry, which is where the base class reads
        // AdmissionID.
        String[] result = func.fill(dcm);
        System.out.println(Arrays.toString(result));

    }
    private static void method2(String[] args) {

        String admissionId = "70524003174";
        System.out.println("admisssionId: '"+admissionId+"'");

        // The regex expresses the same split as a pattern: the lookahead limits the whole value to
        // 11 to 16 characters, and the groups are the two-character prefix, the middle and the
        // last eight characters. The output rebuilds middle + "20" + tail, which gives
        // "52024003174" for this value.
        String regex = "^(?=.{11,16}$)(.{2})(.+)(.{8})$";
        String regexOutput = "$220$3";
        System.out.println("regex: '"+regex+"'");
        System.out.println("regexOutput: '"+regexOutput+"'");

        String result = admissionId.replaceAll(regex, regexOutput);
        System.out.println("result: "+result);
    }

}
