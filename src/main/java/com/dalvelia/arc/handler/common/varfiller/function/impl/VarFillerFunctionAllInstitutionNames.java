package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunctionBase;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * <p>
 * This function yields the institution name of the query attributes as filler string,
 * or "NoValue" if the institution name is missing or empty.
 * </p>
 *
 */
public class VarFillerFunctionAllInstitutionNames extends VarFillerFunctionBase {
	
	public static final String Id = "AllInstitutionNames";			

	/**
	 * Constructor.
	 */
	public VarFillerFunctionAllInstitutionNames() {
		super (Id);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public String[] fill(Attributes kos, Attributes qry, String[] parameters) throws ConfigurationException {
		String[] filler = null;
		String filling = null;
		
		// A null query yields null rather than "NoValue", so the caller gets no filler at all; kos
		// and parameters are never read.
		if (qry != null) {
			// Get institution name
			String instName = qry.getString(Tag.InstitutionName);

			// Never use a null or empty institution name
			if (instName == null || instName.trim().isEmpty()) {
				// A whitespace-only name such as "  " also counts as empty and is replaced.
				instName = "NoValue";
			}
			
			// We use this institution name as filler string
			filling = instName;
		}

		// Fill or not
		if (filling != null) {
			// Scalar return type
			filler = new String[] {filling};
		}
		
		// Fill
		return filler;
	}
}
