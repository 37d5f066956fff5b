/*
 * Immutable value for one geofence: centre latitude, longitude and radius, plus identifier and
 * display name converted from bytes by Utils.byteArrayToString, with a null array becoming an
 * empty string.
 */
package calritec.geofencing;

import calritec.Utils;

public class FHGeoLocation
{
	public final double mLatitude;
	public final double mLongitude;
	public final double mRadius;
	public final String mUid;
	public final String mDisplayName;

	public FHGeoLocation(double latitude, double longitude, double radius, byte [] uuid, byte [] displayName)
	{
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;

		if(uuid == null)
		{
			mUid = "";
		}
		else
		{
			mUid = Utils.byteArrayToString(uuid);
		}

		if(displayName == null)
		{
			mDisplayName = "";
		}
		else
		{
			mDisplayName = Utils.byteArrayToString(displayName);
		}
	}
}
