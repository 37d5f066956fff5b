/*
 * Coordinates geofencing as a process-wide singleton. Static entry points start FHGeofenceService
 * with an action or schedule the periodic FHGeofenceBackgroundFetchJob, while instance methods do
 * the work. Each action first ensures a controller handle exists, then either reports transitions
 * and starts an asynchronous fetch-and-update through CalritecJNI, or asks FHLocationManager to
 * re-register geofences. Each started fetch gets a positive id and a delayed timeout message on
 * MyHandler; the finished notification is posted to the same handler, so the bookkeeping runs on
 * one looper. Whichever of finish or timeout arrives first cancels the timer and notifies weakly
 * held listeners.
 */
package calritec.geofencing;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.evmevan.calritec.Libfreeathome;

import calritec.FHBootReceiver;
import calritec.MainActivity;
import calritec.MyLog;
import calritec.ToNative;
import calritec.Utils;
import calritec.crashlog.CrashLogHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This class handles geofence events and dispatching. It is a singleton.
 */
public class FHGeofenceManager
{
	static class PermissionError extends Exception
	{

	}

	// Time after which a pending fetch-and-update operation is treated as timed out.
	private static final int FETCH_AND_UPDATE_OPERATION_TIMEOUT_MS = 300000;

	// Period of the background fetch job.
	public static final long BACKGROUND_FETCHING_INTERVAL_MS = 1800000;


	/**
	 * The manager holds listeners only through weak references, so a caller must keep its own
	 * strong reference for as long as it wants to be called.
	 */
	interface OperationFinishedListener
	{
		/**
		 * isTimeout is true when the call comes from the timeout message rather than from the
		 * finish notification.
		 */
		void onFetchAndUpdateDirtyLocationsAsyncFinished(boolean isTimeout, boolean hasMorePendingMessages);
		void onLocationsModifiedFinished();
	}


	/**
	 * Set once by createInstance and never cleared in this code.
	 */
	private static FHGeofenceManager mInstance;

	/**
	 * Starts at 1 so every real operation id is positive, leaving -1 free to mean that no
	 * operation was started.
	 */
	private int mNextFetchAndUpdateOperationId = 1;

	// Maps from tag to asynchronous timer operation id and vice versa
	private final HashMap<Integer, Integer> mPendingTimerIds = new HashMap<>();

	private CrashLogHelper mCrashLogHelper = null;

	private LinkedList<WeakReference<FHGeofenceManager.OperationFinishedListener>> mListeners = new LinkedList<>();

