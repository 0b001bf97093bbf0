// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPSStreetAddressLookup): whether a fix comes with a street address (the stand-in never looks one up).
package com.skyhookwireless.wps;

public enum WPSStreetAddressLookup { WPS_NO_STREET_ADDRESS_LOOKUP, WPS_LIMITED_STREET_ADDRESS_LOOKUP, WPS_FULL_STREET_ADDRESS_LOOKUP }
