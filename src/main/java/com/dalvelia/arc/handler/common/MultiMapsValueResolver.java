package com.dalvelia.arc.handler.common;

import com.dalvelia.arc.handler.utils.SimpleCSVReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves ${mmv:multimap::entry::attribute} tokens against a three-level map: multimap key, then
 * entry key, then attribute name. Other ${...} tokens are only counted for nesting and are never
 * replaced here.
 */
public class MultiMapsValueResolver {

    protected static final Logger LOG = LoggerFactory.getLogger(MultiMapsValueResolver.class);

    public static final String TOKEN_GENERAL_START = "${";
    public static final int TOKEN_GENERAL_START_LENGTH = TOKEN_GENERAL_START.length();
    public static final String TOKEN_GENERAL_END = "}";
    public static final int TOKEN_GENERAL_END_LENGTH = TOKEN_GENERAL_END.length();
    public static final String TOKEN_VAR_START = "${mmv:";
    public static final int TOKEN_VAR_START_LENGTH = TOKEN_VAR_START.length();
    public static final String TOKEN_VAR_END = "}";
    public static final int TOKEN_VAR_END_LENGTH = TOKEN_VAR_END.length();

    /**
     * This order sets the result order of getValuesFromMultiMapAsCodeMap: [0] code, [1] schema,
     * [2] display.
     */
    public static final String[] MULTI_MAP_KEYS_CODE_MAP = {"code", "schema", "display"};

    /**
     *
     * @param value
     *            Format: ${mmv:<Alternative{1}[|Alternative{2}...]>}
     * @param multiMaps
     *            Format of the multi MAP: Map<String mmKey, Map[>] >, where
     *            mmKey is a unique identifier Format of the map
     *            Map<String mKey, Map<String, String> mEntry>, where mKey is a
     *            unique identifier within the mmKey Format of the map entry
     *            Map<String key, String value>
     * @param nullIfEmpty
     *            Currently not evaluated.
     * @return The value with all resolvable variables replaced; unresolved
     *         variables are kept as-is.
     * @throws ConfigurationException
     *             The pattern or one of its variables is malformed.
     */
    public static String fill(String value, Map<String, Map<String, Map<String, String>>> multiMaps, boolean nullIfEmpty) throws ConfigurationException {
        // Example: with fucoCodes -> key1 -> {display=display1}, "Hi
        // ${mmv:fucoCodes::key1::display}!" becomes "Hi display1!".
        String finalValue = value;
        if (LOG.isTraceEnabled()) {
            LOG.trace("value: '" + value + "'");
        }
        // A null or blank value, or null or empty multiMaps, returns the value unchanged.
        if (value != null && !value.trim().isEmpty() && multiMaps != null && multiMaps.size() > 0) {

            // Check if any known Variable Token exists
            int idxVar = value.indexOf(TOKEN_VAR_START);
            int idxEnd = -1;
            if (idxVar >= 0) {

                // Iterate, since there may be more that one variable to replace
                StringBuilder sb = new StringBuilder();

                // Substring until first start token
                sb.append(value.substring(0, idxVar));
                while (idxVar >= 0) {
                    String resolvedValue = null;

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("currentValue: '" + value + "'");
                    }

                    // Get ending idx of the mmv tag incl. nested variables
                    idxEnd = getIndexOfClosingBracket(value, idxVar);
                    // One unclosed token makes the whole pattern fail, not only that token.
                    if (idxEnd < 0) {
                        throw new ConfigurationException("Malformed pattern specified: '" + value + "'");
                    }

                    // mmv:...
                    String toReplace = value.substring(idxVar, idxEnd + TOKEN_VAR_END_LENGTH);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("toReplace: '" + toReplace + "'");
                    }

                    // Get variable without start/end tokens - now the real content
                    String var = value.substring(idxVar + TOKEN_VAR_START_LENGTH, idxEnd);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("var: '" + var + "'");
                    }

                    // TODO: Perhaps try to use a stack based approach to eliminate
                    // splits during iteration or escaping of tokens

                    // Get all alternative variables, splitted by |
                    // The retrieval stops at the first alternative resolving to a non-empty value
                    String[] varAlternatives = var.split("\\|");
                    for (String currentVar : varAlternatives) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("currentVar: '" + currentVar + "'");
                        }

