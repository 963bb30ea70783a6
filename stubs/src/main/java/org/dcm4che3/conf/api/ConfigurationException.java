/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a failure to read or
 * apply a configuration.
 */
package org.dcm4che3.conf.api;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
