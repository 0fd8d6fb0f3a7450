/*
 * Stand-in for the Play licensing client. The licence server it asks is not here, so this
 * stand-in always refuses: only the members that Settings calls, and no key, setting or date
 * passes the check.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
