/*
 * Plain holder for one coded value, its schema, code and meaning, printed as (schema^code) ->
 * meaning.
 */
package com.dalvelia.arc.handler.sr.tree;

public class Coding {
    public String schema;
    public String code;
    public String meaning;
    public Coding(String schema, String code, String meaning) {
        this.schema     = schema;
        this.code       = code;
        this.meaning    = meaning;
    }
    @Override
    public String toString() {
        return "("+schema+"^"+code+") -> "+meaning;
    }

}
