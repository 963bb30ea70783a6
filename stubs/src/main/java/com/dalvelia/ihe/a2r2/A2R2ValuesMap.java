/*
 * Stand-in for the IHE actors' client library: audit values, items by name per resource. Several
 * values of an item are joined by ", " (DELIMITER) or kept as item.1, item.2, ... (INDEX).
 */
package com.dalvelia.ihe.a2r2;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class A2R2ValuesMap {

	public enum MultiValueMode { DELIMITER, INDEX }

	public static final MultiValueMode DefaultMultiValueMode = MultiValueMode.DELIMITER;
	public static final String Delimiter = ", ";

	protected final Map<String, Map<String, String>> values = new LinkedHashMap<String, Map<String, String>>();

	/** Sets the item. */
	public void addResourceItem(String resource, String item, String value) {
		addResourceItem(resource, item, value, true);
	}

	/** Adds the item, or with override replaces it. */
	public void addResourceItem(String resource, String item, String value, boolean override) {
		Map<String, String> items = values.get(resource);
		if (items == null) values.put(resource, items = new LinkedHashMap<String, String>());
		if (override || !items.containsKey(item)) items.put(item, value);
	}

	public void addResourceItems(String resource, String item, String[] values, boolean override) {
		addResourceItems(resource, item, values, override, DefaultMultiValueMode);
	}

	public void addResourceItems(String resource, String item, List<String> values, boolean override) {
		addResourceItems(resource, item, values, override, DefaultMultiValueMode);
	}

	public void addResourceItems(String resource, String item, List<String> values, boolean override, MultiValueMode mode) {
		addResourceItems(resource, item, values == null ? null : values.toArray(new String[values.size()]), override, mode);
	}

	/** No values add nothing. */
	public void addResourceItems(String resource, String item, String[] values, boolean override, MultiValueMode mode) {
		if (values == null || values.length == 0) return;
		if (mode == MultiValueMode.DELIMITER || values.length == 1) addResourceItem(resource, item, String.join(Delimiter, Arrays.asList(values)), override);
		else for (int i = 0; i < values.length; i++) addResourceItem(resource, item + "." + (i + 1), values[i], override);
	}

	public String getResourceItem(String resource, String item) {
		Map<String, String> items = values.get(resource);
		return items == null ? null : items.get(item);
	}

	public Map<String, Map<String, String>> getValues() {
		return values;
	}
}
