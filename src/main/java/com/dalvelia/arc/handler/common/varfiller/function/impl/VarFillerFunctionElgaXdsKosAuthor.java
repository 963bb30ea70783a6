/*
 * Builds an author string from a dataset: the performing physician name prefixed with a caret if
 * present, otherwise modality, manufacturer and model name joined with carets for as many as are
 * present in that order. Only the one- and two-argument fill calls work; the three-argument form
 * is inherited and throws.
 */
package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunctionBase;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class VarFillerFunctionElgaXdsKosAuthor extends VarFillerFunctionBase {

    public final static String Id = "ElgaXdsKosAuthor";

    public VarFillerFunctionElgaXdsKosAuthor() {
        super(Id);
    }


    /**
     * Parameters are ignored, and the narrower signature declares no checked exception.
     */
    @Override
    public String[] fill(Attributes dcm, String[] parameters) {

        String[] filled = null;
        String resolved = null;

        if(dcm != null) {
            String physName = dcm.getString(Tag.PerformingPhysicianName);
            // A present name wins even if modality data also exists, for example "^" +
            // "Name^Given" giving "^Name^Given".
            if(physName != null) {
                resolved = "^"+physName;
            } else {
                String modality = dcm.getString(Tag.Modality);
                String manufacturer = dcm.getString(Tag.Manufacturer);
                String manufacturerModelName = dcm.getString(Tag.ManufacturerModelName);
                // Each branch needs every earlier field. A model name without a manufacturer is
                // dropped, giving "CT" rather than "CT^^Model". No modality gives a null result.
                if(modality != null && manufacturer != null && manufacturerModelName != null) {
                    resolved = modality+"^"+manufacturer+"^"+manufacturerModelName;
                } else if(modality != null && manufacturer != null) {
                    resolved = modality+"^"+manufacturer;
                } else if(modality != null) {
                    resolved = modality;
                }
            }
        }

        if(resolved != null) {
             filled = new String[]{resolved};
        }

        return filled;
    }


}
