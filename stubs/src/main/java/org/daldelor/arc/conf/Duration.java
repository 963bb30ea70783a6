/*
 * Stand-in for the archive host (org.daldelor.arc): a configured duration, written in ISO 8601
 * ("PT30S").
 */
package org.daldelor.arc.conf;

public class Duration {

	protected final java.time.Duration duration;

	protected Duration(java.time.Duration duration) {
		this.duration = duration;
	}

	public static Duration valueOf(String text) {
		return new Duration(java.time.Duration.parse(text));
	}

	public long getSeconds() {
		return duration.getSeconds();
	}

	@Override
	public String toString() {
		return duration.toString();
	}
}
