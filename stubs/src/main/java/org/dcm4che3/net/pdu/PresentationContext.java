/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a presentation
 * context; proposed (abstract syntax and transfer syntaxes) or answered (result and transfer
 * syntax).
 */
package org.dcm4che3.net.pdu;

import java.util.Arrays;

public class PresentationContext {

	public static final int ACCEPTANCE = 0;
	public static final int USER_REJECTION = 1;
	public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
	public static final int TRANSFER_SYNTAX_NOT_SUPPORTED = 4;

	private final int pcid;
	private final int result;
	private final String as;
	private final String[] tss;

	public PresentationContext(int pcid, String as, String... tss) {
		this(pcid, ACCEPTANCE, as, tss);
	}

	public PresentationContext(int pcid, int result, String ts) {
		this(pcid, result, null, ts);
	}

	/**
	 * Private here, whereas the toolkit's class makes this four-argument constructor public.
	 */
	private PresentationContext(int pcid, int result, String as, String... tss) {
		this.pcid = pcid;
		this.result = result;
		this.as = as;
		this.tss = tss;
	}

	public int getPCID() {
		return pcid;
	}

	public int getResult() {
		return result;
	}

	public boolean isAccepted() {
		return result == ACCEPTANCE;
	}

	public String getAbstractSyntax() {
		return as;
	}

	public String[] getTransferSyntaxes() {
		return tss.clone();
	}

	public String getTransferSyntax() {
		return tss[0];
	}

	@Override
	public String toString() {
		return "PresentationContext[id: " + pcid + (as != null ? ", as: " + as : ", result: " + result) + ", ts: " + Arrays.toString(tss) + "]";
	}
}