                        // Multi map entry variable format: <multimap_key>::<multimapentry_key>::<multimapentry_value>
                        String[] varParts = currentVar.split("::");
                        // Alternatives after the first one that resolves are never split, so a
                        // malformed later alternative does not throw.
                        if (varParts == null || varParts.length != 3) {
                            throw new ConfigurationException("Malformed variable specified: '" + currentVar + "' in pattern '" + value + "'");
                        }

                        String multiMapKey = varParts[0];
                        String mapKey = varParts[1];
                        String mapValue = varParts[2];

                        // A missing multimap, entry or attribute gives null, and the next
                        // alternative is tried.
                        resolvedValue = MultiMapsValueResolver.resolve(multiMapKey, mapKey, mapValue, multiMaps);

                        // If we got some value, skip the remaining alternatives
                        if (resolvedValue != null && !resolvedValue.trim().isEmpty()) {
                            break;
                        }
                    }

                    // Blank results count as unresolved. The whole token, with "${mmv:" and "}",
                    // stays in the output, so isResolved reports false for the result.
                    if (resolvedValue == null || resolvedValue.trim().isEmpty()) {
                        resolvedValue = toReplace;
                    }

                    sb.append(resolvedValue);

                    // The search resumes after this token's closing brace, so mmv tokens nested
                    // inside it are never replaced on their own.
                    idxVar = value.indexOf(TOKEN_VAR_START, idxEnd + TOKEN_VAR_END_LENGTH);
                    if (idxVar > 0) {
                        // Substring between start/end token
                        sb.append(value.substring(idxEnd + TOKEN_VAR_END_LENGTH, idxVar));
                    } else {
                        // Nothing more, use the rest of the string
                        sb.append(value.substring(idxEnd + TOKEN_VAR_END_LENGTH, value.length()));
                    }

                }

                finalValue = sb.toString();
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("final value: '" + finalValue + "'");
        }

        return finalValue;
    }

    /**
     * Returns the text inside each ${...}, without "${" and "}", with inner tokens first. Example:
     * "${a::${b}}" gives ["b", "a::${b}"]. Blank contents are dropped, a '}' with no open "${" is
     * ignored, and an unclosed "${" adds nothing.
     */
    public static List<String> parseVariables(String string) {
        List<String> variables = new ArrayList<>(0);
        // Nesting may occur, therefore use a stack
        Stack<Integer> stack = new Stack<Integer>();

        for (int i = 0; i < string.length(); i++) {
            if (i > 0 && string.charAt(i) == '{' && string.charAt(i - 1) == '$') {
                stack.push(i);

            } else if (!stack.isEmpty() && string.charAt(i) == '}') {
                String stringToAdd = string.substring(stack.peek() + 1, i);
                if (stringToAdd != null && !stringToAdd.trim().isEmpty()) {
                    variables.add(stringToAdd);
                }
                stack.pop();
            }
        }

        return variables;
    }

    /**
     * Returns the index of the '}' that closes the first "${" at or after indexStart, or -1 if it
     * is never closed. Example: "${mmv:m::${dtag:X}::d}" from 0 gives 21 and skips the inner brace
     * at 17. A '}' seen before any "${" is ignored.
     */
    public static int getIndexOfClosingBracket(String string, int indexStart) {
        int indexOfClosingBracket = -1;
        int openingBracketCount = 0;

        for (int i = indexStart; i < string.length(); i++) {
            if (i > 0 && string.charAt(i) == '{' && string.charAt(i - 1) == '$') {
                openingBracketCount++;

            } else if (openingBracketCount > 0 && string.charAt(i) == '}') {
                if (openingBracketCount == 1) {
                    indexOfClosingBracket = i;
                    break;
                }
                openingBracketCount--;

            }
        }

        return indexOfClosingBracket;
    }

    /**
     * The result is relative to indexStart, not to the whole string.
     */
    public static int getIndexOfTokenEnd(String stringToCheck, int indexStart) {
        return getIndexOfTokenEnd(stringToCheck.substring(indexStart));
    }

    /**
     * Returns -1 when the token, or a variable nested in it, is never closed.
     */
    public static int getIndexOfTokenEnd(String stringToCheck) {
        int indexOfClosingBracket = -1;

        int idxEndLast = 0;
        String subStringToCheck = stringToCheck;

        // Continue searching while the checked part still contains a nested variable start
        int potOtherNestedVarStart = -1;
        do {
            indexOfClosingBracket = stringToCheck.indexOf(TOKEN_GENERAL_END, idxEndLast + TOKEN_GENERAL_END_LENGTH);

            if (indexOfClosingBracket >= 0) {
                subStringToCheck = stringToCheck.substring(idxEndLast, indexOfClosingBracket);
            }
            potOtherNestedVarStart = subStringToCheck.indexOf("${");
            idxEndLast = indexOfClosingBracket;
        } while (potOtherNestedVarStart >= 0 && indexOfClosingBracket >= 0);

        return indexOfClosingBracket;
    }

    /**
     * multiMaps must not be null; any missing level below it yields null.
     */
    public static String resolve(String multiMapKey, String mapKey, String mapValue, Map<String, Map<String, Map<String, String>>> multiMaps) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("multiMapKey: '" + multiMapKey + "'");
        }

        Map<String, Map<String, String>> foundMultiMap = multiMaps.get(multiMapKey);

        return resolve(mapKey, mapValue, foundMultiMap);
    }

    public static String resolve(String mapKey, String mapValue, Map<String, Map<String, String>> multiMap) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("mapKey: '" + mapKey + "'");
        }

        if (multiMap == null || multiMap.isEmpty()) {
            return null;
        }

        Map<String, String> foundMapEntry = multiMap.get(mapKey);
        return resolve(mapValue, foundMapEntry);
    }

    public static String resolve(String mapValue, Map<String, String> multiMapEntry) {
        String resolvedValue = null;
        if (LOG.isTraceEnabled()) {
            LOG.trace("mapValue: '" + mapValue + "'");
        }

        if (multiMapEntry != null && !multiMapEntry.isEmpty()) {
            resolvedValue = multiMapEntry.get(mapValue);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("resolvedValue: '" + resolvedValue + "'");
        }

        return resolvedValue;
    }

    /**
     * Only the "${mmv:" prefix counts. ${dtag:...} or other tokens alone give false, as does null.
     */
    public static boolean isResolvable(String multiMapValue) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Check if value is resolveable: '" + multiMapValue + "'");
        }

        // TODO: Might use a more sophisticated approach with a stack here. This would include a check for an
        // equal number of starting and ending tokens, no matter if they are nested aso...
        boolean isResolvable = false;
        if (multiMapValue != null && multiMapValue.indexOf(TOKEN_VAR_START) >= 0) {
            isResolvable = true;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("IsResolveable: " + isResolvable);
        }

        return isResolvable;
    }

    /**
     * It is expected to receive the complete to be resolved string.
     * @param value
     * @return
     */
    public static boolean isResolved(String value) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Check if value has been resolved: '" + value + "'");
        }

        // TODO: Might use a more sophisticated approach here. This would include a check for an
        // equal number of starting and ending tokens, no matter if they are nested aso...
        boolean resolved = true;
        if (value != null && value.indexOf(TOKEN_VAR_START) >= 0) {
            resolved = false;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("IsResolved: " + resolved);
        }

        return resolved;
    }

    /**
     * Returns null, not an empty array, when keys is null or the map is null or empty. Otherwise
     * the array matches keys in order and length. With mandatory set, the first key that is absent
     * or mapped to null throws.
     */
    public static String[] getValuesFromMultiMap(Map<String, String> multiMapEntry, boolean mandatory, String... keys) {
        String[] values = null;
        if (keys != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Values to get: " + Arrays.toString(keys));
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("From map: '" + System.identityHashCode(multiMapEntry) + "'");
            }

            if (multiMapEntry != null && !multiMapEntry.isEmpty()) {
                values = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    String value = multiMapEntry.get(keys[i]);
                    if (mandatory && value == null) {
                        throw new IllegalArgumentException("Mandatory Attribute '" + keys[i] + "' missing in Map!");
                    }
                    values[i] = value;
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("No MultiMap given");
                }
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Found Values: " + Arrays.toString(values));
        }
        return values;
    }

    /**
     * Mandatory by default: a missing code, schema or display throws.
     */
    public static String[] getValuesFromMultiMapAsCodeMap(Map<String, String> multiMapEntry) {
        return getValuesFromMultiMapAsCodeMap(multiMapEntry, true);
    }

    public static String[] getValuesFromMultiMapAsCodeMap(Map<String, String> multiMapEntry, boolean mandatory) {
        return getValuesFromMultiMap(multiMapEntry, mandatory, MULTI_MAP_KEYS_CODE_MAP);
    }

    /**
     * Prints a <multimap> XML snippet to stdout; nothing is written to a file. columnIndexesToMap
     * holds the code, schema and display column indexes in that order. Example: {2, -1, 3} with
     * offsetStart 7 reads code from column 2 and display from column 3, leaves schema empty, and
     * starts at the 7th line.
     */
    public static void convertCsvToMultiMap(File fileCsv, String mapName, int[] columnIndexesToMap, int offsetStart) throws Exception {

        StringBuilder sb = new StringBuilder();
        // Create handler to access the CSV file
        SimpleCSVReader csvReader = new SimpleCSVReader(fileCsv);

        // We'll wrap the object mapping in a multimap
        // Create base "multimap"
        sb.append("<multimap");
        sb.append(" key=\"");
        sb.append(mapName);
        sb.append("\"");
        sb.append(">");
        sb.append("\n");

        String[] currentLine = null;
        int counter = 1;
        do {
            // Read the file line by line
            currentLine = csvReader.parseLine();
            // Lines are counted from 1, so lines before offsetStart are skipped.
            if (counter >= offsetStart && currentLine != null && currentLine.length > 0) {

                // Skip lines which do not contain all requested columns
                boolean skip = false;
                for (int columnIndex : columnIndexesToMap) {
                    // A negative index never triggers a skip, which lets -1 stand for "no schema
                    // column".
                    if (currentLine.length <= columnIndex) {
                        // Seems the requested field is not present in the
                        // currentLine
                        skip = true;
                        break;
                    }
                }

                // Double quotes are stripped from code and display, but the schema is copied
                // unchanged; each value is escaped for its XML attribute. The entry key repeats
                // the code.
                if (!skip) {
                    // Entry attributes follow MULTI_MAP_KEYS_CODE_MAP: code, schema, display
                    sb.append("<multimapentry key=\"" + escapeXml(currentLine[columnIndexesToMap[0]].replaceAll("\"", "")) + "\" code=\""
                        + escapeXml(currentLine[columnIndexesToMap[0]].replaceAll("\"", "")) + "\" schema=\""
                        + escapeXml(columnIndexesToMap[1] >= 0 ? currentLine[columnIndexesToMap[1]] : "") + "\" display=\""
                        + escapeXml(currentLine[columnIndexesToMap[2]].replaceAll("\"", "")) + "\"/>");
                    sb.append("\n");
                }
            }

            // This counts every parseLine call, including empty and skipped lines.
            counter++;

        } while (currentLine != null);

        sb.append("</multimap>");

        System.out.println(sb.toString());

    }

    protected static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        // Convert CSV
        convertCsvToMultiMap(new File("ValueSet-appc-anatomie.1.propcsv.csv"), "appcAnatomies", new int[] {2, -1, 3}, 7);
        System.exit(0);

        Map<String, Map<String, Map<String, String>>> multiMaps = new HashMap<String, Map<String, Map<String, String>>>(0);
        Map<String, Map<String, String>> multiMap = new HashMap<String, Map<String, String>>(0);

        for (int i = 0; i < 5; i++) {
            Map<String, String> mapToAdd = new HashMap<String, String>(0);
            mapToAdd.put("key", "key" + i);
            mapToAdd.put("value", "value" + i);
            mapToAdd.put("display", "display" + i);
            mapToAdd.put("code", "code" + i);
            mapToAdd.put("scheme", "scheme" + i);
            mapToAdd.put("custom", "custom" + i);
            multiMap.put(mapToAdd.get("key"), mapToAdd);
        }

        multiMaps.put("fucoCodes", multiMap);

        String multiMapKey = "fucoCodes";
        String valueFromCfg = "Hallo ${mmv:" + multiMapKey + "::${dtag:Qry.StudyInstanceUID}::display|" + multiMapKey
            + "::${dtag:Qry.StudyID}::display} und Name2 und ${mmv:" + multiMapKey + "::key1::display}";

        Attributes kos = new Attributes(0);
        Attributes qry = new Attributes(0);
        qry.setString(Tag.StudyInstanceUID, VR.UI, "key2");
        qry.setString(Tag.StudyID, VR.SH, "key4");

        String resolvedVarFiller = VarFiller.fill(valueFromCfg, kos, qry);
        System.out.println("resolvedVarFiller: " + resolvedVarFiller);

        String resolved = fill(resolvedVarFiller, multiMaps, true);
        System.out.println("Resolved: " + resolved);
    }

}
