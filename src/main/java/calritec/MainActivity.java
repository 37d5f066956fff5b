/*
 * Hosts the app's Android activity and drives start-up of the native layer. onCreate loads the
 * native library, then sets up JNI and config access, the language table, the UI context and the
 * app core, in that order, and stops at the first failure while a quitting dialog is shown. The
 * native foreground switch waits for the layout's first pre-draw, and later onResume calls repeat
 * it; onPause reports the switch to background. Launch and new intents are parsed into a pending
 * app parameter and an optional sysap UUID, which resumeApp consumes once. The back key, activity
 * results, permission results and push token updates are routed to native or UI code, and the
 * activity exposes itself through static instance and context fields.
 */
package calritec;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.eltator.pyramidui.PyramidUIContext;
import com.eltator.pyramidui.PyramidUIJNI;

import de.evmevan.calritec.Libfreeathome;
import de.evmevan.calritec.LibfreeathomeJNI;

import calritec.cloudmessaging.CloudMessagingHelperCommon;
import calritec.crashlog.CrashLogHelper;
import calritec.geofencing.FHGeofenceManager;
import calritec.ui.MainLayout;
import calritec.widget.FHAppWidgetService;
import calritec.widget.CalritecAppWidget;

import java.util.Locale;

public class MainActivity extends Activity {
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult. Both codes must
	 * differ from each other and from any codes the UI context claims, because that context sees
	 * every result first.
	 */
	public final static  int REQUEST_CODE_REQUEST_PERMISSION_FOR_SHOW_BARCODE_VIEW = 20003;
	public final static  int REQUEST_CODE_REQUEST_PERMISSION_FOR_GEOFENCING = 20004;
	/**
	 * Only the key's presence is checked, never its value; once present, the location prompt is
	 * never shown again.
	 */
	private static final String PREFERENCES_DID_ASK_FOR_LOCATION_PERMISSION = "didAskForLocationPermission";
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after
	 * destruction.
	 */
	public static MainActivity s_Instance = null;
	public  final static  String INTENT_ACTION_OPEN_SYSAP = "open-sysap";
	/**
	 * Set only after System.loadLibrary succeeds; onPause and onResume check it, so no native call
	 * happens when the load failed.
	 */
	private boolean mLibfreeAtHomeLoaded = false;
	/**
	 * True once FH_Init has run; the push token path reads it to decide whether it must set up JNI
	 * and cfg access itself.
	 */
	private boolean mAppCommonInitialized = false;
	/**
	 * Created with the activity, so it is bound to that thread's looper and runs posted work
	 * there.
	 */
	private final Handler mHandler = new Handler();
	private PyramidUIContext mPyramidUiContext = null;
	private CrashLogHelper  mCrashLogHelper = null;
	/**
	 * Becomes true after the first resumeApp, so the pre-draw listener does not switch to
	 * foreground a second time.
	 */
	private boolean mAppInitialized = false;
	/**
	 * Until the first frame is drawn, onResume skips resumeApp and leaves it to the pre-draw
	 * listener.
	 */
	private boolean mFirstFrameDrawn = false;
	InAppBilling mInAppBilling = null;
	/**
	 * An empty string means nothing is pending; resumeApp clears both fields after handling a
	 * parameter.
	 */
	private String mPendingAppParam = "";
	private String mPendingAppParamSysapUUID = "";

