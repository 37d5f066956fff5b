/*
 * Static entry points called from native code, which passes strings as UTF-8 byte arrays that are
 * converted with Utils before they reach Android code. Calls are delegated to the main activity,
 * application, main layout or geofence manager singletons. The class also owns shared state: a map
 * from numeric IDs to timers, whose timeouts call back into native code with the timer's ID, and
 * one lazily created Wi-Fi multicast lock.
 */
package calritec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import calritec.geofencing.FHGeofenceManager;
import calritec.ui.MainLayout;
import calritec.ui.webview.WebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Collection of Java functions that can be called from native.
 */
@SuppressWarnings("unused")
public class FromNative
{
	/**
	 * IDs start at 1 and a freed ID is reused by the next CreateTimer, so 0 never names a timer;
	 * TimerUserData relies on this and returns 0 for unknown IDs.
	 */
	private static HashMap<Long, BJTimer> m_TimerByID= new HashMap<>();
	/**
	 * Created on the first acquire and kept afterwards; it is not reference counted, so a single
	 * release undoes any number of acquires.
	 */
	private static WifiManager.MulticastLock m_MulticastLock;

	public static View FH_CreateWebView(@NonNull byte[] address, @NonNull byte[] debugUrl, @NonNull byte[] part, @NonNull byte[] jid, @NonNull byte[] password, int webviewPort, boolean clearAllData, boolean disableKeepAlive)
	{
		return createWebView(Utils.byteArrayToString(address), Utils.byteArrayToString(debugUrl), Utils.byteArrayToString(part), Utils.byteArrayToString(jid), Utils.byteArrayToString(password), webviewPort, clearAllData, disableKeepAlive);
	}

	/**
	 * The returned view is fully transparent, and clearAllData runs before load so it does not
	 * touch what this load fetches.
	 */
	private static View createWebView(String address, String debugUrl, String part, String jid, String password, int webviewPort, boolean clearAllData, boolean disableKeepAlive)
	{
		MyLog.d("MainLayout.createWebView()");

		MainActivity mainActivity= MainActivity.getInstance();
		WebView wv= new WebView(mainActivity);

		if (clearAllData)
		{
			wv.clearAllData();
		}

		// Keep invisible until it has really loaded
		wv.setAlpha(0.0f);

		wv.load(address, debugUrl, part, jid, password, webviewPort);

		return wv;
	}

	/**
	 * Precondition: wv must be a WebView, such as one from FH_CreateWebView, or the cast throws
	 * ClassCastException.
	 */
	public static void FH_WebViewExecJS(@NonNull View wv, @NonNull byte[] userJsFunction)
	{
		String str= Utils.byteArrayToString(userJsFunction);
		((WebView) wv).execJS(str);
	}

	public static void FH_WebViewDisableBlur(@NonNull View wv)
	{
		WebView webView= (WebView) wv;
	}

	public static void FH_WebViewOnBackPressed(@NonNull View wv)
	{
		((WebView) wv).onBackPressed();
	}

	/**
	 * The flag is negated before it is passed on, so deleteRootItself true passes false.
	 */
	public static void App_DeleteDirRecursive(@NonNull byte[] folder, boolean deleteRootItself)
	{
		Utils.deleteDirRecursive(Utils.byteArrayToString(folder), !deleteRootItself);
	}

	public static boolean App_SupportsWidget()
	{
		return Utils.supportsWidget();
	}

	public static void App_LocationsModified()
	{
		FHApplication app= FHApplication.getInstance();

		Context appCtx= app.getApplicationContext();

		if (appCtx != null)
		{
			FHGeofenceManager.locationsModified(appCtx);
		}
	}

	/**
	 * Repeated calls reuse the same lock, and when there is no WifiManager the call does nothing.
	 */
	public static void App_AcquireMulticastLock()
	{
		if (m_MulticastLock == null)
		{
			WifiManager wifi= (WifiManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null)
			{
				m_MulticastLock= wifi.createMulticastLock("MyMulticastLock");
				m_MulticastLock.setReferenceCounted(false);
			}
		}

		// Still null if there is no WifiManager
		if (m_MulticastLock != null)
		{
			m_MulticastLock.acquire();
		}
	}

	/**
	 * Does nothing if acquire never created the lock.
	 */
	public static void App_ReleaseMulticastLock()
	{
		if (m_MulticastLock != null)
		{
			m_MulticastLock.release();
		}
	}

	@NonNull
	public static byte[] App_FormatDateLocalized(int year, int month, int day)
	{
		// Native months are 1-based but GregorianCalendar months are 0-based, so month 3 becomes
		// 2, which is March; the result uses the device locale's date format.
		GregorianCalendar gc= new GregorianCalendar(year, month - 1, day);
		Date date= new Date(gc.getTimeInMillis());
		return Utils.stringToByteArray(DateFormat.getDateFormat(MainActivity.getAppContext()).format(date));
	}

	public static void FHKeyChain_StorePassword(@NonNull byte[] identifier, @NonNull byte[] password)
	{
		Utils.writePassword(MainActivity.getInstance(), Utils.byteArrayToString(identifier), Utils.byteArrayToString(password));
	}

	public static void FHKeyChain_RemovePassword(@NonNull byte[] identifier)
	{
		Utils.removePassword(MainActivity.getInstance(), Utils.byteArrayToString(identifier));
	}

	@NonNull
	public static byte[] FHKeyChain_ReadPassword(@NonNull byte[] identifier)
	{
		return Utils.stringToByteArray(Utils.readPassword(MainActivity.getInstance(), Utils.byteArrayToString(identifier), true));
	}

	@NonNull
	public static byte[] App_DeviceName()
	{
		return Utils.stringToByteArray(Build.MODEL);
	}

