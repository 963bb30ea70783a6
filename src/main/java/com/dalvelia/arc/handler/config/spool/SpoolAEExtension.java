/*
 * Stores per-AE spool directory settings as path strings and turns them into File objects on
 * demand through JBossFileUtils. assureSpool is the entry point for both configuring and reading:
 * it returns the extension already attached to an ApplicationEntity or attaches a new empty one.
 * Each path getter returns null when its setting is unset, and otherwise passes its create flag on
 * to JBossFileUtils. Callers must therefore handle a null result before using a directory.
 */
package com.dalvelia.arc.handler.config.spool;

import com.dalvelia.arc.handler.config.JBossFileUtils;

import java.io.File;
import java.io.IOException;

import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.ApplicationEntity;

public class SpoolAEExtension extends AEExtension {

    public static final String SPOOL_UNAVAILABLE = "spool.unavailable";

    private String spoolDirectory;

    private String spoolSuccessDirectory;
    private String spoolFailedDirectory;
    private String spoolCriticalDirectory;
    private String spoolRetryDirectory;

    /**
     * Returns the same instance on repeated calls for one AE, so settings made through it stay on
     * that AE.
     */
    public static SpoolAEExtension assureSpool(ApplicationEntity ae) {
        SpoolAEExtension ext = ae.getAEExtension(SpoolAEExtension.class);
        if (ext == null) {
            ext = new SpoolAEExtension();
            ae.addAEExtension(ext);
        }
        return ext;
    }
    
    /**
     * Takes a relative path below the spool directory and returns the absolute file. If
     * create is set to true, then folder will be created if it doesn't exist yet
     */
    public File assureAbsolutePath(boolean create, String sub) throws IOException {
        // The spool root is resolved first, so an unconfigured spool directory returns null
        // without touching the sub path. Otherwise the sub path is resolved against the root's
        // path string.
        File spool = getSpoolDirectoryPath(create);
        if (spool == null)
            return null;
        return JBossFileUtils.assureFile(spool.getPath(), sub, create);
    }

    public final void setSpoolDirectory(String spoolDirectory) {
        this.spoolDirectory = spoolDirectory;
    }

    public final String getSpoolDirectory() {
        return spoolDirectory;
    }

    public final File getSpoolDirectoryPath(boolean create) throws IOException {
        if (spoolDirectory == null)
            return null;
        return JBossFileUtils.assureFile(spoolDirectory, create);
    }

    public final void setSpoolSuccessDirectory(String spoolSuccessDirectory) {
        this.spoolSuccessDirectory = spoolSuccessDirectory;
    }

    public File getSpoolSuccessDirectoryPath(boolean create) throws IOException {
        if (spoolSuccessDirectory == null)
            return null;
        return JBossFileUtils.assureFile(spoolSuccessDirectory, create);
    }

    public final void setSpoolFailedDirectory(String spoolFailedDirectory) {
        this.spoolFailedDirectory = spoolFailedDirectory;
    }

    public File getSpoolFailedDirectoryPath(boolean create) throws IOException {
        if (spoolFailedDirectory == null)
            return null;
        return JBossFileUtils.assureFile(spoolFailedDirectory, create);
    }

    public final void setSpoolCriticalDirectory(String spoolCriticalDirectory) {
        this.spoolCriticalDirectory = spoolCriticalDirectory;
    }

    public File getSpoolCriticalDirectoryPath(boolean create) throws IOException {
        if (spoolCriticalDirectory == null)
            return null;
        return JBossFileUtils.assureFile(spoolCriticalDirectory, create);
    }

    public final void setSpoolRetryDirectory(String spoolRetryDirectory) {
        this.spoolRetryDirectory = spoolRetryDirectory;
    }

    public File getSpoolRetryDirectoryPath(boolean create) throws IOException {
        if (spoolRetryDirectory == null)
            return null;
        return JBossFileUtils.assureFile(spoolRetryDirectory, create);
    }


    @Override
    public void reconfigure(AEExtension from) {
        // Only the main spool directory is taken from the new configuration; the success, failed,
        // critical and retry directories keep their current values. The cast requires from to be a
        // SpoolAEExtension.
        SpoolAEExtension spoolE = (SpoolAEExtension) from;
        setSpoolDirectory(spoolE.spoolDirectory);
    }

}
