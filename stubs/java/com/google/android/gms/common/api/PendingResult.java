/*
 * Stand-in for Google Play services' location client, a host program on the device that is not
 * here. Only the members that GLWallpaperService calls; the work is handed on to Android's
 * LocationManager.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is already known. Its callback still arrives later, on the main thread.
 */
public class PendingResult<R extends Result>
{
	private final R result;

	public PendingResult(R result)
	{
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
	}
}
