// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPSAuthentication): the user name and realm a request is made for.
package com.skyhookwireless.wps;

public class WPSAuthentication {
    private final String username;
    private final String realm;

    public WPSAuthentication(final String username, final String realm) {
        this.username = username;
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public String getRealm() {
        return realm;
    }
}
