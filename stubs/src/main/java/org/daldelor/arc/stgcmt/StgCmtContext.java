/*
 * Stand-in for the DICOM archive that hosts this plug-in: the CDI event of a storage commitment
 * (observed by the plug-in, not fired by the host example).
 */
package org.daldelor.arc.stgcmt;

public class StgCmtContext {
}
