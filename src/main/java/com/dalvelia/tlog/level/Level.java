package com.dalvelia.tlog.level;

/**
 * Error level of a logged blob; its number is the syslog severity, as a trace's "lvl".
 */
public enum Level {
	CRITICAL(2), ERROR(3), WARN(4), NOTICE(5), INFO(6), UNKNOWN(7);

	private final int number;

	private Level(int number) {
		this.number = number;
	}

	public int asNumber() {
		return number;
	}
}
