/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the data set a
 * C-STORE sends.
 */
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;

public class DataWriterAdapter {

	private final Attributes data;

	public DataWriterAdapter(Attributes data) {
		this.data = data;
	}

	public Attributes getDataset() {
		return data;
	}
}
