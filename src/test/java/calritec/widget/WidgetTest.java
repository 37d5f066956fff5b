/*
 * Exercises the home-screen widget provider CalritecAppWidget and its FHAppWidgetService through
 * the broadcasts and service starts the system would deliver. placeWidget() creates a sized
 * widget. broadcast() and send() deliver one provider intent and run one main-looper task.
 * runStartedService() runs the service start the provider requested, in a single reused
 * ServiceController. Assertions read the rendered widget views, the service notification and
 * widget.log in the files dir. That log records calls such as connect, state changes and
 * pushStateToUI in order. setUp supplies a system access point named Home with three favourites
 * and clears the service's static instance, so tests do not share it.
 */
package calritec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import calritec.AppTest;
import calritec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** The home-screen widget, driven by the home screen's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTest {
    /**
     * Three favourites: an on/off channel, a stateless one, and a disabled one with an empty icon.
     */
    private static final String SYSAP = "{\"name\": \"Home\", \"favorites\": ["
            + "{\"serial\": \"S1/ch0\", \"name\": \"Light\", \"icon\": \"img_13_003_info\", \"on\": false, \"stateless\": false, \"enabled\": true},"
            + "{\"serial\": \"S2/ch0\", \"name\": \"Scene\", \"icon\": \"img_13_002_warning\", \"on\": false, \"stateless\": true, \"enabled\": true},"
            + "{\"serial\": \"S3/ch0\", \"name\": \"Blind\", \"icon\": \"\", \"on\": false, \"stateless\": false, \"enabled\": false}]}";

    private AppWidgetManager awm;
    private int widgetId;
    private ServiceController<FHAppWidgetService> service;

    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", SYSAP);
        // Resets the static mInstance field so no service instance from an earlier test is seen as
        // running.
        setStatic(FHAppWidgetService.class, "mInstance", null);
        awm = AppWidgetManager.getInstance(app);
    }

    private void placeWidget() {
        // The size options give a range of 250 to 400 wide and 110 to 200 high. The values reach
        // the provider through updateAppWidgetOptions.
        widgetId = Shadows.shadowOf(awm).createWidget(CalritecAppWidget.class, R.layout.calritec_appwidget);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        awm.updateAppWidgetOptions(widgetId, options);
    }

    /** Runs the service start the app asked for, as the system would. */
    private ServiceController<FHAppWidgetService> runStartedService() {
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull("a service start", intent);
        assertEquals(FHAppWidgetService.class.getName(), intent.getComponent().getClassName());
        // The first start builds and creates the service. Later starts reuse the controller with
        // the new intent, so the same instance receives each onStartCommand.
        if (service == null) service = Robolectric.buildService(FHAppWidgetService.class, intent).create();
        else service.withIntent(intent);
        service.startCommand(0, 1);
        return service;
    }

    private void broadcast(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come in key/value pairs. An odd trailing key is ignored, and a null value is
        // stored as a null string extra.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        send(intent);
    }

    /** Sends a broadcast to the widget provider as the home screen does, and lets it be delivered. */
    private void send(Intent intent) {
        // setClass makes the intent explicit for the provider. runOneTask runs exactly one queued
        // task, so work the provider posts afterwards stays queued until idle().
        app.sendBroadcast(intent.setClass(app, CalritecAppWidget.class));
        Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void update() {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    private View widget() {
        return Shadows.shadowOf(awm).getViewFor(widgetId);
    }

    private String widgetLog() throws Exception {
        File f = new File(app.getFilesDir(), "widget.log");
        // Returns "" while nothing has been logged yet.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prefers notification 40001 from the manager. It falls back to the service's last
        // foreground notification, which needs a started service.
        Notification n = Shadows.shadowOf(nm).getNotification(40001);
        if (n == null) n = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private View bubble(String name) {
        return findWithText(widget(), name);
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text, or null.
     */
    private static View findWithText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); ++i) {
                View found = findWithText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean visible(View v) {
        // Walks up through the parents. Any ancestor not VISIBLE makes the view invisible, and the
        // walk stops at the first non-View parent.
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private View spinnerOf(String name) {
        // Both spinners are found under the parent of the favourite's name view.
        return ((View) bubble(name).getParent()).findViewById(R.id.spinnerInfinite);
    }

    private View spinnerSingleOf(String name) {
        return ((View) bubble(name).getParent()).findViewById(R.id.spinnerSingle);
    }

    @Test
    public void placedWidgetConnectsAndShowsTheFavourites() throws Exception {
        placeWidget();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        runStartedService();
        // The first foreground notification reads "not connected". The notification read below
        // shows the later connected text.
        assertEquals("Widget not connected", Shadows.shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(visible(bubble("Light")) && visible(bubble("Scene")) && visible(bubble("Blind")));
        assertEquals("Widget connected to Home", notificationText());
        String log = widgetLog();
        assertTrue(log, log.startsWith("createController en\ndeserializeState {}\nsetConnectivityInfo "));
        // pushStateToUI counts the favourites sent: 3 here, and 2 when one of two favourites has
        // no serial.
        assertTrue(log, log.contains("connect\nstate 3\nstate 5\npushStateToUI 3\n"));
    }

    @Test
    public void clicksReachTheControllerAndTheSpinnerFollowsTheState() throws Exception {
        placeWidget();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        runStartedService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen has been off for over five seconds, so the service has disconnected and the
        // click finds state 0 and reconnects.
        idleFor(5100);
        broadcast("bubbleClicked", "channelSerial", "S1/ch0");
        assertTrue(widgetLog(), widgetLog().endsWith("widgetBubbleClicked S1/ch0 state 0\nconnect\nstate 3\n"));
        // One task shows the intermediate Connecting… state. The idle() below completes the
        // connection to state 5.
        Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(visible(findWithText(widget(), "Connecting…")));
        assertEquals("Widget connecting to Home", notificationText());
        idle();
        assertTrue(widgetLog(), widgetLog().contains("widgetBubbleClicked S1/ch0 state 5\npushStateToUI 3\n"));
        // Once connected, the on/off favourite's endless spinner is hidden.
        assertFalse(visible(spinnerOf("Light")));

        broadcast("bubbleClicked", "channelSerial", "S2/ch0");
        idle();
        // A stateless favourite shows its single spinner, which is gone after about 2.6 seconds.
        assertTrue(visible(spinnerSingleOf("Scene")));
        idleFor(2600);
        assertFalse(visible(spinnerSingleOf("Scene")));
        broadcast("bubbleClicked");
        broadcast("bubbleClicked", "channelSerial", null);
        // Clicks without a channelSerial, or with a null one, are dropped. The split yields 2
        // parts, so exactly one S2 click was logged.
        assertEquals(2, widgetLog().split("widgetBubbleClicked S2").length);
    }

    @Test
    public void aFavouriteWithoutSerialKeepsAnEmptyCellAndClicksStillWork() throws Exception {
        write("sysap.json", "{\"name\": \"Home\", \"favorites\": [{\"name\": \"Broken\"},"
                + "{\"serial\": \"S1/ch0\", \"name\": \"Light\", \"icon\": \"img_13_003_info\"}]}");
        placeWidget();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        runStartedService();
        broadcast("bubbleClicked", "channelSerial", "S1/ch0");
        idle();
        assertTrue(widgetLog(), widgetLog().endsWith("widgetBubbleClicked S1/ch0 state 5\npushStateToUI 2\n"));
        assertTrue(visible(bubble("Light")));
        // A favourite without a serial still counts in pushStateToUI 2, but its name is never
        // shown.
        assertNull(bubble("Broken"));
    }

    @Test
    public void noFavouritesNoSysapAndConnectionErrors() throws Exception {
        write("sysap.json", "{\"name\": \"Empty\", \"favorites\": []}");
        placeWidget();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        runStartedService();
        idle();
        View noFavourites = findWithText(widget(), "No favourites. Add favourites in the app.");
        assertTrue(visible(noFavourites));
        String before = widgetLog();
        // Tapping the empty-list text starts a connection.
        noFavourites.performClick();
        idle();
        assertTrue(widgetLog(), widgetLog().substring(before.length()).startsWith("connect\nstate 3\n"));

        // State 6 with a message shows it, and the top layout then opens the app with the given
        // appParam. A later state 6 without a message keeps that text until another state
        // intervenes.
        CalritecJNI.setConnectionState(6, "Cloud login expired".getBytes(), "autherror".getBytes());
        idle();
        assertTrue(visible(findWithText(widget(), "Cloud login expired")));
        widget().findViewById(R.id.appwidgetTopLayout).performClick();
        assertEquals("autherror", Shadows.shadowOf(app).getNextStartedActivity().getStringExtra("appParam"));
        CalritecJNI.setConnectionState(6, null, null);
        idle();
        assertTrue(visible(findWithText(widget(), "Cloud login expired")));
        CalritecJNI.setConnectionState(5, null, null);
        CalritecJNI.setConnectionState(6, null, null);
        idle();
        // After state 5, a state 6 without a message falls back to the generic failure text.
        assertTrue(visible(findWithText(widget(), "Failed to connect to the System Access Point.")));
        assertEquals("Widget not connected", notificationText());

        // With sysap.json removed, a reconnect shows the selection prompt, and tapping opens the
        // app with appParam selectsysap.
        new File(app.getFilesDir(), "sysap.json").delete();
        broadcast("reconnect");
        idle();
        assertTrue(visible(findWithText(widget(), "No System Access Point selected. Tap to select one.")));
        widget().findViewById(R.id.appwidgetTopLayout).performClick();
        assertEquals("selectsysap", Shadows.shadowOf(app).getNextStartedActivity().getStringExtra("appParam"));
    }

    @Test
    public void manualDisconnectIsKeptUntilConnect() throws Exception {
        placeWidget();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        runStartedService();
        idle();
        // The notification's first action carries the disconnect intent. Delivering it stops the
        // service, and destroying the service logs serializeState then destroyController.
        Intent disconnect = Shadows.shadowOf(Shadows.shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(40001).actions[0].actionIntent).getSavedIntent();
        assertEquals("disconnect", disconnect.getAction());
        service.withIntent(disconnect).startCommand(0, 2);
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
        assertTrue(visible(findWithText(widget(), "The widget is disconnected.")));
        service.destroy();
        assertFalse(FHAppWidgetService.isServiceRunning());
        assertTrue(widgetLog().endsWith("serializeState\ndestroyController\n"));

        Shadows.shadowOf(app).clearStartedServices();
        update();
        // While manually disconnected, an update broadcast starts no service and offers a Connect
        // button instead.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        View connect = findWithText(widget(), "Connect");
        assertTrue(visible(connect));
        connect.performClick();
        service = null;
        runStartedService();
        // Connecting clears the flag. The default of true makes false prove a stored value.
        assertFalse(FHAppWidgetService.getWidgetSharedPreferences(app).getBoolean("isManualDisconnect", true));
    }

    @Test
    public void connectivityScreenLocaleAndTimers() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).clearAllNetworks();
        // The only network is a connected Wi-Fi one, logged as wifiOrEthernet=true with mobile and
        // vpn false.
        Shadows.shadowOf(cm).addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        placeWidget();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        runStartedService();
        idle();
        assertTrue(widgetLog(), widgetLog().contains("setConnectivityInfo wifiOrEthernet=true mobile=false vpn=false\nconnect\nstate 2\n"));

        // A 2-second serialize timer fires between 1990 and 2010 ms.
        CalritecJNI.requestSerializeTimer(2);
        idleFor(1990);
        assertFalse(widgetLog().contains("\nserializeState"));
        idleFor(20);
        assertTrue(widgetLog().contains("\nserializeState"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off disconnects after about 5 seconds: not yet at 4900 ms, but done by 5100 ms.
        // Screen on connects again.
        idleFor(4900);
        assertFalse(widgetLog().contains("disconnect"));
        idleFor(200);
        assertTrue(widgetLog().endsWith("disconnect\nstate 0\n"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(widgetLog().contains("state 0\nconnect\n"));

        Shadows.shadowOf(app).clearStartedServices();
        // A locale change stops and restarts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        assertEquals(FHAppWidgetService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(Shadows.shadowOf(app).getNextStartedService());

        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(Shadows.shadowOf(awm), "widgetInfos")).clear();
        idleFor(1100);
        assertEquals(FHAppWidgetService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void providerBroadcastsStartRedrawAndStopTheService() {
        // The stored manual-disconnect flag is cleared by the ENABLED broadcast, which then starts
        // the service.
        FHAppWidgetService.saveManualDisconnectedStateToPreferences(app, true);
        placeWidget();
        Shadows.shadowOf(app).clearStartedServices();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertFalse(FHAppWidgetService.getWidgetSharedPreferences(app).getBoolean("isManualDisconnect", true));
        runStartedService();
        idle();
        Shadows.shadowOf(app).clearStartedServices();
        update();
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        // With the service running, update and options-changed broadcasts redraw the favourites
        // without starting another service. DISABLED stops the service.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertTrue(visible(bubble("Light")));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(new ComponentName(app, FHAppWidgetService.class), Shadows.shadowOf(app).getNextStoppedService().getComponent());
    }
}
