/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: writes a DICOM
 * Part-10 file (PS3.10): 128-byte preamble, "DICM", the file meta group in explicit VR little
 * endian, then the data set in the file meta's transfer syntax (explicit or implicit VR little
 * endian), sequences and items with defined lengths.
 */
package org.dcm4che3.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.data.Value;

public class DicomOutputStream extends FilterOutputStream {

	private String tsuid;

	public DicomOutputStream(OutputStream out, String tsuid) {
		super(out);
		this.tsuid = tsuid;
	}

	public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
		if (fmi != null) {
			out.write(new byte[128]);
			out.write("DICM".getBytes(StandardCharsets.US_ASCII));
			byte[] group = encode(fmi, true);
			ByteArrayOutputStream len = new ByteArrayOutputStream();
			header(len, Tag.FileMetaInformationGroupLength, VR.UL, 4, true);
			le(len, group.length, 4);
			out.write(len.toByteArray());
			out.write(group);
			if (fmi.getString(Tag.TransferSyntaxUID) != null)
				tsuid = fmi.getString(Tag.TransferSyntaxUID);
		}
		// Any transfer syntax other than implicit VR little endian is written as explicit VR
		// little endian, unlike dcm4che3, which also writes big endian and deflated syntaxes.
		out.write(encode(dataset, !UID.ImplicitVRLittleEndian.equals(tsuid)));
	}

	private static byte[] encode(Attributes ds, boolean explicit) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		for (int tag : ds.tags()) {
			if ((tag & 0xFFFF) == 0)
				continue; // group lengths are left out
			VR vr = ds.getVR(tag);
			byte[] val = vr == VR.SQ ? encodeItems(ds.getSequence(tag), explicit) : encodeValue(ds, tag, vr);
			header(bo, tag, vr, val.length, explicit);
			bo.write(val);
		}
		return bo.toByteArray();
	}

	/**
	 * Items and sequences always get defined lengths here, while dcm4che3 by default writes
	 * undefined lengths with delimitation items.
	 */
	private static byte[] encodeItems(Sequence seq, boolean explicit) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		for (int i = 0; seq != null && i < seq.size(); i++) {
			byte[] item = encode(seq.get(i), explicit);
			le(bo, 0xFFFE, 2);
			le(bo, 0xE000, 2);
			le(bo, item.length, 4);
			bo.write(item);
		}
		return bo.toByteArray();
	}

	private static byte[] encodeValue(Attributes ds, int tag, VR vr) throws IOException {
		Object v = ds.getValue(tag);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (v == Value.NULL)
			return new byte[0];
		if (vr.isStringType() && (v instanceof String || v instanceof String[])) {
			SpecificCharacterSet cs = vr.useSpecificCharacterSet() ? ds.getSpecificCharacterSet() : SpecificCharacterSet.ASCII;
			bo.write(cs.encode(String.join("\\", ds.getStrings(tag))));
		} else if (vr.intSize() > 0 && v instanceof int[]) {
			for (int i : (int[]) v)
				if (vr == VR.AT) {
					le(bo, i >>> 16, 2);
					le(bo, i, 2);
				} else
					le(bo, i, vr.intSize());
		} else if (v instanceof byte[] && !vr.isStringType())
			bo.write((byte[]) v);
		else
			throw new IOException("Cannot encode " + v.getClass().getSimpleName() + " as " + vr + " of tag " + Integer.toHexString(tag));
		if (bo.size() % 2 != 0)
			bo.write(vr == VR.UI || !vr.isStringType() ? 0 : ' ');
		return bo.toByteArray();
	}

	private static void header(ByteArrayOutputStream bo, int tag, VR vr, int len, boolean explicit) {
		le(bo, tag >>> 16, 2);
		le(bo, tag, 2);
		if (!explicit) {
			le(bo, len, 4);
			return;
		}
		bo.write(vr.name().charAt(0));
		bo.write(vr.name().charAt(1));
		if (vr.longLength()) {
			le(bo, 0, 2);
			le(bo, len, 4);
		} else
			le(bo, len, 2);
	}

	private static void le(ByteArrayOutputStream bo, int v, int size) {
		for (int i = 0; i < size; i++)
			bo.write(v >>> (8 * i));
	}
}
