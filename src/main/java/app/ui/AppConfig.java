/*
 * Holds one shared configuration object that reads server and resource locations from the
 * application properties of a given MIDlet, with fixed hosts used when a property is absent. The
 * static initializer creates the instance, clears drops it, and setMidlet must run before either
 * lookup or it throws IllegalStateException.
 */
package app.ui;

import lib.MIDlet;

public final class AppConfig
{
    private static AppConfig instance;
    private MIDlet midlet;

    static
    {
        Static.regClass(19);
        cinitclone();
    }

    private AppConfig()
    {
    }

    public final void setMidlet(MIDlet app)
    {
        midlet = app;
    }
    
    public static AppConfig getInstance() {
    	return instance;
    }

    /**
     * Splits AppServer at its first colon, so "host:8080" gives "host:8080" with proxy and
     * "host/dispatch" without. With no colon the port is 110, and a non-numeric port makes
     * parseInt throw NumberFormatException.
     */
    public final String getServerAddress(boolean proxy)
    {
        if (midlet == null)
            throw new IllegalStateException();
        
        String serverDefn = midlet.getAppProperty("AppServer");
        if (serverDefn != null)
        {
            String portField = null;
            
            int portDiv = serverDefn.indexOf(':');
            int port = 110;
            String server = serverDefn;
            if (portDiv != -1)
            {
                port = Integer.parseInt(serverDefn.substring(portDiv + 1));
            	server = serverDefn.substring(0, portDiv);
            }
            
            portField = ":" + port;
            if (proxy) {
            	return server + portField;
            } else {
            	return server + "/dispatch";
            }
        } else {
        	if (proxy) {
        		return "s-connector.chatline.example:110";
        	} else {
        		return "h-connector.chatline.example/dispatch";
        	}
        }
    }
    
    public final String getResourceUrl()
    {
        if (midlet == null) throw new IllegalStateException();
        String url = midlet.getAppProperty("ResourceURL");
        if (url == null) {
            url = "http://get.chatline.example";
    	}
        
        return url;
    }

    public static void cinitclone()
    {
        instance = new AppConfig();
    }

    public static void clears()
    {
        instance = null;
    }
}
