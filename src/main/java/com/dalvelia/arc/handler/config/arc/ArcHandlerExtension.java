/*
 * Attaches to a dcm4che application entity a holder for a common name, a list of handler names and
 * info-source objects keyed by class. assureArcHandler gets or creates the single instance on an
 * entity, and getInfoSource hands back whatever was stored under that exact class key, or null.
 */
package com.dalvelia.arc.handler.config.arc;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.ApplicationEntity;

public class ArcHandlerExtension extends AEExtension implements IArcHandlerInfoSource {
    
    public static ArcHandlerExtension assureArcHandler(ApplicationEntity ae) {
        ArcHandlerExtension arcHandler = ae.getAEExtension(ArcHandlerExtension.class);
        if (arcHandler == null)
            ae.addAEExtension(arcHandler = new ArcHandlerExtension());
        
        return arcHandler;
    }
	
	/**
	 * Keys match by exact Class, so a second addInfoSource under the same class replaces the
	 * first, and the unchecked cast in getInfoSource holds only if callers store an instance of
	 * the key class.
	 */
	private Map<Class<?>, Object> infoSources = new HashMap<>();
	
	private List<String> arcHandlers = new ArrayList<>();
	
	private String commonName;

	public ArcHandlerExtension() {
		super();
	}

	@Override
	public String getCommonName() {
		return this.commonName;
	}
	
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}
	
	public void setArcHandlers(List<String> arcHandlers) {
		// The caller's list is kept by reference, not copied.
		this.arcHandlers = arcHandlers;
	}
	
	@Override
	public List<String> getArcHandlers() {
		return this.arcHandlers;
	}

	public void addInfoSource(Class<?> infoSourceClazz, Object infoSource) {
		this.infoSources.put(infoSourceClazz, infoSource);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInfoSource(Class<T> infoSourceClazz) {
		return (T) this.infoSources.get(infoSourceClazz);
	}

}
