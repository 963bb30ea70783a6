package com.dalvelia.config.nodes;

/**
 * One value of a configuration node.
 */
public interface ICfgValue {

	String getString();
}
