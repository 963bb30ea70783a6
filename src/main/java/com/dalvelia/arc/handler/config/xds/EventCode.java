/*
 * Holds a coded value like its parent, adding a multivalue flag and a map string that the
 * constructor stores unchanged.
 */
package com.dalvelia.arc.handler.config.xds;

public class EventCode extends IHECode {
    public boolean multivalue;
    public String map;

    public EventCode (String name, String schema, String code, String meaning, boolean multivalue, String map) {
        super(name,schema,code,meaning);
        this.multivalue = multivalue;
        this.map = map;
    }
}
