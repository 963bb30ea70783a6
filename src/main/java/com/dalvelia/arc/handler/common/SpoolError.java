/*
 * Integer constants for spool failure reasons. Because all of them lie in 0xC000 to 0xCFFF,
 * DcmStatusMapper turns each into SpoolStatus.Failed.
 */
package com.dalvelia.arc.handler.common;

/**
 * Spool error codes in the range 49152(0xC000)-53247(0xCFFF).
 */
public class SpoolError {

	public static final int UnknownError = 0xC000;

	public static final int TimeoutEncountered = 0xC100;

	public static final int NoInstancesTransferred = 0xC200;

	public static final int CFindStudyContentMismatch = 0xC201;

	public static final int SpoolfileError = 0xC202;

	public static final int CFindStudyNotFound = 0xC203;

	public static final int PatientIDMismatch = 0xC204;

	public static final int CFindStudyContentAdditional = 0xC205;

}
