/*
 * Stand-in for the Play licensing client. The licence server it asks is not here, so this
 * stand-in always refuses: only the members that Settings calls, and no key, setting or date
 * passes the check.
 */
package com.google.android.vending.licensing;

/**
 * Would hide the cached licence answers of the policy; with no answer ever allowed there is
 * nothing to hide.
 */
public class AESObfuscator
{
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
