/*
 * Pairs of result codes and matching messages for the outcomes success, not used and error, all as
 * strings.
 */
package com.dalvelia.arc.handler.appc;

public class AppcCodeServerStatus {
    
    public static final String ResultSuccess = "0";
    public static final String ResultNotUsed = "1";
    public static final String ResultError = "2";
    
    public static final String MsgSuccess = "Success";
    public static final String MsgNotUsed = "Not used";
    public static final String MsgError = "Error";
    
}
