/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the responses to one
 * DIMSE request, pending ones first, then the final one; next() steps to each in turn.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DimseRSP {

	private final List<Attributes[]> rsps = new ArrayList<>();
	private int index = -1;

	void add(Attributes cmd, Attributes data) {
		rsps.add(new Attributes[] { cmd, data });
	}

	boolean isComplete() {
		return !rsps.isEmpty() && !Status.isPending(rsps.get(rsps.size() - 1)[0].getInt(Tag.Status, -1));
	}

	public boolean next() throws IOException {
		if (index + 1 >= rsps.size())
			return false;
		index++;
		return true;
	}

	public Attributes getCommand() {
		return index < 0 ? null : rsps.get(index)[0];
	}

	public Attributes getDataset() {
		return index < 0 ? null : rsps.get(index)[1];
	}
}
