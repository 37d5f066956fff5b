/*
 * Runs the periodic background fetch as a JobScheduler job that stays active until the
 * asynchronous operation it started has finished. onStartJob asks the FHGeofenceManager singleton
 * to start a fetch, records the returned operation id against the job's parameters, and registers
 * one listener with the manager. When the manager reports a finished or timed-out fetch, the
 * listener calls checkFinishedJobs, which calls jobFinished for each recorded id the manager no
 * longer reports as pending. onStopJob only drops the record for the stopped job.
 */
package calritec.geofencing;

import android.app.job.JobParameters;
import android.app.job.JobService;

import calritec.MyLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class FHGeofenceBackgroundFetchJob extends JobService
{
	static
	{
		// Loaded once when the class is initialised, before any job callback runs.
		System.loadLibrary("fhgeofencingservice");
	}

	// Maps from asynchronous operationId to JobParameters
	private HashMap<Integer, JobParameters> mOperationId2JobParameters = new HashMap<>();

	/**
	 * Kept here as a strong reference because the manager holds listeners only through weak
	 * references; without this field the listener could be collected and no job would be finished.
	 */
	private FinishedListener mFinishedListener;

	@Override
	public void onCreate()
	{
		super.onCreate();

		MyLog.LOG_TAG = "f@h_geo";

		MyLog.d("FHGeofenceBackgroundFetchJob.onCreate()");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MyLog.d("FHGeofenceBackgroundFetchJob.onDestroy()");
	}

	@Override
	public boolean onStartJob(JobParameters jobParameters)
	{
		MyLog.d("FHGeofenceBackgroundFetchJob.onStartJob(), app 'com.example.homeautomation', versionCode 179, git hash 9d0f146");

		if(!FHGeofenceHelper.hasLocationPermissions(this))
		{
			MyLog.d("FHGeofenceBackgroundFetchJob.onStartJob: Have no location permissions, cannot use geofencing. Stopping job.");
			return false;
		}

		FHGeofenceManager geofenceInstance = FHGeofenceManager.getOrCreateInstance(getApplication());
		// Returns the new operation id, or -1 when no fetch was started; returning false then
		// tells the scheduler the job has no work left.
		int operationId = geofenceInstance.onBackgroundFetchAction();

		if(operationId < 0)
		{
			MyLog.d("FHGeofenceBackgroundFetchJob.onStartJob: No async operation was started, job finished immediately.");
			return false;
		}

		MyLog.d("FHGeofenceBackgroundFetchJob.onStartJob: Started async operationId " + operationId);

		// Registered at most once per service instance; later jobs reuse the same listener.
		if(mFinishedListener == null)
		{
			mFinishedListener = new FinishedListener(this);
			geofenceInstance.addListener(mFinishedListener);
		}

		mOperationId2JobParameters.put(operationId, jobParameters);
		// true keeps the job running until checkFinishedJobs calls jobFinished for this id.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters)
	{
		MyLog.d("FHGeofenceBackgroundFetchJob.onStopJob()");

		for(Map.Entry<Integer, JobParameters> entry : mOperationId2JobParameters.entrySet())
		{
			if(entry.getValue() == jobParameters)
			{
				Integer operationId = entry.getKey();

				MyLog.d("FHGeofenceBackgroundFetchJob.onStopJob(): Removing operationId " + operationId);

				mOperationId2JobParameters.remove(operationId);
				// Breaking right after the removal keeps the loop from iterating a modified map.
				break;
			}
		}

		// false asks the scheduler not to reschedule this stopped run.
		return false;
	}

	private void checkFinishedJobs()
	{
		FHGeofenceManager geofenceInstance = FHGeofenceManager.getInstanceNoCreate();
		LinkedList<Integer> finishedOperationIds = null;

		// An id counts as finished when the manager is gone or holds no pending timeout for it;
		// ids are collected first because the map cannot be modified while it is being iterated.
		for(Integer operationId : mOperationId2JobParameters.keySet())
		{
			if(geofenceInstance != null && geofenceInstance.isOperationPending(operationId))
			{
				continue;
			}

			if(null == finishedOperationIds) finishedOperationIds = new LinkedList<>();
			MyLog.d("Have finished operationId " + operationId);

			finishedOperationIds.add(operationId);
		}

		if(finishedOperationIds != null)
		{
			for(Integer operationId : finishedOperationIds)
			{
				jobFinished(mOperationId2JobParameters.get(operationId), false);
				mOperationId2JobParameters.remove(operationId);
			}
		}
	}

	private static class FinishedListener implements FHGeofenceManager.OperationFinishedListener
	{
		final FHGeofenceBackgroundFetchJob mService;

		FinishedListener(FHGeofenceBackgroundFetchJob service)
		{
			mService = service;
		}

		@Override
		public void onFetchAndUpdateDirtyLocationsAsyncFinished(boolean isTimeout, boolean hasMorePendingMessages)
		{
			MyLog.d("FHGeofenceBackgroundFetchJob.notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(), isTimeout=" + isTimeout +
				", hasMorePendingMessages=" + hasMorePendingMessages);

			mService.checkFinishedJobs();
		}

		@Override
		public void onLocationsModifiedFinished()
		{
		}
	}
}
