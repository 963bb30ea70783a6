package com.dalvelia.arc.handler.config.security;

import org.dcm4che3.net.Dimse;

/**
 * Decides per peer address and DIMSE whether a request may proceed.
 */
public interface ISecurityRule {
    /**
     * Check if params are allowed by this rule.
     * 
     * @param ipAddress IP address of peer
     * @param rqDimse DICOM association DIMSE
     * @return true if allowed, otherwise false
     **/
    boolean isAllowed(String ipAddress, Dimse rqDimse);
}
