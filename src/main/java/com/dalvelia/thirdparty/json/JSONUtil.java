package com.dalvelia.thirdparty.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JSONUtil {

	/**
	 * True when an element equals the string.
	 */
	public static boolean contains(JSONArray arr, String value) {
		for(int i=0; i<arr.length(); i++) {
			if(arr.get(i).equals(value))
				return true;
		}
		return false;
	}

	/**
	 * A sorted copy: numbers by value, other elements by their text.
	 */
	public static JSONArray sort(JSONArray arr) {
		List<Object> list = new ArrayList<Object>();
		for(int i=0; i<arr.length(); i++)
			list.add(arr.get(i));
		list.sort((o1, o2) -> (o1 instanceof Number && o2 instanceof Number)
				? Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue()) : o1.toString().compareTo(o2.toString()));
		return new JSONArray(list);
	}
}
