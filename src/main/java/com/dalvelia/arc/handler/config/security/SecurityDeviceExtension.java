/*
 * Keeps the device's security rules in a map keyed by rule name, so a rule can be looked up by
 * name.
 */
package com.dalvelia.arc.handler.config.security;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.net.DeviceExtension;

public class SecurityDeviceExtension extends DeviceExtension{

    private Map <String,ISecurityRule> securityRules = new HashMap<>();
    
    public void setSecurityRules(Map<String, ISecurityRule> securityRules) {
        // Replaces the whole map with the caller's instance instead of merging into it; a later
        // lookup of an unknown name returns null.
        this.securityRules = securityRules;
    }
    
    public ISecurityRule getSecurityRule(String name){
        return securityRules.get(name);
    }
    
    
}
