/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the items of a
 * sequence element; each item knows the data set holding the sequence.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

public class Sequence extends ArrayList<Attributes> {

	private static final long serialVersionUID = 1L;

	private final Attributes parent;

	Sequence(Attributes parent, int initialCapacity) {
		super(initialCapacity);
		this.parent = parent;
	}

	public Attributes getParent() {
		return parent;
	}

	@Override
	public boolean add(Attributes item) {
		item.setParent(parent);
		return super.add(item);
	}
}
