package com.altator.opengl2project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm that Settings sets after a licence is allowed. The ad service that the
 * conversion would be reported to is not part of this app: the conversion is logged.
 */
public class FbConversionBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("FbConversion", "Purchase conversion of " + context.getPackageName());
	}
}