	/**
	 * True from a locationsModified call that started asynchronous registration until the finished
	 * runnable resets it.
	 */
	private boolean mIsRegisteringGeofencesToSystem = false;
	private final Runnable mRegisteringGeofencesToSystemFinishedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mIsRegisteringGeofencesToSystem = false;
			callLocationsModifiedFinishedCallbacks();
		}
	};

	private final Application mApplication;
	/**
	 * Handle returned by CalritecJNI.createController; 0 means no controller has been created yet.
	 */
	private long mController = 0;
	private final MyHandler mHandler;
	private FHLocationManager mLocationManager = null;


	/**
	 * Holds the manager weakly so queued messages do not keep it alive; messages arriving after it
	 * has been collected are dropped.
	 */
	private static class MyHandler extends Handler
	{
		static final int MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED = 2;
		static final int MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT = 3;

		private final WeakReference<FHGeofenceManager> mManager;

		MyHandler(FHGeofenceManager manager)
		{
			mManager = new WeakReference<>(manager);
		}

		@Override
		public void handleMessage(Message msg)
		{
			FHGeofenceManager manager = mManager.get();
			if(manager == null) return;

			switch (msg.what)
			{
				case MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED:
					MyLog.d("FHGeofenceManager.MyHandler: MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED, id=" + msg.obj);

					if(msg.obj instanceof Integer)
					{
						Integer tag = (Integer)msg.obj;

						// If the timeout for this id already fired, the lookup fails and only the
						// log line differs; listeners are still notified of the finish.
						if(!manager.abortTimer(tag))
						{
							MyLog.d("FHGeofenceManager.MyHandler: MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED: Failed to abort unknown timer " + tag);
						}

						manager.notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(tag);
					}
					else
					{
						// -1 never matches a stored id, so abortTimer does nothing and listeners
						// are still notified.
						manager.notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(-1);
					}

					break;

				case MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT:
					MyLog.d("FHGeofenceManager.MyHandler: MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT, id=" + msg.obj + ": Received timeout");

					if(msg.obj instanceof Integer)
					{
						Integer tag = (Integer)msg.obj;

						if(!manager.abortTimer(tag))
						{
							MyLog.d("FHGeofenceManager.MyHandler: MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT: Failed to abort unknown timer " + tag);
						}

						manager.notifyFetchAndUpdateDirtyLocationsAsyncTimedOut(tag);
					}
					else
					{
						manager.notifyFetchAndUpdateDirtyLocationsAsyncTimedOut(-1);
					}
			}
		}
	}

	private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			// Logging is wrapped so that a failure while logging still lets the process be killed.
			try
			{
				// Print to report it to logcat.
				MyLog.e("FHGeofenceManager: Uncaught exception occurred in geofencing service: " + e);
			}
			catch (Throwable ignored)
			{
			}

			// Any uncaught exception on any thread ends the whole process; System.exit(10) runs
			// only if killProcess returns.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}


	/**
	 * Force an explicit fetch and update by starting the geofencing service.
	 *
	 * @param context The caller context.
	 */
	public static void forceFetchAndUpdateGeofencingLocations(Context context)
	{
		MyLog.d("FHGeofenceManager.forceFetchAndUpdateGeofencingLocations()");

		Context appContext = context.getApplicationContext();

		Intent serviceIntent = new Intent(appContext, FHGeofenceService.class);
		serviceIntent.setAction(FHGeofenceService.GEOFENCE_FORCE_FETCH_AND_UPDATE);

		try
		{
			// From API 26 a background app has to use startForegroundService; when the platform
			// refuses the start it throws IllegalStateException, which is logged and not retried.
			if(Build.VERSION.SDK_INT >= 26)
			{
				appContext.startForegroundService(serviceIntent);
			}
			else
			{
				appContext.startService(serviceIntent);
			}
		}
		catch(IllegalStateException ex)
		{
			MyLog.e("Failed starting geofencing service, exception: " + ex);
		}
	}

	/**
	 * Same start path as forceFetchAndUpdateGeofencingLocations, but with the
	 * GEOFENCE_LOCATIONS_MODIFIED action.
	 */
	public static void locationsModified(Context context)
	{
		MyLog.d("FHGeofenceManager.locationsModified()");

		Context appContext = context.getApplicationContext();

		Intent serviceIntent = new Intent(appContext, FHGeofenceService.class);
		serviceIntent.setAction(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED);

		try
		{
			if(Build.VERSION.SDK_INT >= 26)
			{
				appContext.startForegroundService(serviceIntent);
			}
			else
			{
				appContext.startService(serviceIntent);
			}
		}
		catch(IllegalStateException ex)
		{
			MyLog.e("Failed starting geofencing service, exception: " + ex);
		}
	}

	public static void handleBootCompleted(Context context)
	{
		// Without fine location permission neither the periodic job nor the geofence reload is
		// started.
		if(FHGeofenceHelper.hasLocationPermissions(context))
		{
			MyLog.d("FHGeofenceManager.handleBootCompleted(): have location permissions, setting up geofencing alarm");

			setupGeofencingBackgroundFetchingAlarmForService(context);

			MyLog.d("FHGeofenceManager.handleBootCompleted(): geofencing alarm has been set up");

			// Send the locations modified action to the geofencing service so that the geofences get loaded again.
			Intent serviceIntent = new Intent(context, FHGeofenceService.class);
			serviceIntent.setAction(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED);

			try
			{
				if(Build.VERSION.SDK_INT >= 26)
				{
					context.startForegroundService(serviceIntent);
				}
				else
				{
					context.startService(serviceIntent);
				}
			}
			catch(IllegalStateException ex)
			{
				MyLog.e("Failed starting geofencing service, exception: " + ex);
			}

			MyLog.d("FHGeofenceManager.handleBootCompleted(): geofencing locations modified action has been sent to geofencing service");
		}
		else
		{
			MyLog.i("Have no location permissions, not installing background fetching alarm for geofencing and not loading geofences. User has to enable permissions for app first.");
		}
	}

	public static void setupGeofencingBackgroundFetchingAlarmForService(Context context)
	{
		MyLog.d("MainActivity.setupGeofencingBackgroundFetchingAlarmForService()");

		boolean isGeofencingEnabled;

		// ToNative.CfgGetBool is used only when the caller is MainActivity or MainActivity reports
		// the library loaded; otherwise Utils.readBooleanFlagFromConfig is used with true as its
		// default argument.
		if(context instanceof MainActivity ||
			(MainActivity.getInstance() != null && MainActivity.getInstance().isLibfreeAtHomeLoaded()))
		{
			isGeofencingEnabled = ToNative.CfgGetBool(ToNative.FHConfigIndex.FH_CI_GEOFENCINGENABLED);
		}
		else
		{
			isGeofencingEnabled = Utils.readBooleanFlagFromConfig(context, "GeoFencingEnabled", true);
		}

		if(!isGeofencingEnabled)
		{
			MyLog.w("MainActivity.setupGeofencingBackgroundFetchingAlarmForService: geofencing disabled in config. Disabling alarm instead of setting it up.");
			stopGeofencingBackgroundFetchingAlarmForService(context);
			return;
		}

		JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if(jobScheduler != null)
		{
			// Job id 50001 is shared with stopGeofencingBackgroundFetchingAlarmForService;
			// scheduling with an existing id replaces that job, so repeated calls do not stack
			// jobs.
			JobInfo.Builder builder = new JobInfo.Builder(50001,
				new ComponentName(context.getApplicationContext(), FHGeofenceBackgroundFetchJob.class));

			// Runs every 30 minutes (1800000 ms), only when some network is available.
			JobInfo jobInfo = builder.setPeriodic(BACKGROUND_FETCHING_INTERVAL_MS).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
			jobScheduler.schedule(jobInfo);
		}

		PackageManager packageManager = context.getPackageManager();
		ComponentName bootComponent = new ComponentName(context, FHBootReceiver.class);

		// FHBootReceiver is enabled only when not already enabled, with DONT_KILL_APP so the
		// running process survives the change.
		if(packageManager.getComponentEnabledSetting(bootComponent) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
		{
			packageManager.setComponentEnabledSetting(
				bootComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		}
	}

	public static void stopGeofencingBackgroundFetchingAlarmForService(Context context)
	{
		MyLog.d("FHGeofenceManager.stopGeofencingBackgroundFetchingAlarmForService()");

		JobScheduler jobScheduler = (JobScheduler)context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if(jobScheduler != null)
		{
			// Cancels by the same id 50001; cancelling when no such job is scheduled does nothing.
			jobScheduler.cancel(50001);
		}
	}

	/**
	 * The handler is created first on the calling thread's looper, crash log reporting is set up
	 * if enabled, then the library and FHLocationManager are initialised, and last the default
	 * uncaught exception handler is replaced for every thread in the process.
	 */
	private FHGeofenceManager(Application application)
	{
		mHandler = new MyHandler(this);
		mApplication = application;

		if(CrashLogHelper.checkEnableCrashLog(mApplication.getApplicationContext()))
		{
			mCrashLogHelper = new CrashLogHelper(new CrashLogHelper.JniInterface()
			{

				@Override
				public String LangStringByName(String langId)
				{
					return CalritecJNI.langStringByName(langId);
				}

				@Override
				public void enableNativeCrashReports(byte[] crashLogUrlBytes)
				{
					CalritecJNI.enableNativeCrashReports(crashLogUrlBytes);
				}
			});

			mCrashLogHelper.enableCrashLogReporting(mApplication, null);
			mCrashLogHelper.reportLibfreeathomeIsLoaded(mApplication.getApplicationContext(), null);
		}

		Libfreeathome.init(mApplication.getApplicationContext(), MyLog.LOG_TAG);

		MyLog.i("FHGeofenceManager pid: " + android.os.Process.myPid());

		mLocationManager = new FHLocationManager(mApplication.getApplicationContext());

		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
	}

	/**
	 * Only the first call builds an instance; later calls keep the existing one whatever
	 * Application they pass.
	 */
	static void createInstance(Application application)
	{
		if(mInstance == null)
		{
			mInstance = new FHGeofenceManager(application);
		}
	}

	/**
	 * May return null, which checkFinishedJobs treats as no operation pending.
	 */
	static FHGeofenceManager getInstanceNoCreate()
	{
		return mInstance;
	}

	static FHGeofenceManager getOrCreateInstance(Application application)
	{
		createInstance(application);

		if(mInstance == null)
		{
			throw new RuntimeException("Internal error: null FHGeofenceManager instance after createInstance");
		}

		return mInstance;
	}

	/**
	 * Duplicates are not checked, so adding the same listener twice makes it be called twice.
	 */
	void addListener(FHGeofenceManager.OperationFinishedListener listener)
	{
		mListeners.add(new WeakReference<>(listener));
	}

	/**
	 * Removes every entry for this listener and also prunes references whose listener was
	 * collected; collecting first avoids modifying mListeners while iterating it.
	 */
	void removeListener(FHGeofenceManager.OperationFinishedListener listener)
	{
		LinkedList<WeakReference<FHGeofenceManager.OperationFinishedListener>> toRemove = new LinkedList<>();

		for(WeakReference<FHGeofenceManager.OperationFinishedListener> listenerRef : mListeners)
		{
			FHGeofenceManager.OperationFinishedListener curListener = listenerRef.get();
			if(curListener == null || curListener == listener) toRemove.add(listenerRef);
		}

		for(WeakReference<FHGeofenceManager.OperationFinishedListener> listenerRef : toRemove)
		{
			mListeners.remove(listenerRef);
		}
	}

	/**
	 * Returns the started fetch's operation id, or -1 for an event error, a DWELL or unknown
	 * transition, or a failed start.
	 */
	private int handleGeofencingEvent(GeofencingEvent geofencingEvent)
	{
		if(geofencingEvent.hasError())
		{
			MyLog.e("FHGeofenceManager: GeofencingEvent has error, code: " + geofencingEvent.getErrorCode());
			return -1;
		}

		int geofenceTransition = geofencingEvent.getGeofenceTransition();
		MyLog.i("FHGeofenceManager: Have geofenceTransition of type=" + geofenceTransition);

		boolean transitionIsEnter = false;

		switch(geofenceTransition)
		{
			case Geofence.GEOFENCE_TRANSITION_ENTER:
				MyLog.d("FHGeofenceManager: ENTER transition event");
				transitionIsEnter = true;
				break;

			case Geofence.GEOFENCE_TRANSITION_EXIT:
				MyLog.d("FHGeofenceManager: EXIT transition event");
				transitionIsEnter = false;
				break;

			case Geofence.GEOFENCE_TRANSITION_DWELL:
				// We don't request this one.
				MyLog.e("FHGeofenceManager: DWELL transition event - invalid, we do not use it currently!");
				return -1;

			default:
				MyLog.e("FHGeofenceManager: Have unknown geofence transition type " + geofenceTransition);
				return -1;
		}

		// ensureController checks for 0 itself, so this outer check only adds the log line.
		if(mController == 0)
		{
			MyLog.i("FHGeofenceManager.handleGeofencingEvent(): Creating new free@home controller context");
			ensureController();
		}

		// Each triggering geofence's request id is passed as the uuid, ENTER as true and EXIT as
		// false, before one non-forced fetch covers all of them.
		for(Geofence geofence : geofencingEvent.getTriggeringGeofences())
		{
			String uuid = geofence.getRequestId();

			MyLog.d("FHGeofenceManager.handleGeofencingEvent(): Calling setLocationState for uuid=" + uuid + ", isEnter=" +
				transitionIsEnter);

			CalritecJNI.setLocationState(mController, Utils.stringToByteArray(uuid), transitionIsEnter);
		}

		return startFetchAndUpdateDirtyLocationsAsync(false);
	}

	int onGeofenceUpdateAction(GeofencingEvent geofencingEvent)
	{
		return handleGeofencingEvent(geofencingEvent);
	}

	/**
	 * Both fetch actions ensure a controller first; only the forced variant passes true to the
	 * async fetch.
	 */
	int onBackgroundFetchAction()
	{
		ensureController();
		return startFetchAndUpdateDirtyLocationsAsync(false);
	}

	int onForceFetchAndUpdateAction()
	{
		ensureController();
		return startFetchAndUpdateDirtyLocationsAsync(true);
	}

	/**
	 * Returns true when geofence registration continues asynchronously; the finished runnable then
	 * calls onLocationsModifiedFinished on the listeners.
	 */
	boolean onLocationsModifiedAction() throws PermissionError
	{
		ensureController();
		return locationsModified();
	}

	private int startFetchAndUpdateDirtyLocationsAsync(boolean forceFetchAndUpdate)
	{
		MyLog.d("FHGeofenceManager.startFetchAndUpdateDirtyLocationsAsync(), force=" + forceFetchAndUpdate);

		if(mController == 0)
		{
			MyLog.e("FHGeofenceManager.startFetchAndUpdateDirtyLocationsAsync(): Controller not yet created, caller should have done so!");
			ensureController();
		}

		// Ids count up from 1: the first call gets 1, the next 2. Above 127 autoboxing yields
		// distinct Integer objects, so this one boxed instance, stored as both key and value, is
		// what lets abortTimer and isOperationPending find the queued timeout later.
		Integer operationId = mNextFetchAndUpdateOperationId;
		mNextFetchAndUpdateOperationId++;
		mPendingTimerIds.put(operationId, operationId);

		MyLog.d("FHGeofenceManager.startFetchAndUpdateDirtyLocationsAsync(): Starting fetchAndUpdateDirtyLocationsAsync, id=" +
			operationId + ", force=" + forceFetchAndUpdate);

		// The timeout is queued only after a successful start; its absence is how
		// isOperationPending reports an operation as done.
		if(CalritecJNI.fetchAndUpdateDirtyLocationsAsync(mController, operationId, forceFetchAndUpdate))
		{
			MyLog.d("FHGeofenceManager.startFetchAndUpdateDirtyLocationsAsync: Calling startAbortFetchAndUpdateTimer(), timerId=" + operationId);

			startAbortFetchAndUpdateTimer(operationId);
			return operationId;
		}

		return -1;
	}

	/**
	 * Creates the controller once with the default locale's language code and the app's files
	 * directory path; the handle is never released or reset here.
	 */
	private void ensureController()
	{
		if(mController == 0)
		{
			MyLog.d("FHGeofenceManager.ensureController(): Creating controller");
			mController = CalritecJNI.createController(Utils.stringToByteArray(Locale.getDefault().getLanguage()),
				Utils.stringToByteArray(mApplication.getApplicationContext().getFilesDir().getAbsolutePath()));
		}
	}

	/**
	 * Hands the finished notification over to the main event loop.
	 */
	static void notifyFetchAndUpdateDirtyLocationsAsyncFinished(int operationId)
	{
		// Before the singleton exists the notification is dropped. Handler.sendMessage may be
		// called from any thread, so the bookkeeping then runs on the looper the manager was
		// created on.
		FHGeofenceManager instance = mInstance;
		if(instance == null) return;

		MyLog.i("FHGeofenceManager: Received notifyFetchAndUpdateDirtyLocationsAsyncFinished call, requesting to handle on main event loop. id=" +
			operationId);
		Handler handler = instance.mHandler;
		handler.sendMessage(handler.obtainMessage(
			MyHandler.MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED, 0, 0, operationId));
	}

	/**
	 * Is called from the main event loop.
	 */
	private void notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(int operationId)
	{
		// handleMessage has already aborted this id, so this second abortTimer normally returns
		// false without effect.
		abortTimer(operationId);
		callOnFetchAndUpdateDirtyLocationsAsyncFinishedCallbacks(false);
	}

	private void notifyFetchAndUpdateDirtyLocationsAsyncTimedOut(int operationId)
	{
		abortTimer(operationId);
		callOnFetchAndUpdateDirtyLocationsAsyncFinishedCallbacks(true);
	}

	/**
	 * Runs the runnable on the handler's looper after delayMs milliseconds.
	 */
	void postDelayed( Runnable runnable, long delayMs )
	{
		mHandler.postDelayed(runnable, delayMs);
	}

	boolean isControllerValid()
	{
		return (mController != 0);
	}

	/**
	 * Queues the timeout 300000 ms (5 minutes) ahead; its object is the operation's stored
	 * Integer, which abortTimer later uses to remove it.
	 */
	private void startAbortFetchAndUpdateTimer(Integer operationId)
	{
		MyLog.d("startAbortFetchAndUpdateTimer: timerId=" + operationId);

		mHandler.sendMessageDelayed(mHandler.obtainMessage(
			MyHandler.MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT, 0, 0, operationId), FETCH_AND_UPDATE_OPERATION_TIMEOUT_MS);
	}

	private void callOnFetchAndUpdateDirtyLocationsAsyncFinishedCallbacks(boolean isTimeout)
	{
		MyLog.d("FHGeofenceManager: callOnFetchAndUpdateDirtyLocationsAsyncFinishedCallbacks(), isTimeout=" + isTimeout);

		// Computed after this operation's timer was aborted, so it is true only while another
		// fetch still has a queued timeout: with ids 3 and 4 running, finishing 3 reports true,
		// then finishing 4 reports false.
		boolean hasMorePendingOperations = mHandler.hasMessages(MyHandler.MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT);
		// Null when no live listener remains; callbacks iterate this copy, so a listener may call
		// removeListener during the loop.
		LinkedList<FHGeofenceManager.OperationFinishedListener> listenersToCall = createListenersToCallListAndRemoveNullReferences();

		if(listenersToCall != null)
		{
			for( FHGeofenceManager.OperationFinishedListener listener : listenersToCall )
			{
				listener.onFetchAndUpdateDirtyLocationsAsyncFinished(isTimeout, hasMorePendingOperations);
			}
		}
	}

	private void callLocationsModifiedFinishedCallbacks()
	{
		MyLog.d("FHGeofenceManager: callLocationsModifiedFinishedCallbacks()");
		LinkedList<FHGeofenceManager.OperationFinishedListener> listenersToCall = createListenersToCallListAndRemoveNullReferences();

		if(listenersToCall != null)
		{
			for(FHGeofenceManager.OperationFinishedListener listener : listenersToCall)
			{
				listener.onLocationsModifiedFinished();
			}
		}
	}

	/**
	 * Returns live listeners in registration order, or null when there are none, and removes
	 * cleared weak references in a second pass so mListeners is not modified while iterated.
	 */
	private LinkedList<FHGeofenceManager.OperationFinishedListener> createListenersToCallListAndRemoveNullReferences()
	{
		LinkedList<FHGeofenceManager.OperationFinishedListener> listenersToCall = null;
		LinkedList<WeakReference<FHGeofenceManager.OperationFinishedListener>> toRemove = null;

		for(WeakReference<FHGeofenceManager.OperationFinishedListener> listenerRef : mListeners)
		{
			FHGeofenceManager.OperationFinishedListener listener = listenerRef.get();

			if(listener == null)
			{
				if(toRemove == null) toRemove = new LinkedList<>();
				toRemove.add(listenerRef);
			}
			else
			{
				if(listenersToCall == null) listenersToCall = new LinkedList<>();
				listenersToCall.add(listener);
			}
		}

		if(toRemove != null)
		{
			for(WeakReference<FHGeofenceManager.OperationFinishedListener> listenerRef : toRemove)
			{
				mListeners.remove(listenerRef);
			}
		}

		return listenersToCall;
	}

	/**
	 * Returns true only for an id still in mPendingTimerIds, removing both its queued timeout and
	 * the entry; -1 and already aborted ids return false.
	 */
	private boolean abortTimer(int id)
	{
		Integer tag = mPendingTimerIds.get(id);

		if(tag != null)
		{
			mHandler.removeMessages(MyHandler.MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT, tag);
			mPendingTimerIds.remove(id);
			return true;
		}

		return false;
	}

	boolean locationsModified() throws PermissionError
	{
		MyLog.d("FHGeofenceManager.locationsModified()");

		if(mLocationManager != null)
		{
			// Remember whether geofences are being registered asynchronously;
			// the finished runnable resets the flag and calls the callbacks.
			mIsRegisteringGeofencesToSystem = mLocationManager.locationsModified(mRegisteringGeofencesToSystemFinishedRunnable);

			// Without a location manager the flag keeps its previous value and false is returned.
			return mIsRegisteringGeofencesToSystem;
		}
		else
		{
			MyLog.d("FHGeofenceManager.locationsModified(): NULL location manager");
		}

		return false;
	}

	/**
	 * False both for unknown ids and for ids whose timeout message was already delivered or
	 * removed.
	 */
	boolean isOperationPending(int operationId)
	{
		// hasMessages matches the message object by identity, so the stored instance is passed.
		Integer tag = mPendingTimerIds.get(operationId);
		return tag != null && mHandler.hasMessages(MyHandler.MSG_CHECK_ABORT_FETCH_AND_UPDATE_OPERATION_FOR_TIMEOUT, tag);
	}

	boolean isRegisteringGeofencesToSystem()
	{
		return mIsRegisteringGeofencesToSystem;
	}
}
