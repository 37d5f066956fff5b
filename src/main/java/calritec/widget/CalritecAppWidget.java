/*
 * Widget provider that turns widget lifecycle callbacks and two custom broadcast actions into
 * calls on FHAppWidgetService, which does the actual work. Bubble clicks and reconnect requests
 * first start the service if it is not running, then forward the event through static notify
 * methods. Any other action goes to the framework's own dispatch, which calls onUpdate, onDeleted,
 * onEnabled, onDisabled and onAppWidgetOptionsChanged. The second argument of
 * startAppWidgetService chooses whether a stored manual-disconnect state is ignored (true) or
 * honoured (false). onUpdate uses that method's boolean result to draw the widgets itself when the
 * service stays down.
 */
package calritec.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import calritec.MyLog;

import java.util.Arrays;

/**
 * Implementation of App Widget functionality.
 */
public class CalritecAppWidget extends AppWidgetProvider {
    /**
     * Custom actions handled in onReceive; the bubble action must carry a String extra named
     * channelSerial, while the reconnect action needs no extra.
     */
    public final static String INTENT_ACTION_BUBBLE_CLICKED = "bubbleClicked";
    public final static String INTENT_ACTION_RECONNECT = "reconnect";

    public CalritecAppWidget() {
        // Points the static log tag shared through MyLog at the widget tag, so logging from this
        // provider uses it; onReceive assigns it again before it logs.
        MyLog.LOG_TAG = FHAppWidgetService.WIDGET_LOG_TAG;
    }

    /**
     * Override Broadcast Receive method. This is used to detect when the widget was clicked.
     *
     * @param context The application Context
     * @param intent  The received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.LOG_TAG = FHAppWidgetService.WIDGET_LOG_TAG;
        String action = intent.getAction();
        MyLog.d("CalritecAppWidget.onReceive: " + action);
        if (INTENT_ACTION_BUBBLE_CLICKED.equals(action)) {
            // A click can arrive while the service is down; the service is started with false so a
            // stored manual disconnect is respected, and the click is still forwarded below.
            if (!FHAppWidgetService.isServiceRunning()) {
                MyLog.i("Received intent " + action + ", but service not running. Starting service.");
                // start the service, but not when manually disconnected
                FHAppWidgetService.startAppWidgetService(context, false);
            }
            // A missing extra and a null value are checked separately so the log shows which case
            // occurred; in both cases the click is dropped and the service is not notified.
            if (!intent.hasExtra("channelSerial")) {
                MyLog.e("bubbleClicked intent has no channelSerial extra");
                return;
            }
            String channelSerial = intent.getStringExtra("channelSerial");
            if (channelSerial == null) {
                MyLog.e("CalritecAppWidget: Cannot execute bubbleClicked intent, channelSerial extra is null");
                return;
            }
            MyLog.d("CalritecAppWidget: Received bubbleClicked intent for channelSerial " + channelSerial);
            FHAppWidgetService.notifyBubbleClicked(channelSerial);
        } else if (INTENT_ACTION_RECONNECT.equals(action)) {
            // For a reconnect the service is started with true, so the manual-disconnect state is
            // ignored, and then notifyWantReconnect is sent.
            if (!FHAppWidgetService.isServiceRunning()) {
                MyLog.i("Received intent " + action + ", but service not running. Starting service.");
                // start the service, ignoring the manual disconnected state
                FHAppWidgetService.startAppWidgetService(context, true);
            }
            MyLog.d("CalritecAppWidget: Received reconnect intent");
            FHAppWidgetService.notifyWantReconnect();
        } else {
            MyLog.d("CalritecAppWidget: calling super for intent " + action);
            // All other actions, including the standard update, enable, disable, delete and
            // options-changed broadcasts, go to AppWidgetProvider, which dispatches them to the
            // overrides below.
            super.onReceive(context, intent);
        }
    }

    /**
     * This is called when the widget(s) need(s) to be updated.
     *
     * @param context          application context
     * @param appWidgetManager the app widget manager
     * @param appWidgetIds     the array of appWidgetIds that need updating
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MyLog.d("CalritecAppWidget.onUpdate(), pid: " + android.os.Process.myPid() +
                ", app widget ids: " + Arrays.toString(appWidgetIds));
        if (context == null) {
            MyLog.d("CalritecAppWidget.onUpdate(): null context");
            return;
        }
        // An empty id array means there is no widget to draw, so the service is not started.
        if (appWidgetIds.length == 0) {
            MyLog.d("CalritecAppWidget.onUpdate(): Have no appWidgetsIds, nothing to do.");
            return;
        }
        // When the service already runs, this method draws nothing itself.
        if (FHAppWidgetService.isServiceRunning()) {
            MyLog.d("CalritecAppWidget.onUpdate(): Service is already running, no need to do anything.");
            // already running, nothing to do
            return;
        }
        MyLog.d("CalritecAppWidget.onUpdate(): Service not running. Starting service, unless we are manually disconnected.");
        // A false result means the service did not start; with force set to false, a stored manual
        // disconnect is what prevents it. The given widgets are then drawn directly for the
        // disconnected state.
        if (!FHAppWidgetService.startAppWidgetService(context, false)) {
            MyLog.d("CalritecAppWidget.onUpdate(): Service has not been started, updating appWidgets for manually disconnected state");
            FHAppWidgetService.updateAppWidgetsWithoutServiceStartupInManualDisconnectState(context, appWidgetManager, appWidgetIds);
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only logs; no state is changed when individual widgets are removed.
        MyLog.d("CalritecAppWidget.onDeleted(), pid: " + android.os.Process.myPid() + ", app widget ids: " + Arrays.toString(appWidgetIds));
        // NOP
    }

    @Override
    public void onEnabled(Context context) {
        MyLog.d(  "CalritecAppWidget.onEnabled(), pid: " + android.os.Process.myPid());
        // When the first widget is added, any stored manual disconnect is cleared before the
        // service is forced on with true.
        FHAppWidgetService.saveManualDisconnectedStateToPreferences(context, false);
        if (!FHAppWidgetService.isServiceRunning()) {
            MyLog.d("Received AppWidgetProvider.onEnabled() call, but service not running. Starting service.");
            FHAppWidgetService.startAppWidgetService(context, true); // when widget is first added, force startup, ignore manual disconnected state

        }
    }

    @Override
    public void onDisabled(Context context) {
        MyLog.d("CalritecAppWidget.onDisabled(), pid: " + android.os.Process.myPid());
        MyLog.d("Stopping FHAppWidgetService.");
        Intent intent = new Intent(context, FHAppWidgetService.class);
        // When the last widget is removed, the service is stopped through an explicit intent; the
        // manual-disconnect preference is not touched here.
        context.stopService(intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        MyLog.d("CalritecAppWidget.onAppWidgetOptionsChanged(), pid: " + android.os.Process.myPid() + ", appWidgetId:" + appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // If the service is down it is started while honouring the manual-disconnect state; if it
        // runs, only the one changed widget is redrawn through updateWidgetFromExternal.
        if (!FHAppWidgetService.isServiceRunning()) {
            MyLog.d("Received AppWidgetProvider.onAppWidgetOptionsChanged() call, but service not running. Starting service, unless we are manually disconnected.");
            FHAppWidgetService.startAppWidgetService(context, false); // do not force startup, check manual disconnected state
        } else {
            FHAppWidgetService.updateWidgetFromExternal(appWidgetId);
        }
    }

}
