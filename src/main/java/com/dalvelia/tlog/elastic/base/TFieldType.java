/*
 * Lists the field kinds TFieldInfo can assign to a metadata key.
 */
package com.dalvelia.tlog.elastic.base;

public enum TFieldType {

	STRING, LONG, INTEGER, TEXT

}
