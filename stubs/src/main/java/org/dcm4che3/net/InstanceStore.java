/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the DICOM instances
 * an application entity holds (ApplicationEntity.getInstanceStore), filled from a folder of Part-10
 * files or by C-STORE. It is the service of a device's AEs for the DIMSE requests the device has no
 * DimseRQHandler for: Study Root C-FIND at STUDY, SERIES and IMAGE level, C-STORE, and C-MOVE to
 * an AE the device finds by title.
 */
package org.dcm4che3.net;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class InstanceStore implements DimseRQHandler {

	private final List<Attributes> instances = new ArrayList<>();

	public synchronized List<Attributes> getInstances() {
		return Collections.unmodifiableList(new ArrayList<>(instances));
	}

	/** Adds the instance, replacing one with the same SOP Instance UID. */
	public synchronized void add(Attributes inst) {
		instances.removeIf(i -> i.getString(Tag.SOPInstanceUID).equals(inst.getString(Tag.SOPInstanceUID)));
		instances.add(inst);
	}

	/** Adds every DICOM Part-10 file under folder (other files are skipped); returns how many. */
	public int load(File folder) throws IOException {
		int n = 0;
		File[] files = folder.listFiles();
		if (files == null)
			throw new IOException("No folder: " + folder);
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				n += load(f);
				continue;
			}
			try (DicomInputStream in = new DicomInputStream(f)) {
				Attributes inst = in.readDataset();
				if (inst.getString(Tag.SOPInstanceUID) == null)
					continue;
				add(inst);
				n++;
			} catch (IOException | RuntimeException e) {
				// not a DICOM file this stand-in reads
			}
		}
		return n;
	}

	/** The instances matching keys at level, grouped by the level's UID. */
	synchronized List<List<Attributes>> find(String level, Attributes keys) {
		int uidTag = "STUDY".equals(level) ? Tag.StudyInstanceUID : "SERIES".equals(level) ? Tag.SeriesInstanceUID : Tag.SOPInstanceUID;
		Map<String, List<Attributes>> groups = new LinkedHashMap<>();
		for (Attributes inst : instances)
			if (inst.getString(uidTag) != null)
				groups.computeIfAbsent(inst.getString(uidTag), k -> new ArrayList<>()).add(inst);
		List<List<Attributes>> found = new ArrayList<>();
		for (List<Attributes> group : groups.values())
			if (matches(group, level, keys))
				found.add(group);
		return found;
	}

	private static boolean matches(List<Attributes> group, String level, Attributes keys) {
		for (int tag : keys.tags()) {
			if (tag == Tag.QueryRetrieveLevel || tag == Tag.SpecificCharacterSet || !keys.containsValue(tag) || keys.getVR(tag) == VR.SQ)
				continue; // universal matching
			String[] vals = tag == Tag.ModalitiesInStudy && "STUDY".equals(level) ? modalities(group) : group.get(0).getStrings(tag);
			if (vals == null || Arrays.stream(keys.getStrings(tag)).noneMatch(k -> Arrays.stream(vals).anyMatch(v -> match(k, v))))
				return false;
		}
		return true;
	}

	/** Single value matching, with '*' for any characters and '?' for one. */
	private static boolean match(String key, String val) {
		if (key.indexOf('*') < 0 && key.indexOf('?') < 0)
			return key.equals(val);
		StringBuilder regex = new StringBuilder();
		for (char c : key.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return val.matches(regex.toString());
	}

	private static String[] modalities(List<Attributes> group) {
		Set<String> mods = new TreeSet<>();
		for (Attributes inst : group)
			if (inst.getString(Tag.Modality) != null)
				mods.add(inst.getString(Tag.Modality));
		return mods.toArray(new String[0]);
	}

	@Override
	public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, Attributes data) throws IOException {
		switch (dimse) {
		case C_STORE_RQ:
			if (data == null || data.getString(Tag.SOPInstanceUID) == null)
				throw new IOException("C-STORE without SOP Instance UID");
			add(data);
			as.writeDimseRSP(pc, Association.rspFor(cmd, Status.Success, null), null);
			return;
		case C_FIND_RQ:
			cfind(as, pc, cmd, data);
			return;
		case C_MOVE_RQ:
			cmove(as, pc, cmd, data);
			return;
		default:
			as.writeDimseRSP(pc, Association.rspFor(cmd, Status.UnrecognizedOperation, "No " + dimse + " service"), null);
		}
	}

	private void cfind(Association as, PresentationContext pc, Attributes cmd, Attributes keys) throws IOException {
		String level = keys.getString(Tag.QueryRetrieveLevel);
		if (!Arrays.asList("STUDY", "SERIES", "IMAGE").contains(level)) {
			as.writeDimseRSP(pc, Association.rspFor(cmd, Status.IdentifierDoesNotMatchSOPClass, "Query level " + level), null);
			return;
		}
		for (List<Attributes> group : find(level, keys)) {
			Attributes first = group.get(0), rsp = new Attributes();
			for (int tag : keys.tags())
				if (tag == Tag.QueryRetrieveLevel)
					rsp.setString(tag, VR.CS, level);
				else if (tag == Tag.ModalitiesInStudy && "STUDY".equals(level))
					rsp.setString(tag, VR.CS, modalities(group));
				else if (tag == Tag.RetrieveAETitle)
					rsp.setString(tag, VR.AE, as.getCalledAET());
				else if (first.contains(tag))
					rsp.addSelected(first, tag);
				else
					rsp.setNull(tag, keys.getVR(tag));
			if (first.contains(Tag.SpecificCharacterSet))
				rsp.addSelected(first, Tag.SpecificCharacterSet);
			as.writeDimseRSP(pc, Association.rspFor(cmd, Status.Pending, null), rsp);
		}
		as.writeDimseRSP(pc, Association.rspFor(cmd, Status.Success, null), null);
	}

	/** Sends the matching instances over a new association to the move destination, answering with the counts. */
	private void cmove(Association as, PresentationContext pc, Attributes cmd, Attributes keys) throws IOException {
		String dest = cmd.getString(Tag.MoveDestination);
		ApplicationEntity destAE;
		try {
			destAE = as.getApplicationEntity().getDevice().findApplicationEntity(dest);
		} catch (ConfigurationException e) {
			destAE = null;
		}
		if (destAE == null) {
			as.writeDimseRSP(pc, Association.rspFor(cmd, Status.MoveDestinationUnknown, "Unknown move destination " + dest), null);
			return;
		}
		List<Attributes> insts = new ArrayList<>();
		for (List<Attributes> group : find(keys.getString(Tag.QueryRetrieveLevel), keys))
			insts.addAll(group);
		int completed = 0, failed = 0;
		if (!insts.isEmpty()) {
			AAssociateRQ rq = new AAssociateRQ();
			rq.setCalledAET(dest);
			Set<String> cuids = new LinkedHashSet<>();
			insts.forEach(i -> cuids.add(i.getString(Tag.SOPClassUID)));
			for (String cuid : cuids)
				rq.addPresentationContextFor(cuid, UID.ExplicitVRLittleEndian);
			Association store;
			try {
				store = as.getApplicationEntity().connect(destAE, rq);
			} catch (IOException e) {
				as.writeDimseRSP(pc, Association.rspFor(cmd, Status.UnableToPerformSubOperations, e.getMessage()), null);
				return;
			}
			for (int i = 0; i < insts.size(); i++) {
				Attributes inst = insts.get(i);
				int status;
				try {
					DimseRSP rsp = store.cstore(inst.getString(Tag.SOPClassUID), inst.getString(Tag.SOPInstanceUID), Priority.NORMAL, new DataWriterAdapter(inst), null);
					rsp.next();
					status = rsp.getCommand().getInt(Tag.Status, -1);
				} catch (IOException e) {
					status = Status.ProcessingFailure;
				}
				if (status == Status.Success)
					completed++;
				else
					failed++;
				if (i + 1 < insts.size())
					as.writeDimseRSP(pc, counts(Association.rspFor(cmd, Status.Pending, null), insts.size() - i - 1, completed, failed), null);
			}
			store.release();
		}
		as.writeDimseRSP(pc, counts(Association.rspFor(cmd, failed == 0 ? Status.Success : Status.OneOrMoreFailures, null), -1, completed, failed), null);
	}

	private static Attributes counts(Attributes rsp, int remaining, int completed, int failed) {
		if (remaining >= 0)
			rsp.setInt(Tag.NumberOfRemainingSuboperations, VR.US, remaining);
		rsp.setInt(Tag.NumberOfCompletedSuboperations, VR.US, completed);
		rsp.setInt(Tag.NumberOfFailedSuboperations, VR.US, failed);
		rsp.setInt(Tag.NumberOfWarningSuboperations, VR.US, 0);
		return rsp;
	}
}
