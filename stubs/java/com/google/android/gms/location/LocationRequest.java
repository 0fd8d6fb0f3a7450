/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval;

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis)
	{
		interval = millis;
		return this;
	}

	/**
	 * The LocationManager sends no update sooner than the interval anyway.
	 */
	public LocationRequest setFastestInterval(long millis)
	{
		return this;
	}

	/**
	 * High accuracy takes the GPS; every other priority the network's fixes.
	 */
	String getProvider()
	{
		return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
}
