/*
 * Stand-in for the Play licensing client. The licence server it asks is not here, so this
 * stand-in always refuses: only the members that Settings calls, and no key, setting or date
 * passes the check.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Would keep the server's last answer; the stand-in server never allows, so it keeps nothing.
 */
public class ServerManagedPolicy
{
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
