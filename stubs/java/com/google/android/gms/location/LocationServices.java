/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices
{
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final SettingsApi SettingsApi = new SettingsApi();

	public static class FusedLocationProviderApi
	{
		// The LocationManager's listener for each listener of the app, so that a second request
		// replaces the first and removal finds it.
		private final Map<LocationListener, android.location.LocationListener> forwarders =
				new HashMap<LocationListener, android.location.LocationListener>();

		public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
				LocationRequest request, LocationListener listener)
		{
			android.location.LocationListener forwarder = forwarders.get(listener);
			if (forwarder == null) {
				forwarder = listener::onLocationChanged;
				forwarders.put(listener, forwarder);
			}
			client.getLocationManager().requestLocationUpdates(request.getProvider(), request.interval, 0.0f,
					forwarder, Looper.getMainLooper());
			return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
		}

		public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener)
		{
			android.location.LocationListener forwarder = forwarders.remove(listener);
			if (forwarder != null)
				client.getLocationManager().removeUpdates(forwarder);
			return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
		}
	}

	public static class SettingsApi
	{
		/**
		 * Satisfied when the provider of every request is enabled.
		 */
		public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
				LocationSettingsRequest request)
		{
			LocationManager locationManager = client.getLocationManager();
			int code = LocationSettingsStatusCodes.SUCCESS;
			for (LocationRequest locationRequest : request.locationRequests)
				if (!locationManager.isProviderEnabled(locationRequest.getProvider()))
					code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
			return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
		}
	}
}
