/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the character set
 * named by the Specific Character Set (0008,0005) values. Only the first value selects the Java
 * charset (no ISO 2022 code extensions).
 */
package org.dcm4che3.data;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class SpecificCharacterSet {

	private static final String[] CHARSETS = { "ISO_IR 100", "ISO-8859-1", "ISO_IR 101", "ISO-8859-2",
			"ISO_IR 144", "ISO-8859-5", "ISO_IR 126", "ISO-8859-7", "ISO_IR 148", "ISO-8859-9",
			"ISO_IR 192", "UTF-8", "GB18030", "GB18030", "GBK", "GBK" };

	public static final SpecificCharacterSet ASCII = new SpecificCharacterSet(new String[0]);

	private final List<String> codes;
	private final Charset charset;

	private SpecificCharacterSet(String[] codes) {
		this.codes = Arrays.asList(codes);
		String first = codes.length > 0 ? codes[0].replace("ISO 2022 IR", "ISO_IR") : "";
		Charset cs = Charset.forName("ISO-8859-1"); // bytes of the default repertoire kept as they are
		for (int i = 0; i < CHARSETS.length; i += 2)
			if (CHARSETS[i].equals(first))
				cs = Charset.forName(CHARSETS[i + 1]);
		this.charset = cs;
	}

	public static SpecificCharacterSet getDefaultCharacterSet() {
		return ASCII;
	}

	public static SpecificCharacterSet valueOf(String... codes) {
		return codes == null || codes.length == 0 || codes.length == 1 && codes[0].isEmpty() ? ASCII : new SpecificCharacterSet(codes);
	}

	/**
	 * Whether text in other's character sets can be held in this one: ASCII fits every set, UTF-8
	 * holds every set, else each of other's terms must be one of this one's.
	 */
	public boolean contains(SpecificCharacterSet other) {
		return other.codes.isEmpty() || charset.name().equals("UTF-8") || codes.containsAll(other.codes);
	}

	public String[] toCodes() {
		return codes.toArray(new String[0]);
	}

	public byte[] encode(String s) {
		return s.getBytes(charset);
	}

	public String decode(byte[] b) {
		return new String(b, charset);
	}

	@Override
	public String toString() {
		return String.join("\\", codes);
	}
}
