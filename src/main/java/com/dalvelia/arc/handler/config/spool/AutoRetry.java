/*
 * Pairs a retry folder with a grace time held in milliseconds, which toString prints as seconds.
 */
package com.dalvelia.arc.handler.config.spool;

import java.io.File;

public class AutoRetry {
    public File folder;
    public long graceTime;
    
    @Override
    public String toString() {
        return "AutoRetry after "+(graceTime/1000)+" to "+folder.getAbsolutePath();
    }
}
