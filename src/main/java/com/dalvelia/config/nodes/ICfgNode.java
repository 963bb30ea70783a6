package com.dalvelia.config.nodes;

import java.util.List;
import java.util.Map;

/**
 * A node of a configuration tree read from an XML file: the element name is its class, the "key"
 * attribute (else the element name) its key, the attributes its values. A multi-valued value "x" is
 * stored as x.# (count) and x.1 .. x.n.
 */
public interface ICfgNode {

	/**
	 * The parent node, null for the root.
	 */
	ICfgNode getParent();

	String getKey();

	String getCls();

	/**
	 * The child node of the given key; throws NoSuchElementException when there is none.
	 */
	ICfgNode node(String key);

	/**
	 * The value names, a multi-valued x once as "x".
	 */
	String[] valueNames();

	/**
	 * The values of the given name (x.1 .. x.n for a multi-valued x), or null when there is none.
	 */
	List<ICfgValue> get(String key);

	/**
	 * The value stored under exactly this name, or dflt.
	 */
	String get(String key, String dflt);

	void setAttributes(Map<String, String> attributes);
}
