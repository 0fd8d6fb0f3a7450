/*
 * Stand-in for the Play licensing client. The licence server it asks is not here, so this
 * stand-in always refuses: only the members that Settings calls, and no key, setting or date
 * passes the check.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
	// The reason the server gives when the user holds no licence.
	private static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
	}

	/**
	 * Answers on the main thread, later, as an answer from the server would arrive.
	 */
	public void checkAccess(final LicenseCheckerCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
	}
}
