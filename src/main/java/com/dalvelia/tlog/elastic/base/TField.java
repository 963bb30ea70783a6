/*
 * Collects the short key names used in log metadata entries and index fields. Some of these keys,
 * such as LV, CD and TXTI, have typed index rules in TFieldInfo; the rest are indexed by the Java
 * class of their value.
 */
package com.dalvelia.tlog.elastic.base;

public class TField {
	
	public static final String 
		Id = "ID", 
		CreationDate = "CD",
		Type = "TYP",
		Device = "DEV",
		Actor = "ACT",
		ActorInstance = "ACI", 
		Action = "ACTI",
		Duration = "DUR",
		BufferRef = "BREF",
		CalledAET = "cldAET",
		CallingAET = "clgAET",
		LogLevelValue = "LV",
		Buffer = "BUF",
		BufferType = "BTYP",
		BufferMainType = "MTYP",
		ContentDescription = "CDSC",
		Ident = "IDE",
		BufferId = "BID",
		SubRef = "SREF",
		Parts = "PAR",
		PartsTime = "PTIM",
		ErrorMsg = "ERRM", 
		ErrorCode = "ERRC", 
		ErrorMsgCode = "ERRMC",
		RqSize = "RQS", 
		RspSize = "RSPS", 
		IdIndex = "IDI",
		ContextId = "CTXID",
		ContextRefId = "CTXRID",
		PatientId = "PID",
		RspHost = "RHO",
		InitHost = "IHO",
		Organization = "ORG",
		OrganizationId = "ORGID",
		User = "USR",
		ThreadId = "TID",
		TextIndex = "TXTI",
		LogLevelName = "LN",
		StoreDate = "SD",
		VersionInfo = "VIF",
		DurationCommunication = "DURCOM";
	
}
