/*
 * Builds one shared map of context groups keyed by group id. The map is filled once, when the
 * class initialises, by parsing the /cids.xml classpath resource, and every lookup is served from
 * it.
 */
package com.dalvelia.arc.handler.sr.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextGroupFactory {
    protected static final ContextGroupFactory instance = new ContextGroupFactory();
    public static ContextGroupFactory getInstance() {
        return instance;
    }
    protected Map<String,ContextGroup> groups;
    protected ContextGroupFactory() {
        groups = new HashMap<String,ContextGroup>();
        final ContextGroupParser p = new ContextGroupParser();
        p.read(ContextGroupFactory.class.getResourceAsStream("/cids.xml"), groups);
    }
    /**
     * Returns null for an id that is not in the parsed resource.
     */
    public ContextGroup getGroup(final String cid) {
    	return groups.get(cid);
    }
    @Override
    public String toString() {
        // Ids are sorted so the listing order does not depend on HashMap order.
        final List<String> keys = new ArrayList<String>(groups.size());
        keys.addAll(groups.keySet());
        Collections.sort(keys);
        final StringBuilder buf = new StringBuilder();
        for (int i=0;i<keys.size();i++) {
            buf.append(keys.get(i)+"\n");
        }
        return buf.toString();
    }
}
