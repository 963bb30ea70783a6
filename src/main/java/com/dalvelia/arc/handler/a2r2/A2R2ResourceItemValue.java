/*
 * Fixed item values: "1" and "0" as the two delete flags, and text labels for three delete types.
 */
package com.dalvelia.arc.handler.a2r2;

public class A2R2ResourceItemValue
{
	public static final String DeleteYes = "1";
	public static final String DeleteNo = "0";
	public static final String DeleteTypeCFindEmpty = "C-Find empty";
	public static final String DeleteTypePatReassign = "Patient-Reassignment";
	public static final String DeleteTypeOldTaskPatId = "Old Task Patid";
}
