package com.dalvelia.ihe.dicom.kos;

import java.util.Map;

import org.dcm4che3.data.Attributes;

/**
 * Decides per series how the registered (source) KOS and a new (destination) KOS are merged.
 */
public interface IKosMergingRule {

	/**
	 * What happens to the series the rule was asked about.
	 */
	public enum Operation { Noop, Add, Remove, Replace }

	/**
	 * Set by a rule when the merge changes the destination.
	 */
	public static class Mod {
		public boolean modified;
	}

	/**
	 * Called for each series of the destination; srcStys maps study UID to series UID to the
	 * source series.
	 */
	public Operation mergeDst(Map<String, Map<String, Attributes>> srcStys, String styUid, String serUid, Attributes dstSer, Mod mod);

	/**
	 * Called for each source series left after the destination series were merged.
	 */
	public Operation mergeSrc(String styUid, String serUid, Attributes styDat, Attributes serDat, Mod mod);
}
