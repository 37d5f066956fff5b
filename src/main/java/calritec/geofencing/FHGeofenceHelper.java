/*
 * Reports whether fine location permission is granted on the application context; the background
 * job and boot handling skip geofencing without it.
 */
package calritec.geofencing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class FHGeofenceHelper
{
	public static boolean hasLocationPermissions(Context context)
	{
		return (ContextCompat.checkSelfPermission(context.getApplicationContext(),
			Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}
}