	@NonNull
	public static byte[] App_DeviceUUID()
	{
		return Utils.stringToByteArray(android.provider.Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static void App_OpenURL(@NonNull byte[] url)
	{
		Intent browserIntent= new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.byteArrayToString(url)));
		MainActivity.getInstance().startActivity(browserIntent);
	}

	public static void App_EnableDebugMode(boolean enable)
	{
		MyLog.m_EnableDebug= enable;
	}

	/**
	 * Nothing is recorded for this timer, unlike CreateTimer, so it cannot be cancelled and fires
	 * once with func and userPtr.
	 */
	public static void App_SingleShotTimer(long interval, final long func, final long userPtr)
	{
		MainActivity.getInstance().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ToNative.singleShotTimerTimeout(func, userPtr);
			}
		}, interval);
	}

	@SuppressWarnings("unused") public static void App_DebugSendMailWithLog()
	{
		// Runs on the UI thread, and a failure to send is only logged.
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Utils.sendEmailWithLog(MainActivity.getInstance());
				}
				catch (Exception e)
				{
					MyLog.e("Sending email with log failed: " + e);
				}
			}
		});
	}

	@SuppressWarnings("unused") public static void App_DebugCrashApp()
	{
		// The exception is thrown later from the posted task, not inside the native caller.
		MainActivity.getInstance().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				throw new RuntimeException();
			}
		}, 0);
	}

	public static void App_DebugChangeCloudDomain()
	{
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Utils.showChangeCloudDomainAlertView();
			}
		});
	}

	public static void App_FetchAndUpdateGeofencingLocations()
	{
		FHApplication app= FHApplication.getInstance();

		Context appCtx= app.getApplicationContext();

		if (appCtx != null)
		{
			FHGeofenceManager.forceFetchAndUpdateGeofencingLocations(appCtx);
		}
	}

	/**
	 * A null view or one that is not a WebView is logged and ignored.
	 */
	public static void UI_AddMenuItemToWebView(@Nullable View wv, @NonNull byte[] id, @Nullable byte[] iconLight, @Nullable byte[] iconDark, @NonNull byte[] iconName, long userData)
	{
		if (wv == null)
		{
			MyLog.e("UI_AddMenuItemToWebView: Invalid null webview");
			return;
		}

		if (!(wv instanceof WebView))
		{
			MyLog.e("UI_AddMenuItemToWebView: Provided view is not a WebView");
			return;
		}

		((WebView) wv).addMainMenuItem(Utils.byteArrayToString(id), Utils.byteArrayToString(iconLight), Utils.byteArrayToString(iconDark), Utils.byteArrayToString(iconName), userData);
	}

	public static void UpdateNetworkState()
	{
		// Handled in NetworkChangeListener
		NetworkChangeListener.sendEvent();
	}

	/**
	 * Picks the smallest unused ID by a linear scan, so with IDs 1, 2 and 4 in use the new timer
	 * gets 3. Callback and userData are stored as a two-element list, with callback at index 0 and
	 * userData at index 1.
	 */
	public static long CreateTimer(float interval, boolean repeat, final long callback, final long userData)
	{
		long fid= 1L;
		while (m_TimerByID.containsKey(fid)) fid++;

		ArrayList<Long> data= new ArrayList<>();

		data.add(callback);
		data.add(userData);

		// The listener passes this ID to native, which can then use it with TimerUserData and
		// DestroyTimer.
		final long finalFid = fid;
		BJTimer timer= new BJTimer(interval, repeat, data, new BJTimer.OnTimeoutListener()
		{
			@Override
			public void timeout(BJTimer timer)
			{
				ArrayList<Long> data= (ArrayList<Long>) timer.userData();

				long callback= data.get(0);

				ToNative.TimerProc(callback, finalFid);
			}
		});
		// A one-shot timer stays in the map after it fires until DestroyTimer is called, so its ID
		// is not reused before then.
		m_TimerByID.put(fid, timer);
		timer.start();

		return fid;
	}

	/**
	 * Stops the timer so no further timeouts reach native, then frees the ID for reuse; an unknown
	 * ID is only logged.
	 */
	public static void DestroyTimer(long fid)
	{
		BJTimer timer= m_TimerByID.get(fid);

		if (timer != null)
		{
			timer.stop();
			m_TimerByID.remove(fid);
		}
		else
		{
			MyLog.e("jni: invalid timer");
		}
	}

	/**
	 * Returns index 1 of the stored list, which is the userData given to CreateTimer, or 0 for an
	 * unknown or destroyed ID.
	 */
	public static long TimerUserData(long fid)
	{
		BJTimer timer= m_TimerByID.get(fid);
		if (timer != null)
		{
			ArrayList<Long> data= (ArrayList<Long>) timer.userData();
			return data.get(1);
		}

		return 0;
	}

	public static void UI_CreateCloudAuthBarcodeScannerView()
	{
		MainLayout.getInstance().setBarcodeScannerType(MainLayout.BarcodeScannerType.CloudAuth);

		MainLayout.getInstance().showBarcodeViewMaybeAskForPermissions();
	}

	/**
	 * Follows the same steps as the cloud auth scanner, but stores the native receiver pointer on
	 * the layout before the scanner is shown. The layout's scanner view is returned to native.
	 */
	@NonNull public static View UI_CreateComBarcodeScannerView(long receiverPointer)
	{
		MainLayout.getInstance().setBarcodeScannerType(MainLayout.BarcodeScannerType.Commissioning);

		MainLayout.getInstance().setCallerObject(receiverPointer);

		MainLayout.getInstance().showBarcodeViewMaybeAskForPermissions();

		return MainLayout.getInstance().getBarcodeScannerView();
	}
}
