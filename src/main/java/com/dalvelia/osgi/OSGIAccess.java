package com.dalvelia.osgi;

import java.util.Map;

/**
 * One extension: its attributes by name, such as "id" and "class".
 */
public class OSGIAccess {

	protected Map<String, String> attributes;

	public OSGIAccess(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * A new instance of the class the attribute names, by its no-arg constructor.
	 */
	public Object createExecutable(String name) {
		try {
			return Class.forName(getAttribute(name)).getDeclaredConstructor().newInstance();
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create "+getAttribute(name), e);
		}
	}
}
