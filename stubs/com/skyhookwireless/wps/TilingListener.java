// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.TilingListener): progress of downloading the access-point tiles (the stand-in has none to download).
package com.skyhookwireless.wps;

public interface TilingListener {
    WPSContinuation tilingCallback(int tileNumber, int tileTotal);
}
