/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.location.places;

public class Places
{
	// Only named when the client is built; nothing of it is used.
	public static final Object GEO_DATA_API = new Object();
}
