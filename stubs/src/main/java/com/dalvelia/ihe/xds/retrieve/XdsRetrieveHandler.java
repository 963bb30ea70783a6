/*
 * Stand-in for the IHE actors' client library: takes each retrieved document.
 */
package com.dalvelia.ihe.xds.retrieve;

import java.io.IOException;
import java.io.InputStream;

public interface XdsRetrieveHandler {
	boolean retrieve(XdsRetrieveObject obj, InputStream in) throws IOException;
}
