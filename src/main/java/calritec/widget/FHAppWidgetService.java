package calritec.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.evmevan.calritec.Libfreeathome;

import calritec.MyLog;
import calritec.Utils;
import calritec.crashlog.CrashLogHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Widget service that owns one native controller handle. Static entry points reach the running
 * instance through mInstance. State changes from native worker threads are posted to the main
 * thread through MyHandler.
 */
public class FHAppWidgetService extends Service implements NetworkChangeReceiver.Listener {
  static {
    System.loadLibrary("freeathomewidget");
  }
  /**
   * Native controller handle; 0 means no controller exists. It is created in
   * startCalritecConnection() and reset to 0 after destroyController() in onDestroy().
   */
  private long mController = 0;
  private AppWidgetManager mAppWidgetManager;
  private ComponentName mAppWidgetsComponentName;
  static final String WIDGET_LOG_TAG = "f@h_widget";
  private AppWidgetUpdater mAppWidgetUpdater;
  private int mConnectionState = 0;
  private final PersistentNotificationHelper mPersistentNotificationHelper = new PersistentNotificationHelper(this);
  private NetworkChangeReceiver.ConnectivityInfo mLastConnectivityInfo = null;
  private String mConnectionStateDetail = null;
  private String mClickedBubbleChannelSerial = null;
  private CrashLogHelper mCrashLogHelper = null;
  private boolean mServiceIsStopped = false;

  public static final String INTENT_ACTION_CONNECT = "connect";

  public static final String INTENT_ACTION_DISCONNECT = "disconnect";

  /**
   * Set while the user has manually disconnected the widgets. Service start requests check this
   * flag and are ignored while it is set.
   */
  private static final String PREFERENCES_IS_MANUAL_DISCONNECT = "isManualDisconnect";

  /**
   * All shared preferences of this appwidget
   */
  private static final String WIDGET_SHARED_PREFERENCES_NAME = "widgetprefs";

  private NetworkChangeReceiver mNetworkChangeReceiver = null;

  /**
   * Set in onStartCommand(), not in onCreate(), and cleared at the end of onDestroy(). Static
   * callers copy it into a local first, so a concurrent clear cannot turn it null between the
   * check and the use.
   */
  private static FHAppWidgetService mInstance = null;

