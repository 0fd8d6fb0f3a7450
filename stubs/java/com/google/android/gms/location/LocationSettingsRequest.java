/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest
{
	final List<LocationRequest> locationRequests;

	private LocationSettingsRequest(List<LocationRequest> locationRequests)
	{
		this.locationRequests = locationRequests;
	}

	public static class Builder
	{
		private final List<LocationRequest> locationRequests = new ArrayList<LocationRequest>();

		public Builder addLocationRequest(LocationRequest request)
		{
			locationRequests.add(request);
			return this;
		}

		public LocationSettingsRequest build()
		{
			return new LocationSettingsRequest(locationRequests);
		}
	}
}
