/*
 * Returns a new, unconfigured WifiNetworkSpecifier.Builder for each call, for building a Wi-Fi
 * network request.
 */
package com.zentevel.app;

import android.net.wifi.WifiNetworkSpecifier;

public final class WifiSpecifierFactory {
    public static WifiNetworkSpecifier.Builder newBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
