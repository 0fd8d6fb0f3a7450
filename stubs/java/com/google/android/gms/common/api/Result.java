/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.common.api;

public interface Result
{
	Status getStatus();
}