  private final BroadcastReceiver mScreenOnOffReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          MyLog.d("ScreenOnOffReceiver.onReceive: " + action);
          if (action == null) {
            return;
          }
          if (mServiceIsStopped) {
            MyLog.d(
                "ScreenOnOffReceiver.onReceive: Ignoring call, service is stopping.");
            return;
          }
          if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // The tick timer is cancelled, and the disconnect is only scheduled,
            // DISCONNECT_DELAY_MS (5000 ms) later. A screen that is off only briefly therefore
            // keeps the connection.
            mScreenIsOff = true; // connection errors are ignored while the screen is off
            cancelTimer();
            mHandler.sendEmptyMessageDelayed(MyHandler.MSG_DELAYED_DISCONNECT, MyHandler.DISCONNECT_DELAY_MS);
          } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            mScreenIsOff = false;
            // Drops a pending delayed disconnect so that a quick off/on cycle never disconnects.
            // startTimer() can queue a second tick; the tick handler removes duplicates.
            mHandler.removeMessages(MyHandler.MSG_DELAYED_DISCONNECT);
            CalritecJNI.connect(mController);
            startTimer();
          }
        }
      };

  // Listen for locale changes so we can display all strings in the current locale.
  private final BroadcastReceiver mLanguageChangeReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          MyLog.d("LanguageChangeReceiver.onReceive: " + action);
          if (action == null) {
            return;
          }
          if (mServiceIsStopped) {
            MyLog.d(
                "LanguageChangeReceiver.onReceive: Ignoring call, service is stopping.");
            return;
          }

          if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Restart the service so that all appwidgets are redrawn with the new locale.
            MyLog.i("Received intent " + action + ", restarting service.");
            // The restart goes through startAppWidgetService() with the manual disconnect flag
            // honoured, so a manually disconnected widget stays stopped after a locale change.
            stopService(new Intent(FHAppWidgetService.this, FHAppWidgetService.class));
            startAppWidgetService(
                FHAppWidgetService.this, /* ignoreManualDisconnectState= */ false);
          }
        }
      };

  private boolean mScreenIsOff = false;

  /**
   * This must stay static so that one can call it without an instance of this class.
   */
  static public void pushStateToUIFromWorkerThread(ControlState[] controls) {
    MyLog.d("FHAppWidgetService.pushStateToUI(), states: " + controls.length);
    // Copied once so a concurrent onDestroy() clearing mInstance cannot cause a null dereference
    // after the check.
    final FHAppWidgetService service = mInstance;
    if (service == null) {
      return;
    }
    // A Service's thread is not the UI thread! So we have to use a Handler to get onto UI thread.
    service.mHandler.post(
            new Runnable() {
              @Override
              public void run() {
                service.pushStateToUI(controls);
              }
            });
  }

  public void startTimer() {
    // Does not remove a tick that is already pending. The MSG_TIMER_TICK handler removes all
    // queued ticks before it reschedules, so only one tick chain remains.
    mHandler.sendEmptyMessageDelayed(MyHandler.MSG_TIMER_TICK, MyHandler.TIMER_TICK_INTERVAL_MS);
  }

  public void cancelTimer() {
    mHandler.removeMessages(MyHandler.MSG_TIMER_TICK);
  }

  /** Requests a delayed serialization of the controller state. */
  public static void requestSerializeTimer(final int delayMs) {
    MyLog.d("FHAppWidgetService.requestSerializeTimer()");
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      return;
    }
    // Earlier requests are not removed. The first message that fires removes the others, so
    // overlapping requests give one serialization at the earliest requested time.
    instance.mHandler.sendEmptyMessageDelayed(MyHandler.MSG_START_SERIALIZE_TIMER, delayMs);
  }

  /** Cancels a pending delayed serialization. */
  public static void cancelSerializeTimer() {
    MyLog.d("FHAppWidgetService.cancelSerializeTimer()");
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      return;
    }
    instance.mHandler.removeMessages(MyHandler.MSG_START_SERIALIZE_TIMER);
  }

  /**
   * Must be called on the main thread; worker threads use pushStateToUIFromWorkerThread().
   */
  private void pushStateToUI(ControlState[] states) {
    if (mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.pushStateToUI: Ignoring call, service is stopping.");
      return;
    }
    mAppWidgetUpdater.updateBubbleStates(states);
    updateWidgets();
  }

  public void updateWidgets() {
    if (mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.updateWidgets: Ignoring call, service is stopping.");
      return;
    }
    // The ids are queried on every call because widgets can be added or removed while the service
    // runs.
    final int[] ids = mAppWidgetManager.getAppWidgetIds(mAppWidgetsComponentName);
    if (ids.length == 0) {
      return;
    }
    for (int id : ids) {
      updateWidget(id);
    }
  }

  private void updateWidget(int id) {
    mAppWidgetUpdater.updateAppWidget(mAppWidgetManager, id);
  }

  /**
   * Updates a single appwidget if the service is running.
   */
  public static void updateWidgetFromExternal(final int id) {
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      return;
    }
    instance.updateWidget(id);
  }

  private void startCalritecConnection() {

    // Each call creates a new controller, so connectivity info must be sent again before
    // connecting. The language code and the files directory path are passed as byte arrays.
    mController = CalritecJNI.createController(
      Utils.stringToByteArray(Locale.getDefault().getLanguage()),
      Utils.stringToByteArray(getFilesDir().getAbsolutePath()));
    // Saved state is restored before connecting, so the widgets can show the last known state
    // while the connection is built.
    CalritecJNI.deserializeState(mController);

    // Always send connectivity info as we always have new controller instance.
    if (mNetworkChangeReceiver != null) {
      onConnectivityUpdated(mNetworkChangeReceiver.calculateConnectivityInfo(this));
    }
    CalritecJNI.connect(mController);
  }

  public static void notifyBubbleClicked(final String channelSerial) {
    // Entry point into the library when a bubble is clicked on the UI.
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      MyLog.e("notifyBubbleClicked: null service");
      return;
    }
    if (instance.mController == 0) {
      MyLog.e("notifyBubbleClicked: have no controller");
      return;
    }
    if (instance.mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.notifyBubbleClicked: Ignoring call, service is stopping.");
      return;
    }

    MyLog.d("notifyBubbleClicked for channelSerial " + channelSerial);

    // The reset message is scheduled only when setSendingData() reports true. The handler first
    // runs after 2500 ms and then checks again every RESET_SENDING_FLAG_CHECK_INTERVAL_MS until
    // the reset is finished.
    if (instance.mAppWidgetUpdater.setSendingData(channelSerial, true)) {
      instance.mHandler.sendMessageDelayed(
              instance.mHandler.obtainMessage(MyHandler.MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL, channelSerial),
              2500L);
    }
    // The widgets are redrawn before the click is sent, so the sending state is visible even if
    // the native call fails.
    instance.updateWidgets();

    if (!CalritecJNI.widgetBubbleClicked(
        instance.mController, Utils.stringToByteArray(channelSerial))) {
      // Either we are not connected, or we have switched controllers, so attempt to connect.
      MyLog.i(
          "widgetBubbleClicked() reported failure for channelSerial " + channelSerial + " attempting reconnect");

      // This will cause main thread to re-attempt this bubble click as soon as we are connected.
      instance.mClickedBubbleChannelSerial = channelSerial;

      CalritecJNI.connect(instance.mController);
    }
  }

  public static void notifyWantReconnect() {
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      MyLog.e("notifyWantReconnect: null service");
      return;
    }
    if (instance.mController == 0) {
      MyLog.e("notifyWantReconnect: have no controller");
      return;
    }
    if (instance.mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.notifyWantReconnect: Ignoring call, service is stopping.");
      return;
    }

    MyLog.d("notifyWantReconnect");
    CalritecJNI.connect(instance.mController);
  }

  public static void setConnectionState(int state, String detailState, String appIntentParam) {
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      return;
    }
    MyLog.d("FHAppWidgetService.setConnectionState(): state: " + state + ", detail:" + detailState);
    // arg1 carries the state and obj carries {detailState, appIntentParam}. The handler reads both
    // entries by index.
    final String[] details = new String[] {detailState, appIntentParam};
    instance.mHandler.sendMessage(
        instance.mHandler.obtainMessage(MyHandler.MSG_SET_CONNECTIONS_STATE, state, 0, details));
  }

  public static void setSysAPName(String name) {
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      return;
    }

    MyLog.d("FHAppWidgetService.setSysAPName(): " + name);
    if (name == null) {
        // null is turned into an empty string, so the message never carries a null name.
        name = "";
    }
    instance.mHandler.sendMessage(instance.mHandler.obtainMessage(MyHandler.MSG_SET_SYSAP_NAME, name));
  }

  public void setConnectionStateOnMainThread(int state, String detailStateFromNative, String appIntentParam) {
    // If state is unchanged and detail state was provided previously, do not overwrite it.
    String detailState = detailStateFromNative;
    // Applies only when the state repeats with an empty detail. For example, after state 6 with
    // detail "X", a later state 6 with detail "" keeps "X". This merge runs even when the service
    // is stopping, but nothing is stored in that case.
    if (state == mConnectionState && (detailState == null || detailState.isEmpty()) && mConnectionStateDetail != null) {
      MyLog.d("FHAppWidgetService.setConnectionStateOnMainThread(): state unchanged, re-using detailState" + mConnectionStateDetail);
      detailState = mConnectionStateDetail;
    }

    if (mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.setConnectionStateOnMainThread: Ignoring call, service is stopping.");
      return;
    }

    MyLog.d("FHAppWidgetService.setConnectionStateOnMainThread(): state: " + state + ", detail: " + detailState + ", appParam:" + appIntentParam);

    mConnectionState = state;
    mConnectionStateDetail = detailState;
    boolean needUpdate = false;
    boolean showIsConnecting = false;
    NetworkChangeReceiver.ConnectivityInfo changedConnectivityInfo = null;
    PersistentNotificationHelper.State notificationState = PersistentNotificationHelper.State.NOT_CONNECTED;
    // 0 and 1 keep the NOT_CONNECTED notification and change no widget content.
    switch (mConnectionState) {
      case CalritecJNI.FH_CONNECTION_STATE_INITIAL:
      case CalritecJNI.FH_CONNECTION_STATE_CONNECT_TIMER:
        break;
      case CalritecJNI.FH_CONNECTION_STATE_CONNECTING_LOCAL:
      case CalritecJNI.FH_CONNECTION_STATE_CONNECTING_CLOUD:
      case CalritecJNI.FH_CONNECTION_STATE_CONNECTED:
        // connecting
        notificationState = PersistentNotificationHelper.State.CONNECTING;
        // The widgets are redrawn here only when a bubble click is waiting for the reconnect.
        // Changes to the connecting indicator trigger a redraw separately below.
        needUpdate = mClickedBubbleChannelSerial != null;
        showIsConnecting = true;
        break;
      case CalritecJNI.FH_CONNECTION_STATE_READY:
        // connected
        notificationState = PersistentNotificationHelper.State.CONNECTED;
        break;
      case CalritecJNI.FH_CONNECTION_STATE_ERROR:
          // connection error
          notificationState = PersistentNotificationHelper.State.ERROR;
          // The notification still switches to ERROR. Only the widget error text and the reset of
          // the sending flags are skipped.
          if (mScreenIsOff) {
            MyLog.d("Screen is off, ignoring error state (expecting error due to disconnect). Will reconnect on SCREEN_ON anyway.");
          } else {
            if (detailState == null || detailState.isEmpty()) {
                detailState = CalritecJNI.langStringByName("WidgetFailedToConnectError");
            }
            // Sending flags are cleared on all bubbles and the waiting click is dropped, because
            // none of them can complete after this error.
            mAppWidgetUpdater.setSendingDataAllSerials(false);
            showConnectionError(detailState, appIntentParam);
            needUpdate = true;
            mClickedBubbleChannelSerial = null;
            // Compared only when the last known info had no Wi-Fi or Ethernet. The changed info is
            // applied after the widgets are redrawn, because applying it may start a new connect
            // attempt.
            if (mLastConnectivityInfo != null && !mLastConnectivityInfo.mHaveWifiOrEthernet) {
              // Pass on connectivity changes that were not reported yet, which may trigger a reconnect.
              NetworkChangeReceiver.ConnectivityInfo currentInfo = mNetworkChangeReceiver.calculateConnectivityInfo(this);
              if (currentInfo.mHaveWifiOrEthernet != mLastConnectivityInfo.mHaveWifiOrEthernet || currentInfo.mHaveMobile != mLastConnectivityInfo.mHaveMobile) {
                MyLog.i("Have unexpected connectivity change, last mHaveWifiOrEthernet=" + mLastConnectivityInfo.mHaveWifiOrEthernet + ", now=" + currentInfo.mHaveWifiOrEthernet + ", last haveMobile=" + mLastConnectivityInfo.mHaveMobile + ", now=" + currentInfo.mHaveMobile);
                changedConnectivityInfo = currentInfo;
              }
            }
          }
          break;
      case CalritecJNI.FH_CONNECTION_STATE_NO_PROFILE:
        // no SysAP selected
        mClickedBubbleChannelSerial = null;
        showNoSysAPSelectedError(CalritecJNI.langStringByName("WidgetNoSysAP"));
        needUpdate = true;
        break;
      default:
          MyLog.w("Unhandled connection state " + mConnectionState);
          notificationState = PersistentNotificationHelper.State.ERROR;
          break;
    }
    // needUpdate is set only when setShowIsConnecting() returns true.
    if (mAppWidgetUpdater.setShowIsConnecting(showIsConnecting)) {
      needUpdate = true;
    }
    if (needUpdate) {
      updateWidgets();
    }
    if (changedConnectivityInfo != null) {
      MyLog.i("Updating connectivity (may trigger new connect attempt)");
      onConnectivityUpdated(changedConnectivityInfo);
    }
    // The notification state is set on every call, including repeated states.
    mPersistentNotificationHelper.setState(notificationState);
  }

  public void setSysAPNameOnMainThread(String name) {
      if (name == null) {
          name = "";
      }
      mPersistentNotificationHelper.setSysAPName(name);
  }

  public static void notifyUpdateFromModel() {
    final FHAppWidgetService instance = mInstance;
    if (instance == null) {
      return;
    }
    instance.mHandler.sendEmptyMessage(MyHandler.MSG_NOTIFY_UPDATE_FROM_MODEL);
  }

  public void notifyUpdateFromModelOnMainThread() {
    if (mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.notifyUpdateFromModelOnMainThread: Ignoring call, service is stopping.");
      return;
    }

    // The click is retried once. The field is cleared after the call, so a retry that fails again
    // does not leave a click waiting.
    if (mClickedBubbleChannelSerial != null) {
      notifyBubbleClicked(mClickedBubbleChannelSerial);
      mClickedBubbleChannelSerial = null;
    }
  }

  /**
   * Displays the detail state of an error in place of all control bubbles to the users.
   */
  private void showConnectionError(String errorText, String appIntentParam) {
    if (mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.showConnectionError: Ignoring call, service is stopping.");
      return;
    }

    mAppWidgetUpdater.showConnectionError(errorText, appIntentParam);
  }

  /**
   * Displays the error text as is to the user.
   */
  private void showGenericError(String errorText, String appIntentParam) {
    if (mServiceIsStopped) {
      MyLog.d("FHAppWidgetService.showGenericError: Ignoring call, service is stopping.");
      return;
    }

    mAppWidgetUpdater.showGenericError(errorText, appIntentParam);
  }

  private void showNoSysAPSelectedError(String errorText) {
    if (mServiceIsStopped) {
      MyLog.d(
          "FHAppWidgetService.showNoSysAPSelectedError: Ignoring call, service is stopping.");
      return;
    }

    mAppWidgetUpdater.showNoSysAPSelectedError(errorText);
  }

  private final MyHandler mHandler = new MyHandler(this);
  private static class MyHandler extends Handler {
    static final int MSG_TIMER_TICK = 3;
    static final int TIMER_TICK_INTERVAL_MS = 1000;
    /**
     * MSG_DELAYED_DISCONNECT is scheduled on SCREEN_OFF and removed again on SCREEN_ON.
     */
    static final int MSG_DELAYED_DISCONNECT = 9; // delay used to not disconnect on display off right away
    static final int DISCONNECT_DELAY_MS = 5000; // 5 sec delay
    static final int MSG_SET_CONNECTIONS_STATE = 4;  // arg1 is state, obj holds detail state and app parameter.
    static final int MSG_START_SERIALIZE_TIMER = 8;
    static final int MSG_NOTIFY_UPDATE_FROM_MODEL = 5;
    static final int MSG_SET_SYSAP_NAME = 10;
    // A message sent with a stateless control if the bubble click was successful, to then reset the
    // in-sending status bit of the bubble after a few seconds.
    static final int MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL = 7;
    // Frequency at which MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL tries to reset the in-sending
    // status bit if the timeout has passed but the bit has not been reset yet.
    static final int RESET_SENDING_FLAG_CHECK_INTERVAL_MS = 500;
    // Time after which the MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL tries to reset the in-
    // sending status bit.
    static final int RESET_SENDING_FLAG_TIMEOUT_MS = 2000;

    /**
     * A weak reference, so delayed messages still in the queue do not keep a destroyed service
     * alive.
     */
    private final WeakReference<FHAppWidgetService> mService;

    MyHandler(FHAppWidgetService service) {
      mService = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      final FHAppWidgetService service = mService.get();
      if (service == null) {
        return;
      }
      // Once the service is stopping, every message is dropped. This also ends the tick chain.
      if (service.mServiceIsStopped) {
        MyLog.d("FHAppWidgetService.MyHandler.handleMessage: Ignoring call, service is stopping. msg.what=" + msg.what);
        return;
      }
      switch (msg.what) {
        case MSG_TIMER_TICK:
          // Collapses duplicate ticks queued by repeated startTimer() calls, so at most one tick
          // chain remains.
          removeMessages(MSG_TIMER_TICK);
          final int[] ids =
            service.mAppWidgetManager.getAppWidgetIds(service.mAppWidgetsComponentName);
          // With no widgets placed, the service stops itself. The tick is not rescheduled, so the
          // timer ends here.
          if (ids.length == 0) {
            MyLog.i("FHAppWidgetService: No appwidgets registered. Service not required, quitting service.");
            service.stopService(new Intent(service, FHAppWidgetService.class));
            break;
          }

          // Ticks begin in onCreate(), before onStartCommand() creates the controller, so
          // mController can still be 0 here.
          if (service.mController != 0) {
              CalritecJNI.timerTick(service.mController);
          }
          Message newMsg;
          newMsg = obtainMessage(MSG_TIMER_TICK);
          sendMessageDelayed(newMsg, TIMER_TICK_INTERVAL_MS);
          break;
        case MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL:
          {
            try {
              final String channelSerial = (String)msg.obj;
              if (channelSerial == null || channelSerial.isEmpty()) {
                break;
              }
              // Takes RESET_SENDING_FLAG_TIMEOUT_MS (2000 ms) as the timeout and returns false
              // while the flag is still set, in which case the message is posted again.
              boolean finished = service.mAppWidgetUpdater.resetSendingDataAfterTimeout(channelSerial, RESET_SENDING_FLAG_TIMEOUT_MS);

              if (!finished) {
                sendMessageDelayed(
                  obtainMessage(MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL, channelSerial),
                  RESET_SENDING_FLAG_CHECK_INTERVAL_MS);
              } else {
                service.updateWidgets();
              }
              break;
            }
            catch (ClassCastException ex) {
              MyLog.e("Internal errorin MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL, exception: " + ex);
            }
            break;
          }
        case MSG_START_SERIALIZE_TIMER:
          removeMessages(MSG_START_SERIALIZE_TIMER);
          if (service.mController != 0) {
            CalritecJNI.serializeState(service.mController);
          }
          break;
        case MSG_SET_CONNECTIONS_STATE:
          {
            // Expects the two-element array built in setConnectionState(). A shorter array would
            // throw here.
            String[] args = (String[]) msg.obj;
            String detailState = args[0];
            String appIntentParam = args[1];
            service.setConnectionStateOnMainThread(msg.arg1, detailState, appIntentParam);
            break;
          }
        case MSG_NOTIFY_UPDATE_FROM_MODEL:
          service.notifyUpdateFromModelOnMainThread();
          break;
        case MSG_DELAYED_DISCONNECT:
          removeMessages(MSG_DELAYED_DISCONNECT);
          if (service.mController != 0) {
            CalritecJNI.disconnect(service.mController);
          }
          break;
        case MSG_SET_SYSAP_NAME:
          service.setSysAPNameOnMainThread((String) msg.obj);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Returns true if the appwidget updater reports that it is initialized.
   */
  public boolean isInitialized() {
    return mAppWidgetUpdater.isInitialized();
  }

  /**
   * Passes new connectivity info to the controller; this may trigger a reconnect attempt.
   */
  @Override
  public void onConnectivityUpdated(NetworkChangeReceiver.ConnectivityInfo connectivityInfo) {
    // Kept for the comparison that runs when the error state arrives.
    mLastConnectivityInfo = connectivityInfo;
    CalritecJNI.setConnectivityInfo(
        mController,
        connectivityInfo.mHaveWifiOrEthernet,
        connectivityInfo.mHaveMobile,
        Utils.stringToByteArray(connectivityInfo.mSSID),
        Utils.stringToByteArray(connectivityInfo.mBSSID),
        connectivityInfo.mIsVPNActive
    );
  }

  /**
   * Handles a manual disconnect request.
   *
   * @param intent The intent from onStartCommand.
   * @return true if the intent was a disconnect intent and the service is stopping.
   */
  private boolean handleDisconnectIntent(Intent intent) {
    if (intent != null && INTENT_ACTION_DISCONNECT.equals(intent.getAction())) {
      MyLog.i("Received disconnect intent, stopping widget.");
      // The flag is saved first, so later start requests through startAppWidgetService(context,
      // false) are ignored.
      saveManualDisconnectedStateToPreferences(/* isManualDisconnect= */ true);

      // The widgets are drawn before mServiceIsStopped is set, because updateWidgets() does
      // nothing once the flag is true.
      mAppWidgetUpdater.showManualDisconnect();
      updateWidgets();
      // Set before stopSelf(), so queued messages and receivers that run before onDestroy() ignore
      // their work.
      mServiceIsStopped = true;
      stopSelf();
      return true;
    }
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();

      // We initialize this before we do anything else
    MyLog.LOG_TAG = FHAppWidgetService.WIDGET_LOG_TAG;
    if (CrashLogHelper.checkEnableCrashLog(this)) {
      mCrashLogHelper = new CrashLogHelper(new CrashLogHelper.JniInterface() {
        @Override
        public String LangStringByName(String key) {
          return CalritecJNI.langStringByName(key);
        }

        @Override
        public void enableNativeCrashReports(byte[] path) {
          CalritecJNI.enableNativeCrashReports(path);
        }
      });

      mCrashLogHelper.enableCrashLogReporting(getApplication(), null);
      mCrashLogHelper.reportLibfreeathomeIsLoaded(this, null);
    } else {
      mCrashLogHelper = null;
    }

    // Receives the log tag set above.
    Libfreeathome.init(this, MyLog.LOG_TAG);

    MyLog.setDebugFromFlags(this);
    Utils.readIsDebugVersionFromConfig(this);

    MyLog.i("FHAppWidgetService pid: " + android.os.Process.myPid());

    mAppWidgetUpdater = new AppWidgetUpdater(this);
    mAppWidgetManager = AppWidgetManager.getInstance(getApplication());
    mAppWidgetsComponentName =
      new ComponentName(getApplication(), CalritecAppWidget.class);
    // Hook up tracking connectivity
    mNetworkChangeReceiver = new NetworkChangeReceiver();
    mNetworkChangeReceiver.addListener(this);
    registerReceiver(mNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    registerReceiver(mLanguageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    registerReceiver(mScreenOnOffReceiver, intentFilter);
    // Start timer as soon as service is created, we use it to detect if we have widgets pointing to
    // this service.
    startTimer();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    MyLog.d("FHAppWidgetService.onDestroy()");

    // Receivers are unregistered first, so no new connectivity or screen event can reach a
    // destroyed controller.
    if (mNetworkChangeReceiver != null) {
      unregisterReceiver(mNetworkChangeReceiver);
      mNetworkChangeReceiver.removeListener(this);
      mNetworkChangeReceiver = null;
    }
    unregisterReceiver(mLanguageChangeReceiver);
    unregisterReceiver(mScreenOnOffReceiver);

    // State is serialized before destroyController(), because the handle cannot be used
    // afterwards.
    if (mController != 0) {
      CalritecJNI.serializeState(mController);
      CalritecJNI.destroyController(mController);
      mController = 0;
    }

    mAppWidgetManager = null;
    // Removes pending ticks, delayed disconnects and serialize requests, so none of them runs
    // against the 0 handle.
    mHandler.removeCallbacksAndMessages(null);
    // Cleared last, so static entry points see the service as running until cleanup has finished.
    mInstance = null;
  }

  /**
   * Binding is not supported.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    MyLog.d("FHAppWidgetService.onStartCommand()");

    // A repeated start never creates a second controller. A disconnect intent stops the service, a
    // connect intent only clears the saved flag, and any other intent is ignored.
    if (mInstance != null) {
      // The service is already running and we just got a new start intent.
      if (handleDisconnectIntent(intent)) {
        return START_STICKY;
      }

      if (intent != null && INTENT_ACTION_CONNECT.equals(intent.getAction())) {
        // Manual connect intent, ensure we are not in manual disconnect state.
        MyLog.i(
            "Received connect intent when service was already running. Ignoring intent, no need to start service.");
        saveManualDisconnectedStateToPreferences(/* isManualDisconnect= */ false);
        return START_STICKY;
      }

      MyLog.d("onStartCommand() called although service is already running. Ignoring.");

      // Stops the process when a second service object sees another instance registered.
      if (mInstance != this) {
        MyLog.e("onStartCommand() error: mInstance!=this and mInstance!=null  -  mInstance="+mInstance+", this="+this);
        throw new RuntimeException("Internal error: mInstance!=this in onStartCommand()");
      }
      return START_STICKY;
    }

    // Set before the disconnect check, so onDestroy() after stopSelf() clears it again.
    mInstance = this;

    if (handleDisconnectIntent(intent)) {
      return START_STICKY;
    }

    if (intent != null && INTENT_ACTION_CONNECT.equals(intent.getAction())) {
      MyLog.i("Received connect intent, starting service.");
      saveManualDisconnectedStateToPreferences(/* isManualDisconnect= */ false);
    }

    // Now startup the service.
    mPersistentNotificationHelper.createNotificationChannel();
    // On API 26 and higher, startAppWidgetService() uses startForegroundService(), which requires
    // a startForeground() call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(PersistentNotificationHelper.FOREGROUND_SERVICE_NOTIFICATION_ID, mPersistentNotificationHelper.makeNotification());
    }
    mServiceIsStopped = false;

    startCalritecConnection();
    updateWidgets();
    return START_STICKY;
  }

  /**
   * Returns true if the service is running, that is mInstance!=null
   */
  public static boolean isServiceRunning() {
    return mInstance != null;
  }

  public static FHAppWidgetService getInstance() {
    return mInstance;
  }

  /**
   * Tries to lazy-start the appwidget service.
   *
   * @param ignoreManualDisconnectState If true, the service will always start, no matter what
   *     manual disconnect state is stored. If false, the service is not started if the
   *     manual disconnect shared preference is set.
   */
  public static boolean startAppWidgetService(Context context, boolean ignoreManualDisconnectState) {
    MyLog.d("startAppWidgetService(), ignoreManualDisconnectState=" + ignoreManualDisconnectState);
    // The saved flag is consulted only when the caller does not override it.
    if (!ignoreManualDisconnectState
        && getWidgetSharedPreferences(context)
            .getBoolean(PREFERENCES_IS_MANUAL_DISCONNECT, false)) {

      MyLog.d(
          "Received startAppWidgetService() with ignoreManualDisconnectState=false, but we are in "
              + "manual disconnected state. Ignoring start request.");
      return false;
    }

    Intent intent = new Intent(context, FHAppWidgetService.class);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent);
      } else {
          context.startService(intent);
      }
      return true;
    } catch (IllegalStateException e) {
      MyLog.e("Failed starting appwidget service, exception: " + e);
    }
    return false;
  }

  /**
   * Updates appwidgets without starting the full appwidget service as we are in manual disconnect
   * mode.
   *
   * <p>The appwidgets display the manually disconnected state.
   */
  static void updateAppWidgetsWithoutServiceStartupInManualDisconnectState(
      Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    MyLog.i("Triggering update of manually disconnected appwidgets without service startup");
    // A separate updater, so widgets can show the manual disconnect state without creating the
    // service or the native controller.
    new AppWidgetUpdater(context).showManualDisconnect();

    for (int appWidgetId : appWidgetIds) {
      AppWidgetUpdater.updateAppWidgetWithoutServiceStartupInManualDisconnectState(
          context, appWidgetManager, appWidgetId);
    }
  }

  /**
   * Saves manual disconnect state to the widget shared preferences.
   */
  private void saveManualDisconnectedStateToPreferences(boolean isManualDisconnect) {
    saveManualDisconnectedStateToPreferences(this, isManualDisconnect);
  }

  /**
   * Saves manual disconnect state to the widget shared preferences.
   */
  static void saveManualDisconnectedStateToPreferences(Context context, boolean isManualDisconnect) {
    MyLog.d(
        "FHAppWidgetService.saveManualDisconnectedStateToPreferences, isManualDisconnect="
            + isManualDisconnect);
    SharedPreferences.Editor editor = getWidgetSharedPreferences(context).edit();
    editor.putBoolean(PREFERENCES_IS_MANUAL_DISCONNECT, isManualDisconnect);

    // apply() writes to disk asynchronously. The new value is visible to readers in this process
    // right away.
    editor.apply();
  }

  /**
   * Returns the shared preferences for this appwidget.
   */
  static public SharedPreferences getWidgetSharedPreferences(Context context) {
    return context.getSharedPreferences(WIDGET_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
  }
}
