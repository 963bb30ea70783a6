/*
 * Holds the snake_case item names under which values are stored in and read from an A2R2 values
 * map, one constant per item, with no behaviour of its own.
 */
package com.dalvelia.arc.handler.a2r2;

public class A2R2ResourceItem
{
	public static final String KosRetrieveAet = "kos_retrieve_aet";
	public static final String RetrieveLocationOid = "retrieve_location_oid";
	public static final String StudyInstanceUid = "study_instance_uid";
	public static final String StudyDate = "study_date";
	/**
	 * A2R2ValuesFiller writes and reads this item under its Transaction resource.
	 */
	public static final String ContextId = "context_id";
	public static final String Manufacturer = "manufacturer";
	public static final String StationName = "station_name";
	public static final String ProcedureCodeSequence = "procedure_code_sequence";
	public static final String PerformedProtocolCodeSequence = "performed_protocol_code_sequence";
	public static final String Modality = "modality";
	public static final String ModalitiesInStudy = "modalities_in_study";
	public static final String AdmissionId = "admission_id";
	public static final String MessageType = "message_type";
	public static final String MessageEvent = "message_event";
	public static final String MessageContent = "message_content";
	public static final String AppcCodeServerStatusResult = "appc_code_server_status_result";
	public static final String AppcCodeServerStatusMessage = "appc_code_server_status_message";
	public static final String Delete = "delete";
	public static final String DeleteType = "delete_type";
	public static final String DcmErrorInfo = "dcm_error_info";
}
