package com.dalvelia.utils;

import java.util.Hashtable;

/**
 * A hashtable keyed by int; get gives null for an absent key.
 */
public class IntHashtable<V> extends Hashtable<Integer, V> {
	private static final long serialVersionUID = 1L;
}
