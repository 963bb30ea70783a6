package com.dalvelia.arc.handler;

import java.util.List;

/**
 * Information Source for ArcHandlers
 */
public interface IArcHandlerInfoSource
{
	/**
	 * AE Common Name
	 */
	String getCommonName();
	/**
	 * Arc Handlers (By Name)
	 */
	List<String> getArcHandlers();
	/**
	 * Access an Information Source
	 */
	<T> T getInfoSource(Class<T> clazz);
}
