/*
 * Attaches two registries to a device: services keyed by role and codes keyed by name. Setters
 * either replace a whole map or add one entry to the current map, and lookups read whichever map
 * is current.
 */
package com.dalvelia.arc.handler.config.xds;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.DeviceExtension;

public class XDSDeviceExtension extends DeviceExtension {
    private Map<String,IHEService> iheServices = new HashMap<>();
    private Map<String,IHECode> iheCodes = new HashMap<>();

    /**
     * Adopts the given map itself, so later setIHEService calls write into it.
     */
    public void setIHEServices(Map<String,IHEService> iheServices) {
        this.iheServices = iheServices;
    }

    public void setIHEService(String role, IHEService service) {
        this.iheServices.put(role, service);
    }

    public IHEService getIHEService(String role) {
        // Returns null when no service is registered for the role.
        return iheServices.get(role);
    }

    public void setIHECodes(Map<String,IHECode> iheCodes) {
        this.iheCodes = iheCodes;
    }

    public void setIHECode(String name, IHECode iheCode) {
        this.iheCodes.put(name, iheCode);
    }

    /**
     * A null name yields null, but an unknown name is a configuration error rather than a null
     * result.
     */
    public IHECode getIHECode(String name) throws ConfigurationException {
        if (name == null) return null;
        IHECode iheCode = iheCodes.get(name);
        if (iheCode == null) throw new ConfigurationException ("IHE Code not specified: " + name);
        return iheCode;
    }
}
