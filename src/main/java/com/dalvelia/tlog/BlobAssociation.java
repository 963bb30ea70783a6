/*
 * Logs a dcm4che association request or accept as UTF-8 text, built once on first use. The log
 * level is derived from which presentation contexts were accepted.
 */
package com.dalvelia.tlog;

import com.dalvelia.tlog.level.Level;
import com.dalvelia.utils.string.ChS;

import java.util.List;

import org.dcm4che3.net.pdu.AAssociateRQAC;
import org.dcm4che3.net.pdu.PresentationContext;

public class BlobAssociation extends BlobLazy {
	protected AAssociateRQAC rqac;
	
	public BlobAssociation(AAssociateRQAC rqac_, String descr) {
		super(Blob.LogType.Content, Blob.ContentType.String, descr);
		rqac = rqac_;
	}

	@Override
	protected void assureContent() {
		if (content != null) return; 
		content = rqac.toString().getBytes(ChS.UTF8);	
	}
	
	/**
	 * Gives INFO when no context is refused, which includes an empty list. Gives NOTICE when some
	 * are accepted and WARN when none are; for example, two of three accepted gives NOTICE.
	 */
	public Level getErrorLevel() {
		boolean allAccepted = true;
		boolean oneAccepted = false;
		List<PresentationContext> pcs = rqac.getPresentationContexts();
		for (int i = 0; i < pcs.size(); i++) {
			if (pcs.get(i).isAccepted())
				oneAccepted = true;
			else
				allAccepted = false;
		}
		if (allAccepted) return Level.INFO;
		return oneAccepted ? Level.NOTICE : Level.WARN;
	}

}
