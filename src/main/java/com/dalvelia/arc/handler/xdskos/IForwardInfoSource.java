/*
 * Gives the AE titles that objects are forwarded to.
 */
package com.dalvelia.arc.handler.xdskos;

import java.util.List;

public interface IForwardInfoSource {

	public abstract List<String> getDestinationAETitles();
}
