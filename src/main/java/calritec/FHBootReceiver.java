/*
 * Handles system broadcasts and passes the context to the geofence manager only on boot
 * completion. A null context is logged as an error, while a null intent or action is ignored
 * without logging.
 */
package calritec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import calritec.geofencing.FHGeofenceManager;

/**
 * Receiver that receives certain system broadcasts.
 * Used e.g. for Geofencing.
 */
public class FHBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context == null)
		{
			MyLog.e("FHBootReceiver.onReceive: null context");
			return;
		}

		if (intent == null || intent.getAction() == null)
		{
			// No error
			return;
		}

		MyLog.d("FHBootReceiver.onReceive, intent.getAction()=" + intent.getAction());

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			FHGeofenceManager.handleBootCompleted(context);
		}
	}
}