	/**
	 * @return false if failed
	 */
	private boolean initLibfreeAtHome() {
	// if errors occur, we catch them and show an alert window. when the user presses ok, we just terminate the app.
		LibfreeathomeJNI.init(this, MyLog.LOG_TAG);

		// LibfreeathomeJNI.init runs before the load and Libfreeathome.init only after it.
		// Catching Error rather than Exception is what intercepts a link failure from loadLibrary.
		try {
			System.loadLibrary("calritec");
			mLibfreeAtHomeLoaded = true;
		} catch (Error e) {
			MyLog.e("init: failed to load libfreeathome: " + e.getMessage());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = ToNative.TextNotTranslated("Failed to load libfreeathome - quitting\n\n" + "Version ") + "3.0.6.179";
			builder.setMessage(text);
			builder.setTitle(getString(R.string.app_name));
			builder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The process exits because no native call in this activity can work without
					// the library.
					System.exit(1);
				}});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						System.exit(1);
					}
					// Returning true consumes every key, so only the back key and the OK button
					// act on this dialog.
					return true;
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
			// onCreate returns on false, so no further native initialization runs.
			return false;
		}

		Libfreeathome.init(this, MyLog.LOG_TAG);

		return true;
	}

	/**
	 * @return false if failed
	 */
	private boolean initPyramidUI() {
		// nativeInit must precede createContext; a null context is the only failure signal checked
		// here.
		PyramidUIJNI.nativeInit();
		mPyramidUiContext = PyramidUIContext.createContext(this);

		if (mPyramidUiContext == null) {
			MyLog.e("Failed to create pyramidui context");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = ToNative.TextNotTranslated("Failed create UI context - quitting" + "\n\n" + "Version ") + "3.0.6.179";
			builder.setMessage(text);
			builder.setTitle(R.string.app_name);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Here the activity finishes instead of exiting directly; onDestroy then ends
					// the process with status 0.
					finish();
				}});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
					}
					return true;
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();

			return false;
		} else {
			MyLog.i("created pyramydui context: " + mPyramidUiContext.getCObject());
			return true;
		}
	}

	private void initAppCommon() {
		// The library directory and the cfg directory are the same app files path.
		String libdir = getLibDir();
		int initFlags = makeFhInitFlags();
		byte[] sysID = Utils.stringToByteArray("3.0.6-179");
		// FH_Init receives the UI context's native object, so initPyramidUI must have succeeded
		// before this call.
		ToNative.FH_Init(mPyramidUiContext.getCObject(), Utils.stringArrayToByteArray(makeLanguagesArray()), Utils.stringToByteArray(libdir), sysID, initFlags);

		mAppCommonInitialized = true;
	}

	/**
	 * Initializes JNI (needed for all access to native functions, e.g. logging) and cfg file access.
	 */
	private void initJNIAndCfg() {
		MyLog.d("Initializing JNI");
		// Called from onCreate right after the library loads, and from the push token path when
		// the app core is not yet initialized.
		ToNative.FH_InitJNI();
		MyLog.d("Initializing config file");
		String appFilesDir = MainActivity.getAppContext().getFilesDir().getAbsolutePath();
		ToNative.CfgInit(Utils.stringToByteArray(appFilesDir));
	}

	private String getLibDir() {
		return MainActivity.getAppContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * Single-bit flags OR-ed together by makeFhInitFlags and passed to both FH_InitLangTable and
	 * FH_Init.
	 */
	private final static int FH_INIT_FLAG_ANDROID 		= 0x01;
	private final static int FH_INIT_FLAG_ABB 			= 0x02;
	private final static int FH_INIT_FLAG_PRODUCTIVE 	= 0x04;
	private final static int FH_INIT_FLAG_TABLET 		= 0x08;

	private final static int FH_INIT_FLAG_WITHOUTSPEECH 		= 0x10;

	/**
	 * Android, productive and without-speech are always set. Example: a tablet variant build gives
	 * 0x01|0x02|0x04|0x08|0x10 = 0x1F, and a non-variant phone gives 0x01|0x04|0x10 = 0x15.
	 */
	private static int makeFhInitFlags() {
		int ret = Utils.isABBVariant() ? FH_INIT_FLAG_ANDROID | FH_INIT_FLAG_ABB : FH_INIT_FLAG_ANDROID;
		ret |= FH_INIT_FLAG_PRODUCTIVE;
		if (Utils.isTablet()) ret |= FH_INIT_FLAG_TABLET;
		ret |= FH_INIT_FLAG_WITHOUTSPEECH;
		return ret;
	}

	/**
	 * One element holding the default locale's lowercase language code, for example "de" on a
	 * German locale.
	 */
	private String[] makeLanguagesArray() {
		String[] ret = new String[1];
		ret[0] = Locale.getDefault().getLanguage();

		return ret;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The log tag and debug flag are set first so all later logging uses them. The static
        // context and instance are set before initJNIAndCfg and getLibDir read getAppContext.
        MyLog.LOG_TAG = "f@h_app";
		MyLog.setDebugFromFlags(getApplicationContext());
        MainActivity.s_ApplicationContext = getApplicationContext();
		MainActivity.s_Instance = MainActivity.this;

		Utils.logSystemInfo(new LogInterface() {
			@Override
			public void i(String msg) {
				MyLog.i(msg);
			}
		});

		// The callbacks wrap ToNative calls; reportLibfreeathomeIsLoaded is called only after the
		// library, JNI, cfg and language table are set up.
		if (CrashLogHelper.checkEnableCrashLog(this)) {
			MyLog.i("CrashLog is enabled.");
			mCrashLogHelper = new CrashLogHelper(new CrashLogHelper.JniInterface() {
				@Override
				public String LangStringByName(String langVar) {
					return ToNative.LangStringByName(langVar);
				}
				@Override
				public void enableNativeCrashReports(byte[] filePath) {
					ToNative.enableNativeCrashReports(filePath);
				}
			});
			mCrashLogHelper.enableCrashLogReporting(getApplication(), this);
		} else {
			MyLog.d("CrashLog is disabled.");
			mCrashLogHelper = null;
		}

		// Must come before makeFhInitFlags and the orientation choice, which both read the tablet
		// flag.
		Utils.setIsTablet(Utils.calculateIsTablet(this));


		// Any exception here is only logged, so a widget problem cannot stop start-up.
		try {
			AppWidgetManager wm = AppWidgetManager.getInstance(this);
			ComponentName compName = new ComponentName(this.getApplication(), CalritecAppWidget.class);
			if (wm != null && wm.getAppWidgetIds(compName).length > 0) {
				// only start the widget service if one of our widgets is present
				FHAppWidgetService.startAppWidgetService(this.getApplicationContext(), false);
			}
		} catch (Exception e) {
			MyLog.e("Error trying to start the appwidget service on app startup: " + e);
		}

		// On failure the dialog shown by the init method handles termination, so onCreate just
		// returns.
		if (!initLibfreeAtHome()) return;
		initJNIAndCfg();

		MyLog.d("Initializing native langtable");
		int initFlags = makeFhInitFlags();
		// Loads the strings that later ToNative.LangStringByName calls depend on, such as the
		// crash log callbacks and the geofencing and app-parameter dialogs.
		ToNative.FH_InitLangTable(Utils.stringArrayToByteArray(makeLanguagesArray()), initFlags);

		if (mCrashLogHelper != null) {
			mCrashLogHelper.reportLibfreeathomeIsLoaded(this, this);
		}

		if (!initPyramidUI()) return;
		initAppCommon();
		mInAppBilling = new InAppBilling(this);

		CloudMessagingHelperCommon.initNotificationChannel(MainActivity.this);
		CloudMessagingHelperCommon.checkForDirtyInstanceID(MainActivity.this);

		// Tablets are held in landscape and phones in portrait; the user may flip within that
		// axis.
		if (Utils.isTablet()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

		final MainLayout layout = new MainLayout(this);
		setContentView(layout);

		// The listener removes itself, so it fires once. The first foreground switch happens here
		// because onResume skips it until a frame exists; returning true lets that frame draw.
		final ViewTreeObserver.OnPreDrawListener listener =
		new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				layout.getViewTreeObserver().removeOnPreDrawListener(this);

				if (!mAppInitialized) resumeApp();
				mFirstFrameDrawn = true;

				return true;
			}
		};
		layout.getViewTreeObserver().addOnPreDrawListener(listener);

		// Reads a cfg value, so it must follow initJNIAndCfg.
		checkGeofencingOnStartup();
		NetworkChangeListener.init();
		checkRooted();

		// The launch intent is parsed last; the first pre-draw after onCreate returns consumes the
		// result through resumeApp.
		parseIntentForPendingAppParam(getIntent());
	}

	private void checkRooted() {
		// Returns at once when Utils.checkRooted reports false; otherwise the user chooses between
		// exiting and continuing.
		if (!Utils.checkRooted()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Utils.isABBVariant() ? R.string.JailbreakDialogText_abb : R.string.JailbreakDialogText_bj);
		builder.setTitle(R.string.JailbreakDialogCaption);
		// The positive button, labelled as cancel, ends the process; the negative, labelled as
		// proceed, only dismisses the dialog. Back also exits.
		builder.setPositiveButton(R.string.JailbreakDialogCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				System.exit(1);
			}});
		builder.setNegativeButton(R.string.JailbreakDialogProceed, null);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					System.exit(1);
				}
				return true;
			}
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Checks if we have the geofencing permission appropriately set up.
	 * If the permission is not yet available and we have not yet asked for it, we'll do it now.
	 */
	private void checkGeofencingOnStartup() {
		// With geofencing off in config, any existing alarm is cancelled and no prompt is shown.
		if (!ToNative.CfgGetBool(ToNative.FHConfigIndex.FH_CI_GEOFENCINGENABLED)) {
			MyLog.d("NOT setting up (and cancelling) background fetching alarm for geofencing service: Geofencing disabled in config.");
			FHGeofenceManager.stopGeofencingBackgroundFetchingAlarmForService(getApplicationContext());
			return;
		}

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
			// have permission, start alarm for background fetching in geofencing service.
			MyLog.d("Location permission have been granted for this app. Setting up background fetching alarm for geofencing service");
			FHGeofenceManager.setupGeofencingBackgroundFetchingAlarmForService(getApplicationContext());
			return;
		}

		// Private app preferences persist across launches, so the prompt appears at most once per
		// install data.
		SharedPreferences sharedPreferences = getSharedPreferences("calritec.sp", MODE_PRIVATE);
		if (sharedPreferences.contains(PREFERENCES_DID_ASK_FOR_LOCATION_PERMISSION)) {
			MyLog.i("Have no location permission and did already ask for permission before. Not asking again - geofencing will be disabled until user grants permission in system settings.");
			return;
		}
		MyLog.d("Will ask for location permission for geofencing.");

		// The flag is stored before the dialog is shown, so dismissing the dialog without pressing
		// OK still counts as having asked.
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putBoolean(PREFERENCES_DID_ASK_FOR_LOCATION_PERMISSION, true);
		edit.apply();

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(ToNative.LangStringByName("RequestPermissionExplanationDialogTitle"))
				.setMessage(ToNative.LangStringByName("RequestPermissionExplanationDialogLocationText"))
				.setPositiveButton(ToNative.LangStringByName("OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The answer arrives in onRequestPermissionsResult with the geofencing
						// request code.
						ActivityCompat.requestPermissions(MainActivity.this,
								new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
								REQUEST_CODE_REQUEST_PERMISSION_FOR_GEOFENCING);
					}});
		builder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The process exits after every destroy, so static state never carries into a later launch
		// in the same process.
		MainActivity.s_Instance = null;
		System.exit(0);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-lays out MainLayout to the new display size; for example, 1080x1920 becomes 1920x1080
		// after a rotation.
		int ww = 0, wh = 0;
		{
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			ww = size.x;
			wh = size.y;
		}
		MainLayout.getInstance().layout(0, 0, ww, wh);
	}

	@Override
	public void onPause() {
		MyLog.i("MainActivity.onPause");
		// Native code is told before super.onPause, if its library loaded.
		if (mLibfreeAtHomeLoaded) ToNative.AppDidEnterBackground();
		super.onPause();
	}

	/**
	 * Must run after AppWillEnterForeground, which resumeApp calls first. Values other than
	 * "autherror" and "selectsysap" are ignored.
	 */
	private void handleAppParam(String param) {
		if (param.equals("autherror")) {
			String title = ToNative.LangStringByName("CloudLogoutAlertTitle");
			String text = ToNative.LangStringByName("WidgetAuthErrorResetInfo");
			String ok = ToNative.LangStringByName("Reset");
			String abort = ToNative.LangStringByName("Abort");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(text);
			builder.setTitle(title);
			builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ToNative.resetWidget();
				}});
			builder.setNegativeButton(abort, null);
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		} else if (param.equals("selectsysap")) {
			// Widget reset, menu close and settings view run in this order on the native side.
			ToNative.resetWidget(); 	// select a different widget for the widget
			ToNative.closeMainMenu(false);
			ToNative.showWidgetSettingsView();
		}
	}

	private void resumeApp() {
		// Stays null unless the pending parameter asks to connect and a non-empty UUID was parsed;
		// native then receives no UUID to auto-connect to.
		String sysapUuid = null;
		if (mPendingAppParam.equals("connect-to-sysap") && !mPendingAppParamSysapUUID.isEmpty()) {
			MyLog.i("Auto-connecting to sysap UUID " + mPendingAppParamSysapUUID);
			sysapUuid = mPendingAppParamSysapUUID;
		}
		if (mPendingAppParam.equals("selectsysap")) {
			ToNative.setWidgetSettingsIsShowing(); // needed during the foreground switch, since the actual widget settings view is created even later (through handleAppParam())
		}
		ToNative.AppWillEnterForeground(Utils.stringToByteArray(sysapUuid));
		mAppInitialized = true;

		// Clearing after handling makes each intent act once, even though resumeApp runs on every
		// resume. "connect-to-sysap" has no branch in handleAppParam but is cleared here too.
		if (!mPendingAppParam.equals("")) {
			MyLog.d("handleAppParam: " + mPendingAppParam);
			handleAppParam(mPendingAppParam);
			mPendingAppParam = "";
			mPendingAppParamSysapUUID = "";
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d("MainActivity.onResume");

		// Nothing runs when the library failed to load. Before the first frame, the pre-draw
		// listener does the resume instead.
		if (!mLibfreeAtHomeLoaded) return;
		if (mFirstFrameDrawn) {
			resumeApp();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only records the parameter; the resume that follows a new intent lets resumeApp consume
		// it.
		parseIntentForPendingAppParam(intent);
	}

	private void parseIntentForPendingAppParam(Intent intent)
	{
		// Resetting first means an intent carrying nothing recognized clears any earlier pending
		// value.
		mPendingAppParam = "";
		mPendingAppParamSysapUUID = "";

		if (intent == null) return;

		if (INTENT_ACTION_OPEN_SYSAP.equals(intent.getAction())) {
			mPendingAppParam = "connect-to-sysap";
			// With the open-sysap action but no "sysap-uuid" data, the parameter is set with an
			// empty UUID, which resumeApp treats as no auto-connect.
			if (intent.getData() != null && "sysap-uuid".equals(intent.getData().getScheme())) {
				mPendingAppParamSysapUUID = (intent.getData().getPath() != null) ? intent.getData().getPath() : "";
				if (!mPendingAppParamSysapUUID.isEmpty() && mPendingAppParamSysapUUID.startsWith("/")) {
					mPendingAppParamSysapUUID = mPendingAppParamSysapUUID.substring(1);
				}
				MyLog.i("Have intent to open sysap " + mPendingAppParamSysapUUID);
			}
		} else if (intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			// An explicit appParam extra wins; otherwise only a push payload with type "message"
			// and a sysap-uuid extra becomes a connect request.
			if (extras.containsKey("appParam")) {
				mPendingAppParam = extras.getString("appParam", "");
			} else {
				// check for push notification intent
				String sysapUuidForPush = extras.getString("sysap-uuid");
				if ("message".equals(extras.getString("type")) && sysapUuidForPush != null) {
					mPendingAppParam = "connect-to-sysap";
					mPendingAppParamSysapUUID = sysapUuidForPush;
					MyLog.i("Have intent for push notification to connect to sysap " + mPendingAppParamSysapUUID);
				}
			}
		}
	}

	/**
	 * Null until onCreate runs; getAppContext and the native setup paths read it.
	 */
	static Context s_ApplicationContext = null;

	public static Context getAppContext() {
		return MainActivity.s_ApplicationContext;
	}

	public static MainActivity getInstance() {
		return s_Instance;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Routes the back key through onBackPressed so the same handler chain applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// MainLayout gets the first chance, then native code; only if both decline does the
		// default back action finish the activity, which ends the process in onDestroy.
		if (MainLayout.getInstance().onBackPressed()) return;
        if ( ToNative.onBackPressed())  return;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// Null when onCreate returned before creating billing, in which case every result goes to
		// the default handler.
		if (mInAppBilling != null && mInAppBilling.handleActivityResult(requestCode, resultCode, returnedIntent)) return;
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	/**
	 * Returns true in every case; reportDialog only controls whether a user-resolvable failure
	 * shows Google Play services' error dialog.
	 */
	public boolean checkPlayServices(boolean reportDialog) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// The listed codes are expected failures; any other code is additionally logged as
			// unexpected.
			switch (resultCode) {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_UPDATING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
			case ConnectionResult.SERVICE_INVALID:
				break;
			default:
				MyLog.e("Unexpected result code for google play availability check: " + resultCode);
			}

			MyLog.e("Google play services availability check failed, resultCode: " + resultCode);
			if (apiAvailability.isUserResolvableError(resultCode)) {
				if (reportDialog) {
					MyLog.i("Google play services availability may be user-resolvable. Displaying error dialog.");
					apiAvailability.getErrorDialog(this, resultCode, 0).show();
				} else {
					MyLog.i("Google play services availability may be user-resolvable, but no error dialog requested.");
				}
			}

            // return true even if error occurred
            return true;
		}

		return true;
	}

	/**
	 * Runs r on the handler's looper after the delay.
	 */
	void postDelayed(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public PyramidUIContext getPyramidUiContext() { return mPyramidUiContext; }

	@Override
	public void onRequestPermissionsResult(
					int requestCode, String permissions[], int[] grantResults) {
		// Counts as granted only when at least one result exists and all are granted; an empty
		// array counts as denied.
		boolean grantOk = (grantResults.length > 0) ? grantResults[0] == PackageManager.PERMISSION_GRANTED : false;

		for (int i = 0; i < grantResults.length; ++i) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				grantOk = false;
				break;
			}
		}

		if (!grantOk) {
			MyLog.w("User denied request for permissions for requestCode " + requestCode);
		} else {
			MyLog.i("User granted permissions for requestCode=" + requestCode);
		}

		// The UI context sees every result first; if it claims the code, no handling below runs.
		if (mPyramidUiContext.onRequestPermissionsResult(requestCode, permissions, grantResults)) return;

		if (requestCode == REQUEST_CODE_REQUEST_PERMISSION_FOR_SHOW_BARCODE_VIEW) {
			if (!grantOk) {
				MyLog.w("User denied permissions for showBarcodeView()");
				MainLayout.getInstance().showBarcodeViewPermissionDenied();
			}
			else {
				MyLog.i("User granted permissions for showBarcodeView()");
				MainLayout.getInstance().showBarcodeViewMaybeAskForPermissions();
			}
		} else if (requestCode == REQUEST_CODE_REQUEST_PERMISSION_FOR_GEOFENCING) {
			if (!grantOk) {
				MyLog.w("User denied permissions for geofencing. Disabling alarm for geofencing service.");
				FHGeofenceManager.stopGeofencingBackgroundFetchingAlarmForService(this);
			}
			else {
				MyLog.i("User granted permissions for geofencing. Enabling alarm for geofencing service.");
				FHGeofenceManager.setupGeofencingBackgroundFetchingAlarmForService(getApplicationContext());
			}
		} else {
			MyLog.w("Received permission result for unhandled requestCode=" + requestCode + ", permissionOk=" + grantOk);
		}
	}

	public void notifyUpdatedPushToken(final String token)
	{
		// Posting with zero delay runs the update on the handler's looper, whichever thread calls
		// this.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				notifyUpdatedPushTokenMainThread(token);
			}
		}, 0);
	}

	private void notifyUpdatedPushTokenMainThread(String token)
	{
		MyLog.d("Have updated firebase instanceid/token for push notifications");

		// Also covers the case where the token arrives after an early start-up failure left
		// FH_Init unrun.
		if (!mAppCommonInitialized) {
			// appcommon not yet initialized: init JNI and cfg access before calling SetPushID
			MyLog.d("Have updated firebase instanceid/token, but appcommon not yet initialized. Initializing JNI and Cfg temporarily");
			initJNIAndCfg();
		}

		ToNative.SetPushID(token);
		// The dirty flag is cleared only after native code has received the token.
		CloudMessagingHelperCommon.resetPushTokenIsDirtyFlag(this);
	}

	public boolean isLibfreeAtHomeLoaded()
	{
		return mLibfreeAtHomeLoaded;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
}
