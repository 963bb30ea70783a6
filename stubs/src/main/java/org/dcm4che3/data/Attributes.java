/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a DICOM data set,
 * its elements by tag with their VR and value (see VR for how values are held); sequence items
 * are nested data sets that know their parent.
 */
package org.dcm4che3.data;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DICOM data set held as a map from tag to VR and value, ordered by tag read as an unsigned
 * number, whose nested items take their character set from the data set holding them.
 */
public class Attributes {

	private static final String IMPL_CLASS_UID = "2.25.329800735698586629295641978511506172918";

	private final TreeMap<Integer, Object[]> elements = new TreeMap<>(Integer::compareUnsigned);
	private Attributes parent;

	public Attributes() {
	}

	/**
	 * The initial capacity is ignored in this stub, unlike dcm4che, which sizes its tag and value
	 * arrays from it.
	 */
	public Attributes(int initialCapacity) {
	}

	void setParent(Attributes parent) {
		this.parent = parent;
	}

	public static Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
		Attributes fmi = new Attributes();
		fmi.setValue(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		// Only these five elements are set here, while dcm4che also adds the Implementation
		// Version Name.
		fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPL_CLASS_UID);
		return fmi;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public boolean contains(int tag) {
		return elements.containsKey(tag);
	}

	/** Present with a value that is not empty. */
	public boolean containsValue(int tag) {
		Object v = getValue(tag);
		return v != null && v != Value.NULL && !(v instanceof Sequence && ((Sequence) v).isEmpty());
	}

	public int[] tags() {
		return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public VR getVR(int tag) {
		Object[] e = elements.get(tag);
		return e == null ? null : (VR) e[0];
	}

	public Object getValue(int tag) {
		Object[] e = elements.get(tag);
		return e == null ? null : e[1];
	}

	public Sequence getSequence(int tag) {
		Object v = getValue(tag);
		return v instanceof Sequence ? (Sequence) v : null;
	}

	/** The first value, null when absent or empty. */
	public String getString(int tag) {
		String[] ss = getStrings(tag);
		return ss == null || ss.length == 0 ? null : ss[0];
	}

	/** All values, null when absent. */
	public String[] getStrings(int tag) {
		Object[] e = elements.get(tag);
		if (e == null)
			return null;
		VR vr = (VR) e[0];
		Object v = e[1];
		if (v instanceof byte[] && vr.isStringType())
			v = vr.toStrings((byte[]) v, false, getSpecificCharacterSet());
		if (v instanceof String)
			return new String[] { (String) v };
		if (v instanceof String[])
			return ((String[]) v).clone();
		if (v instanceof int[])
			return Arrays.stream((int[]) v).mapToObj(i -> vr.toString(new int[] { i }, false, 0, null)).toArray(String[]::new);
		return new String[0];
	}

	public int getInt(int tag, int defVal) {
		Object v = getValue(tag);
		if (v instanceof int[])
			return ((int[]) v).length > 0 ? ((int[]) v)[0] : defVal;
		try {
			String s = getString(tag);
			return s == null ? defVal : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defVal;
		}
	}

	/** From the Specific Character Set element of this data set or of the one it is nested in. */
	public SpecificCharacterSet getSpecificCharacterSet() {
		if (contains(Tag.SpecificCharacterSet))
			return SpecificCharacterSet.valueOf(getStrings(Tag.SpecificCharacterSet));
		return parent != null ? parent.getSpecificCharacterSet() : SpecificCharacterSet.getDefaultCharacterSet();
	}

	/**
	 * This stub always gives false, unlike dcm4che, which reports the byte order the data set was
	 * created with.
	 */
	public boolean bigEndian() {
		return false;
	}

	public Object setNull(int tag, VR vr) {
		return set(tag, vr, vr == VR.SQ ? new Sequence(this, 0) : Value.NULL);
	}

	public Object setString(int tag, VR vr, String... values) {
		return setValue(tag, vr, values == null || values.length != 1 ? values : values[0]);
	}

	public Object setInt(int tag, VR vr, int... values) {
		return setValue(tag, vr, values);
	}

	/** Stores the value in the form its VR holds; a sequence is copied item by item. */
	public Object setValue(int tag, VR vr, Object value) {
		if (value instanceof Sequence) {
			Sequence seq = newSequence(tag, ((Sequence) value).size());
			for (Attributes item : (Sequence) value)
				seq.add(copy(item));
			return null;
		}
		if (value instanceof String[] && ((String[]) value).length == 1)
			value = ((String[]) value)[0];
		if (value instanceof byte[] && vr.isStringType())
			value = vr.toStrings((byte[]) value, false, getSpecificCharacterSet());
		if (vr.intSize() > 0 && (value instanceof String || value instanceof String[])) {
			String[] ss = value instanceof String ? new String[] { (String) value } : (String[]) value;
			value = Arrays.stream(ss).mapToInt(s -> (int) Long.parseLong(s.trim(), vr == VR.AT ? 16 : 10)).toArray();
		} else if (vr.isStringType() && value instanceof int[]) {
			int[] is = (int[]) value;
			value = is.length == 1 ? Integer.toString(is[0]) : Arrays.stream(is).mapToObj(Integer::toString).toArray(String[]::new);
		} else if (value instanceof String[])
			value = ((String[]) value).clone();
		else if (value instanceof int[])
			value = ((int[]) value).clone();
		if (value == null || "".equals(value) || value instanceof String[] && ((String[]) value).length == 0
				|| value instanceof int[] && ((int[]) value).length == 0 || value instanceof byte[] && ((byte[]) value).length == 0)
			value = vr == VR.SQ ? new Sequence(this, 0) : Value.NULL;
		return set(tag, vr, value);
	}

	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence seq = new Sequence(this, initialCapacity);
		set(tag, VR.SQ, seq);
		return seq;
	}

