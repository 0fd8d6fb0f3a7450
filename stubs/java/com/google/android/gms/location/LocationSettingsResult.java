/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class LocationSettingsResult implements Result
{
	private final Status status;

	public LocationSettingsResult(Status status)
	{
		this.status = status;
	}

	@Override
	public Status getStatus()
	{
		return status;
	}
}
