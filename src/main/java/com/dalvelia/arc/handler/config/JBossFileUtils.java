/*
 * Turns a file name into an absolute File, resolving relative names against the JBoss server data
 * directory when that system property is set and against the process working directory otherwise.
 * It can then create the whole path as directories. Both properties are read once when the class
 * loads, so later changes to them have no effect.
 */
package com.dalvelia.arc.handler.config;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JBossFileUtils {
    protected static final Logger Log = LoggerFactory.getLogger(JBossFileUtils.class);
    
    private static final String jbossServerDataDir = System.getProperty("jboss.server.data.dir");
    private static final String currentWorkingDir = System.getProperty("user.dir");
    
    public static File assureFile(String name, boolean makeDirs) throws IOException
    {
    	if (Log.isTraceEnabled())
    		Log.trace("assureFile: " + name);
    	
        File file = new File(name);
        // Absolute names are kept as given; a relative "kos" with a data dir of "/srv/data"
        // becomes "/srv/data/kos".
        if (!file.isAbsolute())
        {
        	if (jbossServerDataDir != null)
        		file = new File(jbossServerDataDir, name);
        	else
        		file = new File(currentWorkingDir, name);
        }
        
        if (makeDirs)
        	makeDirs(file);

        return file;
    }

    public static File assureFile(String parent, String name, boolean makeDirs) throws IOException
    {
        // Parent and name are joined first and the joined path is resolved as above, so "spool"
        // plus "kos" becomes "<data dir>/spool/kos".
        File file = new File(parent, name);
        if (!file.isAbsolute())
        {
        	if (jbossServerDataDir != null)
        		file = new File(jbossServerDataDir, file.getPath());
        	else
        		file = new File(currentWorkingDir, file.getPath());
        }
        
        if (makeDirs)
        	makeDirs(file);

        return file;
    }

    public static void makeDirs(File path) throws IOException
    {
        // mkdirs returns false when the path already exists, so only a path that is still missing
        // afterwards raises the IOException.
        if (!path.mkdirs())
            if (!path.exists())
                throw new IOException("Cannot create path " + path);
    }

}
