/*
 * Holds one coded context group: its id, its name and the codes added to it. Each code is kept
 * twice, in a per-schema set for fast membership tests and in an insertion-ordered list of
 * schema^code strings for iteration and printing. The parser in this package fills the group
 * through the package-private add.
 */
package com.dalvelia.arc.handler.sr.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContextGroup {
    protected String id;
    protected String name;
    protected Map<String,Set<String>> codeLookup;
    protected List<String>            codeList;
    
    public ContextGroup(final String id, final String name) {
        codeLookup  = new HashMap<String,Set<String>>();
        codeList    = new LinkedList<String>();
        this.id     = id;
        this.name   = name;
    }
    /**
     * A duplicate pair is stored once in the lookup set but appended again to codeList, so codes()
     * and toString() show it twice.
     */
    void add(final String schema, final String code) {
        Set<String> schemaLookup = codeLookup.get(schema);
        if (schemaLookup == null) {
            codeLookup.put(schema, schemaLookup = new HashSet<String>());
        }
        schemaLookup.add(code);
        codeList.add(schema + '^' + code);
    }
    public boolean contains(final String schema, final String code) {
        final Set<String> schemaLookup = codeLookup.get(schema);
        if (schemaLookup == null) { return false; }
        return schemaLookup.contains(code);
    }
    public Iterator<String> codes() {
        return codeList.iterator();
    }
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(id); buf.append(" - "); buf.append(name); buf.append("\n");
        final Iterator<String> codeItr = codeList.iterator();
        while (codeItr.hasNext()) {
            buf.append("  "); buf.append(codeItr.next()); buf.append("\n");
        }
        return buf.toString();
    }



}
