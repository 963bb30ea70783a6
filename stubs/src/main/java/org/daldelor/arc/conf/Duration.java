/*
 * Stand-in for the DICOM archive that hosts this plug-in: a configured duration in ISO-8601 form,
 * such as "PT30S".
 */
package org.daldelor.arc.conf;

public class Duration {

	private final String text;
	private final java.time.Duration value;

	private Duration(String text) {
		this.text = text;
		this.value = java.time.Duration.parse(text);
	}

	public static Duration valueOf(String text) {
		return new Duration(text);
	}

	public long getSeconds() {
		return value.getSeconds();
	}

	@Override
	public String toString() {
		return text;
	}
}
