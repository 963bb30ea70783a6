package com.dalvelia.arc.handler.xdskos;

import java.util.List;

public class KosInfoSourceUtil {

	/**
	 * Returns a candidate value from the value array which is based on the
	 * modality priority configuration. This is done by iterating over the
	 * modality priority array and compare the current value with each candidate
	 * in the Modality array. If the current modality priority value is equal to
	 * the current candidate value, the candidate value is returned as result.
	 * The value array is treated as being a complete set of all possible
	 * modalities.
	 * <p>
	 * If the value array is empty or null, null is returned. If the modality
	 * priority array is empty or null, or no priority value matches, the first
	 * candidate value is returned.
	 *
	 * @param values
	 *            Array of candidate modality values operated on.
	 * @param rule
	 *            Rule which provides the kosModalityPriority array
	 * @return One element from the value array or null.
	 *
	 */
	public static String getHighestPriorityModality(String[] values, IKosInfoSource rule) {
		// rule must be non-null; its priority list is read even when values is empty.
		return getHighestPriorityValue(values, rule.getKosModalityPriority());
	}

	/**
	 * Returns a candidate value from the {@link List} values which is based on
	 * the modality priority configuration. This is done by iterating over the
	 * modality priority array and compare the current value with each candidate
	 * in the values list. If the current modality priority value is equal to
	 * the current candidate value, the candidate value is returned as result.
	 * The values list is treated as being a complete set of all possible values
	 * to choose out of based on the priority.
	 * <p>
	 * If the values list is empty or null, null is returned. If the modality
	 * priority array is empty or null, or no priority value matches, the first
	 * candidate value is returned.
	 *
	 * @param values
	 *            {@link List} of candidate modality values operated on.
	 * @param rule
	 *            Rule which provides the kosModalityPriority array
	 * @return One element from the value {@link List} or null.
	 *
	 */
	public static String getHighestPriorityModality(List<String> values, IKosInfoSource rule) {
		return getHighestPriorityValue(values, rule.getKosModalityPriority());
	}

	/**
	 * Helper method to reused priority functionality for array values and
	 * non-array values.
	 *
	 * @param values
	 *            Array of candidate values operated on.
	 * @param priorityValueList
	 *            Priority values array
	 * @return One element from the value array or null.
	 */
	public static String getHighestPriorityValue(String[] values, String[] priorityValueList) {
		String valueToReturn = null;
		if(values != null && values.length > 0) {
			// With no priorityValueList, we use the first one of the candidate
			// array (search order dependent)
			valueToReturn = values[0];
			if(priorityValueList != null && priorityValueList.length > 0) {
				// Iterate over the priorities and compare to the current
				// candidate. If we have an equal value, return the candidate
				// value as result and do not consider any more priorities.
				for(String currentPriorityValue : priorityValueList) {
					boolean found = false;
					for(String currentValue : values) {
						// The match ignores case and returns the candidate's own spelling.
						// Priority order wins over candidate order. Example: priority {"CT","MR"}
						// and values {"mr","ct"} give "ct". A null candidate never matches.
						if(currentPriorityValue.equalsIgnoreCase(currentValue)) {
							valueToReturn = currentValue;
							found = true;
							break;
						}

					}

					// Stop at the first priority that has a match, so a later priority never
					// overrides it.
					if(found) {
						break;
					}
				}
			}
		}
		return valueToReturn;
	}

	/**
	 * Helper method to reused priority functionality for {@link List} values.
	 *
	 * @param values
	 *            {@link List} of candidate values operated on.
	 * @param priorityValueList
	 *            Priority values array
	 * @return One element from the value {@link List} or null.
	 */
	public static String getHighestPriorityValue(List<String> values, String[] priorityValueList) {
		if(values != null) {
			// An empty list becomes an empty array, which yields null.
			String[] valuesArray = values.toArray(new String[] {});
			return getHighestPriorityValue(valuesArray, priorityValueList);
		}
		return null;
	}
}
