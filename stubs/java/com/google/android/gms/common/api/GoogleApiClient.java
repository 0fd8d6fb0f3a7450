/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private boolean connecting;
	private boolean connected;

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public Builder addApi(Object api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context, connectionCallbacks);
		}
	}

	private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks)
	{
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
	}

	/**
	 * Reports onConnected later on the main thread, as the real client does, unless disconnect
	 * comes first.
	 */
	public void connect()
	{
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!connecting)
				return;
			connected = true;
			for (ConnectionCallbacks callbacks : connectionCallbacks)
				callbacks.onConnected(null);
		});
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void disconnect()
	{
		connecting = false;
		connected = false;
	}

	public LocationManager getLocationManager()
	{
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
