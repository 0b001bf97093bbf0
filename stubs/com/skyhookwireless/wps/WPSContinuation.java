// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPSContinuation): what a callback asks for next.
package com.skyhookwireless.wps;

public enum WPSContinuation { WPS_CONTINUE, WPS_STOP }
