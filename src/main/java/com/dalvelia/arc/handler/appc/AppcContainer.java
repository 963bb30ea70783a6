/*
 * Holds two pieces of shared state: nested code maps (outer key, then inner key, giving an
 * IHECode) and a code server manager. Either can be supplied at construction or later through
 * setters. Either may be null.
 */
package com.dalvelia.arc.handler.appc;

import com.dalvelia.arc.handler.config.xds.IHECode;

import java.util.Map;

public class AppcContainer {
  protected Map<String, Map<String, IHECode>> appcCodeMaps;
  protected AppcCodeServerManager appcCodeServerManager;
  
  public AppcContainer() {
  }
  
  public AppcContainer(Map<String, Map<String, IHECode>> appcCodeMaps) {
    // Leaves the code server manager null; callers must check before using it.
    this(appcCodeMaps, null);
  }
  
  public AppcContainer(AppcCodeServerManager appcCodeServerManager) {
    // Leaves the code maps null, so the manager is the only source here.
    this(null, appcCodeServerManager);
  }
  
  public AppcContainer(Map<String, Map<String, IHECode>> appcCodeMaps, AppcCodeServerManager appcCodeServerManager) {
    this.appcCodeMaps = appcCodeMaps;
    this.appcCodeServerManager = appcCodeServerManager;
  }

  public Map<String, Map<String, IHECode>> getAppcCodeMaps() {
    return appcCodeMaps;
  }

  public void setAppcCodeMaps(Map<String, Map<String, IHECode>> appcCodeMaps) {
    this.appcCodeMaps = appcCodeMaps;
  }

  public AppcCodeServerManager getAppcCodeServerManager() {
    return appcCodeServerManager;
  }

  public void setAppcCodeServerManager(AppcCodeServerManager appcCodeServerManager) {
    this.appcCodeServerManager = appcCodeServerManager;
  }

}
