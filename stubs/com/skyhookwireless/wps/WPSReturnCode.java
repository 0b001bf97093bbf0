// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPSReturnCode): why a request failed.
package com.skyhookwireless.wps;

public enum WPSReturnCode { WPS_OK, WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, WPS_ERROR_UNAUTHORIZED, WPS_ERROR_NO_WIFI_IN_RANGE }
