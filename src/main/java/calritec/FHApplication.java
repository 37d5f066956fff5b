/*
 * Keeps the running Application in a static field that onCreate sets, and starts cloud messaging
 * setup there. getInstance throws if it is called before that assignment.
 */
package calritec;

import android.app.Application;

import androidx.annotation.NonNull;

import calritec.cloudmessaging.CloudMessagingService;

public class FHApplication extends Application
{
	private static FHApplication mInstance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance= this;

		MyLog.i("FHApplication.onCreate()");

		CloudMessagingService.initializeStartup(this);
	}

	@NonNull
	public static FHApplication getInstance()
	{
		if (mInstance == null)
		{
			throw new RuntimeException("Internal error: null FHApplication");
		}

		return mInstance;
	}
}
