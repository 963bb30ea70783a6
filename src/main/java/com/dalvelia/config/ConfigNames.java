/*
 * Holds only string constants that name configuration entries: APPC code map keys, each with a
 * fallback twin, grouped into arrays, plus names of IHE services and A2R2 value keys.
 */
package com.dalvelia.config;

public class ConfigNames {

	public static final String AppcCodes                 = "appcCodes";
	public static final String AppcModalities            = "appcModalities";
	public static final String AppcLateralities          = "appcLateralities";
	public static final String AppcProcedures            = "appcProcedures";
	public static final String AppcAnatomies             = "appcAnatomies";
	/**
	 * AppcCodesFallback, like AppcCodes, is left out of the three arrays below.
	 */
	public static final String AppcCodesFallback         = "appcCodesFallback";
	public static final String AppcModalitiesFallback    = "appcModalitiesFallback";
	public static final String AppcLateralitiesFallback  = "appcLateralitiesFallback";
	public static final String AppcProceduresFallback    = "appcProceduresFallback";
	public static final String AppcAnatomiesFallback     = "appcAnatomiesFallback";


	/**
	 * Only the four per-category maps, in the order modalities, lateralities, procedures,
	 * anatomies.
	 */
	public static final String[] AppcCodeMaps = { AppcModalities, AppcLateralities, AppcProcedures, AppcAnatomies };
	/**
	 * Keeps the same category order as AppcCodeMaps, so index i here is the fallback for index i
	 * there.
	 */
	public static final String[] AppcCodeMapsFallback = { AppcModalitiesFallback, AppcLateralitiesFallback, AppcProceduresFallback, AppcAnatomiesFallback };
	/**
	 * Primary maps first, then fallbacks, so the entry at i + 4 is the fallback of the entry at i,
	 * for i from 0 to 3.
	 */
	public static final String[] AppcCodeMapsAll = { AppcModalities, AppcLateralities, AppcProcedures, AppcAnatomies,
													 AppcModalitiesFallback, AppcLateralitiesFallback, AppcProceduresFallback, AppcAnatomiesFallback };

	public static final String IheServices               = "iheServices";

	/**
	 * Service names are all lowercase with no separators, unlike the camelCase key in IheServices
	 * above.
	 */
	public static final String IheServicePixManager      = "pixmanager";
	public static final String IheServicePdqSupplier     = "pdqsupplier";
	public static final String IheServiceXdsRegistry     = "xdsregistry";
	public static final String IheServiceXdsRepository   = "xdsrepository";
	public static final String IheServiceXdsQuery        = "xdsquery";
	public static final String IheServiceXdsRetrieve     = "xdsretrieve";
	public static final String IheServiceXdsStore        = "xdsstore";
	public static final String IheServiceXdsDelete       = "xdsdelete";
	public static final String IheServiceXdsUpdate       = "xdsupdate";
	public static final String IheServiceXdsStorno       = "xdsstorno";

	/**
	 * The last two service names sit apart from the XDS and patient-lookup ones listed above.
	 */
	public static final String IheServiceAppcCodeServer  = "appccodeserver";
	public static final String IheServiceA2R2Server      = "a2r2server";
	/**
	 * The A2R2 value keys go back to camelCase, like the map keys.
	 */
	public static final String A2R2Values                = "a2r2Values";
	public static final String A2R2ValuesKosRegistration = "a2r2ValuesKosRegistration";

}  // End class
// File end: ConfigNames.java
