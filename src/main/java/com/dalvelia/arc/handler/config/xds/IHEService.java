/*
 * Keeps service settings as string pairs in one map, which getString reads in place of the
 * parent's lookup. The long constructor fills fixed keys, put adds or replaces any key, and getMap
 * hands out that same map.
 */
package com.dalvelia.arc.handler.config.xds;

import com.dalvelia.config.EmptyConfig;

import java.util.HashMap;

public class IHEService extends EmptyConfig {
    private HashMap<String,String> map = new HashMap<String,String>(0);

    public IHEService() {
    }

    /**
     * Each setting goes under its own fixed key, null values included, so getString later returns
     * null for those keys.
     */
    public IHEService (String role, String url, String pIdDomain, String ksLoc,
                       String ksPwd, String ksAlias, String tsLoc, String tsPwd,
                       String tsAlias, String verifyHostname, String dumpFolder) {
        map.put ("url", url);
        map.put ("ihePatientIdDomain", pIdDomain);
        map.put ("ksLoc", ksLoc);
        map.put ("ksPwd", ksPwd);
        map.put ("ksAlias", ksAlias);
        map.put ("tsLoc", tsLoc);
        map.put ("tsPwd", tsPwd);
        map.put ("tsAlias", tsAlias);
        map.put ("verifyHostname", verifyHostname);
        map.put ("dumpFolder", dumpFolder);
    }

    @Override
    public String getString (String key) {
        // Returns null for any key never put.
        return map.get(key);
    }

    public void put (String key, String val) {
        map.put(key, val);
    }

    public HashMap<String,String> getMap() {
        // Returns the backing map itself, so entries changed through it are what getString sees.
        return map;
    }
}