	private Object set(int tag, VR vr, Object value) {
		Object[] old = elements.put(tag, new Object[] { vr, value });
		return old == null ? null : old[1];
	}

	public Object remove(int tag) {
		Object[] old = elements.remove(tag);
		return old == null ? null : old[1];
	}

	public boolean addAll(Attributes other) {
		for (Map.Entry<Integer, Object[]> e : other.elements.entrySet())
			setValue(e.getKey(), (VR) e.getValue()[0], e.getValue()[1]);
		return !other.isEmpty();
	}

	public boolean addSelected(Attributes other, int... selection) {
		boolean added = false;
		for (int tag : selection)
			if (other.contains(tag)) {
				setValue(tag, other.getVR(tag), other.getValue(tag));
				added = true;
			}
		return added;
	}

	private static Attributes copy(Attributes item) {
		Attributes c = new Attributes(item.elements.size());
		c.addAll(item);
		return c;
	}

	@Override
	public String toString() {
		return toString(200, 120);
	}

	/** One line per element, items nested with '>'; at most limit lines of at most maxWidth characters. */
	public String toString(int limit, int maxWidth) {
		StringBuilder sb = new StringBuilder();
		int lines = appendTo(sb, "", limit, maxWidth);
		if (lines >= limit && lines > 0)
			sb.append("...").append(System.lineSeparator());
		return sb.toString();
	}

	private int appendTo(StringBuilder sb, String prefix, int limit, int maxWidth) {
		int lines = 0;
		for (Map.Entry<Integer, Object[]> e : elements.entrySet()) {
			if (lines >= limit)
				return lines;
			int tag = e.getKey();
			VR vr = (VR) e.getValue()[0];
			Object v = e.getValue()[1];
			String val = v instanceof Sequence ? "#" + ((Sequence) v).size()
					: v instanceof byte[] ? "[" + ((byte[]) v).length + " bytes]"
					: "[" + String.join("\\", getStrings(tag)) + "]";
			String line = String.format("%s(%04X,%04X) %s %s %s", prefix, tag >>> 16, tag & 0xFFFF, vr, val,
					ElementDictionary.keywordOf(tag, null));
			sb.append(line.length() > maxWidth ? line.substring(0, maxWidth) : line).append(System.lineSeparator());
			lines++;
			if (v instanceof Sequence)
				for (int i = 0; i < ((Sequence) v).size() && lines < limit; i++) {
					sb.append(prefix).append(">Item #").append(i + 1).append(System.lineSeparator());
					lines += 1 + ((Sequence) v).get(i).appendTo(sb, prefix + ">", limit - lines - 1, maxWidth);
				}
		}
		return lines;
	}
}
