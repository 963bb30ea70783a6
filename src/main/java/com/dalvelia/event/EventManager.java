package com.dalvelia.event;

import java.util.HashMap;
import java.util.Map;

/**
 * One named event manager per application ("ADMIN"); its name selects its configuration.
 */
public class EventManager {
	private static final Map<String, EventManager> Instances = new HashMap<String, EventManager>();
	protected String name;

	protected EventManager(String name) {
		this.name = name;
	}

	public static synchronized EventManager getInstance(String name) {
		return Instances.computeIfAbsent(name, EventManager::new);
	}

	public String getName() {
		return name;
	}
}
