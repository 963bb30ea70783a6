/*
 * Loads the portal's IHE settings once from the configuration of the "ADMIN" event manager: under
 * the "ihe" key it reads the PIX manager, XDS registry and XDS repository server entries and the
 * XDS domain string. init() must run before the getters, which return null until then. A failed
 * load is remembered, so later init() calls rethrow the same exception instead of retrying.
 */
package com.dalvelia.ihe.service.portal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.ihe.cfg.IheServerConfig;

public class PortalCfg
{
    private static final String CfgKeyRoot = "ihe";
    /**
     * Set before loading starts, so a failed load is never attempted again.
     */
    private boolean initDone;
    private Exception exception;
    private String xdsDomain;
    private ServerCfg pixManServerCfg;
    private ServerCfg xdsRegServerCfg;
    private ServerCfg xdsRepServerCfg;

    PortalCfg()
    {
    }

    /**
     * Synchronized so that concurrent requests through the shared Portal trigger only one load and
     * wait for it to finish.
     */
    synchronized void init() throws Exception
    {
        if( this.initDone )
        {
            if( this.exception != null )
                throw this.exception;
            return;
        }
        this.initDone = true;

        try
        {
            EventManager man = EventManager.getInstance( "ADMIN" );
            IConfig cfg = ConfigAccess.getConfig( man );
            IConfig cfgRoot = getCfg( cfg, CfgKeyRoot );
            this.pixManServerCfg = new ServerCfg( getCfg( cfgRoot, "pix.manager" ) );
            this.xdsRegServerCfg = new ServerCfg( getCfg( cfgRoot, "xds.registry" ) );
            this.xdsRepServerCfg = new ServerCfg( getCfg( cfgRoot, "xds.repository" ) );
            this.xdsDomain = getStr( cfgRoot, "xds.domain" );
        }
        catch( Throwable th )
        {
            th.printStackTrace();
            System.out.println( "ERROR: IHE Portal config invalid: " + th.getMessage() );
            // Any Throwable, including Errors, is wrapped in a plain Exception carrying the
            // original message, and kept for later calls.
            this.exception = new Exception( "IHE Portal config invalid: " + th.getMessage() );
            throw this.exception;
        }
    }

    public ServerCfg getPixManagerServerCfg()
    {
        return this.pixManServerCfg;
    }

    public ServerCfg getXdsRegistryServerCfg()
    {
        return this.xdsRegServerCfg;
    }

    public ServerCfg getXdsRepositoryServerCfg()
    {
        return this.xdsRepServerCfg;
    }

    public String getXdsDomain()
    {
        return this.xdsDomain;
    }

    /**
     * Throws when the child section is missing; the message names the key and the parent key, or
     * "config" when the parent has no key.
     */
    private static final IConfig getCfg( IConfig parent, String key ) throws Exception
    {
        IConfig child = parent.getConfig( key );
        if( child == null )
            throw new Exception( "Config key '"+key+"' not found in "+(parent.getKey()==null ? "config" : "'"+parent.getKey()+"'") );
        return child;
    }

    /**
     * Requires the key to exist; an existing but empty value is returned as is.
     */
    private static final String getStr( IConfig parent, String key ) throws Exception
    {
        if( !parent.hasKey( key ) )
            throw new Exception( "Config value '"+key+"' not found in "+(parent.getKey()==null ? "config" : "'"+parent.getKey()+"'") );
        return parent.getString( key );
    }

    /**
     * Turns "" into null; any other value, including null, is returned unchanged.
     */
    private static final String makeNullIfEmpty( String s )
    {
        if( s == null )
            return s;
        if( s.length() == 0 )
            s = null;
        return s;
    }

    /**
     * Builds a server setting from the "url", "ksloc" and "kspwd" values, all three of which must
     * exist; an empty keystore location or password is passed on as null.
     */
    public static class ServerCfg extends IheServerConfig
    {
        public ServerCfg( IConfig cfg ) throws Exception
        {
            super( getStr( cfg, "url" ), makeNullIfEmpty( getStr( cfg, "ksloc" ) ), makeNullIfEmpty( getStr( cfg, "kspwd" ) ) );
        }
    }
}
