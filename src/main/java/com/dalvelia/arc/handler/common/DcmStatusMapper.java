/*
 * Maps an integer status code to a SpoolStatus by exact values and half-open ranges, defaulting to
 * Error.
 */
package com.dalvelia.arc.handler.common;

public class DcmStatusMapper {

	public static SpoolStatus toSpoolStatus(int dcmCode) {
		if (dcmCode < 0x0000) {
			return SpoolStatus.Error;
		} else if (dcmCode == 0x0000) {
			return SpoolStatus.Success;
		} else if (dcmCode == 0xA801) {
			return SpoolStatus.Severe;
		} else if (dcmCode >= 0xA000 && dcmCode < 0xB000) {
			return SpoolStatus.Failed;
		} else if (dcmCode >= 0xB000 && dcmCode < 0xC000) {
			return SpoolStatus.Warning;
		} else if (dcmCode >= 0xC000 && dcmCode < 0xD000) {
			return SpoolStatus.Failed;
		} else if (dcmCode == 0xFE00) {
			return SpoolStatus.Warning;
		} else if (dcmCode == 0xFF00) {
			return SpoolStatus.Spool;
		} else {
			return SpoolStatus.Error;
		}
	}
	
}
