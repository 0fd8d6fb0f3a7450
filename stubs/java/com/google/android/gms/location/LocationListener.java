/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
	void onLocationChanged(Location location);
}
