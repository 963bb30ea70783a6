/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: reads a DICOM
 * Part-10 file (PS3.10) in explicit or implicit VR little endian, sequences and items with defined
 * or undefined lengths. Group length elements are left out; other transfer syntaxes fail.
 */
package org.dcm4che3.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomInputStream implements AutoCloseable {

	private static final int ITEM = 0xFFFEE000, ITEM_END = 0xFFFEE00D, SEQ_END = 0xFFFEE0DD;

	private final InputStream in;
	private ByteBuffer buf;

	public DicomInputStream(File file) throws IOException {
		in = new FileInputStream(file);
	}

	public DicomInputStream(InputStream in) {
		this.in = in;
	}

	public Attributes readDataset() throws IOException {
		// The whole stream is read into memory before parsing starts, unlike dcm4che3, which
		// parses as it reads.
		byte[] b = in.readAllBytes();
		// Data without the 128-byte preamble and the DICM prefix is refused here, while dcm4che3
		// also reads a data set that starts without them.
		if (b.length < 132 || !"DICM".equals(new String(b, 128, 4, StandardCharsets.US_ASCII)))
			throw new IOException("Not a DICOM Part-10 file");
		buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		buf.position(132);
		Attributes fmi = new Attributes();
		// The file meta information is used here only for its transfer syntax and is then dropped,
		// unlike dcm4che3, which keeps it for getFileMetaInformation.
		read(fmi, b.length, true, true);
		String ts = fmi.getString(Tag.TransferSyntaxUID);
		if (!UID.ExplicitVRLittleEndian.equals(ts) && !UID.ImplicitVRLittleEndian.equals(ts))
			throw new IOException("Unsupported transfer syntax " + ts);
		Attributes ds = new Attributes();
		read(ds, b.length, UID.ExplicitVRLittleEndian.equals(ts), false);
		return ds;
	}

	private void read(Attributes into, long end, boolean explicit, boolean meta) throws IOException {
		while (buf.position() < end && buf.remaining() >= 8) {
			if (meta && buf.getShort(buf.position()) != 2)
				return;
			int tag = (buf.getShort() & 0xFFFF) << 16 | buf.getShort() & 0xFFFF;
			if (tag == ITEM_END) {
				buf.getInt();
				return;
			}
			VR vr;
			long len;
			if (explicit) {
				String code = "" + (char) buf.get() + (char) buf.get();
				vr = Arrays.stream(VR.values()).anyMatch(v -> v.name().equals(code)) ? VR.valueOf(code) : VR.UN;
				if (vr.longLength()) {
					buf.getShort();
					len = buf.getInt();
				} else
					len = buf.getShort() & 0xFFFF;
			} else {
				vr = ElementDictionary.vrOf(tag, null);
				len = buf.getInt();
			}
			if (vr == VR.SQ || len == -1 && vr == VR.UN) {
				readItems(into.newSequence(tag, 1), len, explicit && vr == VR.SQ);
				continue;
			}
			if (len < 0 || len > buf.remaining())
				throw new IOException("Undefined or bad length " + len + " of tag " + Integer.toHexString(tag));
			byte[] val = new byte[(int) len];
			buf.get(val);
			if ((tag & 0xFFFF) == 0)
				continue;
			if (vr.intSize() > 0) {
				ByteBuffer vb = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN);
				int[] ints = new int[val.length / vr.intSize()];
				for (int i = 0; i < ints.length; i++)
					ints[i] = vr == VR.AT ? (vb.getShort() & 0xFFFF) << 16 | vb.getShort() & 0xFFFF
							: vr.intSize() == 4 ? vb.getInt() : vr == VR.SS ? vb.getShort() : vb.getShort() & 0xFFFF;
				into.setInt(tag, vr, ints);
			} else if (vr.isStringType())
				into.setValue(tag, vr, vr.toStrings(val, false, into.getSpecificCharacterSet()));
			else
				into.setValue(tag, vr, val);
		}
	}

	private void readItems(Sequence seq, long len, boolean explicit) throws IOException {
		long end = len == -1 ? Long.MAX_VALUE : buf.position() + len;
		while (buf.position() < end && buf.remaining() >= 8) {
			int tag = (buf.getShort() & 0xFFFF) << 16 | buf.getShort() & 0xFFFF;
			long itemLen = buf.getInt();
			if (tag == SEQ_END)
				return;
			if (tag != ITEM)
				throw new IOException("Item expected, found tag " + Integer.toHexString(tag));
			Attributes item = new Attributes();
			seq.add(item);
			read(item, itemLen == -1 ? Long.MAX_VALUE : buf.position() + itemLen, explicit, false);
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
