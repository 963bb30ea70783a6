/*
 * Holds device-wide spool scheduling settings: a scheduler interval, a grace time and a list of
 * auto retry entries. The interval defaults to 30 seconds at construction, and each seconds getter
 * reports -1 when its duration is unset. Auto retry entries are built from two parallel arrays,
 * supplied through separate setters and matched by index.
 */
package com.dalvelia.arc.handler.config.spool;

import com.dalvelia.arc.handler.config.JBossFileUtils;

import java.io.IOException;

import org.dcm4che3.net.Device;
import org.dcm4che3.net.DeviceExtension;
import org.daldelor.arc.conf.Duration;

public class SpoolDeviceExtension extends DeviceExtension{
    
    protected Duration schedulerInterval;
    private Duration graceTime;
    
    private AutoRetry[] autoRetries;
    
    public static SpoolDeviceExtension assureSpool(Device device) {
        SpoolDeviceExtension ext = device.getDeviceExtension(SpoolDeviceExtension.class);
        if (ext == null) {
            ext = new SpoolDeviceExtension();
            device.addDeviceExtension(ext);
        }
        return ext;
    }
    
    public SpoolDeviceExtension() {
        setSchedulerInterval(Duration.valueOf("PT30S"));
    }

    public void setSchedulerInterval(Duration schedulerInterval) {
        this.schedulerInterval = schedulerInterval;
    }

    public Duration getSchedulerInterval() {
        return schedulerInterval;
    }

    public long getSchedulerIntervalInSeconds() {
        return this.schedulerInterval != null ? this.schedulerInterval.getSeconds() : -1;
    }
    
    public void setScheduleGracetime(Duration graceTime) {
        this.graceTime = graceTime;
    }

    public Duration getScheduleGracetime() {
        return graceTime;
    }

    public long getScheduleGracetimeInSeconds() {
        return this.graceTime != null ? this.graceTime.getSeconds() : -1;
    }

    public AutoRetry[] getAutoRetries() {
        return autoRetries;
    }

    /**
     * Whichever auto retry setter runs first sizes the array from its own input, and the other
     * setter later fills its field into the same slots. Each grace time is stored in milliseconds,
     * so PT1M gives 60 * 1000 = 60000.
     */
    public void setAutoRetryGraceTime(Duration[] graceTimes){
        if (autoRetries == null){
            autoRetries = new AutoRetry[graceTimes.length];
            for (int i = 0; i < autoRetries.length; i++) {
                autoRetries[i] = new AutoRetry();
            }
        }
        
        for (int i = 0; i < graceTimes.length; i++) {
            autoRetries[i].graceTime = (graceTimes[i].getSeconds())*1000;
        }
    }


    /**
     * Set the auto retry folders
     * @param directories new folders
     */
    public void setAutoRetryDirectories(String[] directories) {
        if (autoRetries == null){
            autoRetries = new AutoRetry[directories.length];
            for (int i = 0; i < autoRetries.length; i++) {
                autoRetries[i] = new AutoRetry();
            }
        }
        // Each folder is requested with create set to true, and an IOException is rethrown as a
        // RuntimeException with a fixed message.
        try {
            for (int i = 0; i < directories.length; i++) {
                autoRetries[i].folder = JBossFileUtils.assureFile(directories[i], true);
            }
        } catch (IOException io) {
            throw new RuntimeException("Invalid path specified for auto retry folder");
        }
    }
    
    @Override
    public void reconfigure(DeviceExtension from) {
        // Only the scheduler interval is copied from the new configuration; the grace time and
        // auto retries keep their current values.
        SpoolDeviceExtension servDE = (SpoolDeviceExtension) from;
        setSchedulerInterval(servDE.schedulerInterval);
    }
    
}
