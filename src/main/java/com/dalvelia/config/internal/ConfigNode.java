/*
 * A node of a configuration tree, holding its element name as class, its key, a flat map of string
 * values and its children in insertion order, keyed by their keys. Construction enters the node
 * into its parent's children. Multi-valued attributes written as x.1 to x.n get a count entry x.#,
 * which get(key) and valueNames use to show them as one name with a list.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.IConfig;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A configuration node; it joins its parent's children on construction.
 */
public class ConfigNode implements ICfgNode, IConfig {
	protected ICfgNode	parent;
	protected String	cls;
	protected String	key;
	protected Map<String, String>		values;
	protected Map<String, ConfigNode>	children = new LinkedHashMap<String, ConfigNode>();

	public ConfigNode(ICfgNode parent, String qName, String key, Map<String, String> values) {
		this.parent = parent;
		this.cls = qName;
		this.key = key;
		setAttributes(values);
		// The parent must be a ConfigNode or the cast fails; a sibling with the same key replaces
		// the earlier one in the map.
		if(parent != null)
			((ConfigNode)parent).children.put(key, this);
	}

	@Override
	public ICfgNode getParent() {
		return parent;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getCls() {
		return cls;
	}

	@Override
	public ICfgNode node(String key) {
		ConfigNode child = children.get(key);
		// Unlike getConfig, which returns null, a missing child throws here.
		if(child == null)
			throw new NoSuchElementException("No node '"+key+"' in '"+this.key+"'");
		return child;
	}

	@Override
	public String[] valueNames() {
		Set<String> names = new LinkedHashSet<String>();
		for(String name : values.keySet()) {
			int idx = name.lastIndexOf('.');
			String base = (idx > 0)?name.substring(0, idx):name;
			// For values {a.1, a.2, a.#, b}, the names are [a, b].
			names.add(values.containsKey(base+".#")?base:name);
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public List<ICfgValue> get(String key) {
		String cnt = values.get(key+".#");
		List<ICfgValue> vals = new ArrayList<ICfgValue>();
		if(cnt == null) {
			String val = values.get(key);
			if(val == null)
				return null;
			vals.add(() -> val);
			return vals;
		}
		// The count is the highest index, so with x.1 and x.3 the missing x.2 gives a null value.
		for(int i=1; i<=Integer.parseInt(cnt); i++) {
			String val = values.get(key+"."+i);
			vals.add(() -> val);
		}
		return vals;
	}

	@Override
	public String get(String key, String dflt) {
		// Reads only the plain key, so a multi-valued x gives dflt.
		String val = values.get(key);
		return (val != null)?val:dflt;
	}

	/**
	 * Takes the values; XML writes a multi-valued x as x.1 .. x.n, so the count x.# is added.
	 */
	@Override
	public void setAttributes(Map<String, String> attributes) {
		values = new LinkedHashMap<String, String>(attributes);
		for(String name : attributes.keySet()) {
			int idx = name.lastIndexOf('.');
			// Only indexes without leading zeros count, so x.10 raises x.# to 10, while x.0 and
			// x.01 are left as plain names.
			if(idx > 0 && name.substring(idx+1).matches("[1-9][0-9]*")) {
				String cnt = name.substring(0, idx)+".#";
				if(Integer.parseInt(name.substring(idx+1)) > Integer.parseInt(values.getOrDefault(cnt, "0")))
					values.put(cnt, name.substring(idx+1));
			}
		}
	}

	@Override
	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	@Override
	public String getString(String key) {
		return values.get(key);
	}

	@Override
	public IConfig getConfig(String key) {
		return children.get(key);
	}

	@Override
	public Iterator<? extends IConfig> getChildren() {
		return children.values().iterator();
	}

	@Override
	public String toString() {
		return cls+"["+key+"]"+values;
	}
}
