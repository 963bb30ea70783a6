/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: an SOP class extended negotiation
 * (a type only; nothing here negotiates it).
 */
package org.dcm4che3.net.pdu;

public class ExtendedNegotiation {
}
