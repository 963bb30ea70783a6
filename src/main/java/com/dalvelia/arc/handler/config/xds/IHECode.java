/*
 * Holds a named code as four public strings; toString renders them as "name: {schema:code} ->
 * meaning", for example "x: {DCM:113001} -> Rejected".
 */
package com.dalvelia.arc.handler.config.xds;

public class IHECode {
    public String name;
    public String schema;
    public String code;
    public String meaning;

    public IHECode (String name, String schema, String code, String meaning) {
        this.name = name;
        this.schema = schema;
        this.code = code;
        this.meaning = meaning;
    }

    @Override
    public String toString() {
        return name + ": {" + schema + ":" + code + "} -> " + meaning;
    }
}
