/*
 * Chooses which patient-identity query to run against the configured IHE servers. It builds a PDQ
 * query when one is requested and a PDQ server is set, and otherwise a PIX query. It throws a
 * DicomServiceException with ProcessingFailure status when neither server is set or no environment
 * is given.
 */
package com.dalvelia.arc.handler.pixpdq;

import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.ihe.pdq.query.PdqQuery;
import com.dalvelia.ihe.pix.query.PixQuery;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;

import org.dcm4che3.net.Status;
import org.dcm4che3.net.service.DicomServiceException;

public class PixPdqQueryCreator {
    /**
     * creates a PDQ query with a fall back to PIX query
     */
    public static PixPdqQuery<? extends PixPdqQuerySoapReq, ? extends PixPdqQuerySoapRsp<?>, ? extends PixPdqPatient> create(final IheEnvironment env) throws DicomServiceException {
        // Passing true means PIX is used only when srvPdq is null.
        return create(env, true);
    }
    public static PixPdqQuery<? extends PixPdqQuerySoapReq, ? extends PixPdqQuerySoapRsp<?>, ? extends PixPdqPatient> create(final IheEnvironment env, final boolean pdq) throws DicomServiceException {
        PixPdqQuery<? extends PixPdqQuerySoapReq, ? extends PixPdqQuerySoapRsp<?>, ? extends PixPdqPatient> query = null;
        if (env != null) {
            // With pdq false the PDQ server is skipped even if it is configured, so a caller can
            // force a PIX query.
            if (pdq && env.srvPdq != null) {
                query = new PdqQuery(env.srvPdq);
            } else if (env.srvPix != null) {
                query = new PixQuery(env.srvPix);
            } else {
                throw new DicomServiceException(Status.ProcessingFailure, "No PIX or PDQ server configured");
            }
        } else {
            throw new DicomServiceException(Status.ProcessingFailure, "No IheEnvironment available");
        }
        return query;
    }
}
