package calritec.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;

import calritec.AppTest;
import calritec.FromNative;
import calritec.MainActivity;
import calritec.ToNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The web frontend, created and driven as the core and the page drive it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends AppTest {
    private ActivityController<MainActivity> controller;

    /**
     * The FromNative entry points take strings as UTF-8 byte arrays.
     */
    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private WebView create(String settings, boolean clear) throws Exception {
        setUpApp(settings, "{}");
        controller = start(null);
        // Passes, in order, the host, the frontend URL, a part string, the user, and a password
        // containing a quote. It then passes port 8080 for the local server, the clear-cache flag,
        // and a last flag left false.
        WebView wv = (WebView) FromNative.FH_CreateWebView(utf8("sysap.local"), utf8("http://frontend.example:8000/dev"), utf8("part-1"),
                utf8("user@example.com"), utf8("pa\"ss"), 8080, clear, false);
        markLog();
        return wv;
    }

    private static ShadowWebView shadow(WebView wv) {
        // getWebView() returns the platform WebView wrapped by the app's WebView class; the shadow
        // belongs to that inner view.
        return Shadows.shadowOf((android.webkit.WebView) wv.getWebView());
    }

    private static boolean link(WebView wv, String url) {
        // Calls the client directly as a navigation would. True means the app consumed the URL,
        // and false means the WebView loads it itself.
        boolean handled = shadow(wv).getWebViewClient().shouldOverrideUrlLoading((android.webkit.WebView) wv.getWebView(), url);
        idle();
        return handled;
    }

    private static void answer(WebView wv, String value) {
        // The callback passed to the latest evaluateJavascript call. Values arrive JSON-encoded,
        // so strings include their quotes, e.g. "\"2.1.0\"".
        @SuppressWarnings("unchecked")
        ValueCallback<String> callback = shadow(wv).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(value);
        idle();
    }

    @Test
    public void createdWebViewLoadsTheFrontendAndInjectsTheLogin() throws Exception {
        WebView wv = create("{\"GeoFencingEnabled\": false, \"FH_CI_WEBVIEWCACHESEQUENCE\": 41}", true);
        // The view starts fully transparent.
        assertEquals(0f, wv.getAlpha(), 0f);
        assertTrue(shadow(wv).wasClearCacheCalled());
        // The loaded URL points at the local server on port 8080. Its path carries the stored
        // cache sequence 41 padded to six digits, and the stored value then becomes 42.
        assertEquals("http://localhost:8080/abcdef000041/index.html?appProxy=1&withspeech=0", shadow(wv).getLastLoadedUrl());
        assertEquals(42, ToNative.CfgGetInt(ToNative.FHConfigIndex.FH_CI_WEBVIEWCACHESEQUENCE));
        // In normal mode mHost is the host argument. In debug mode it is the frontend URL's host,
        // as the next test shows.
        assertEquals("sysap.local", wv.mHost);

        JSInterface js = (JSInterface) shadow(wv).getJavascriptInterface("theApp");
        assertTrue(js.hasLoginData());
        assertEquals("user@example.com", js.getUser());
        assertEquals("pa\"ss", js.getPassword());
        assertEquals("part-1", js.getPart());

        // Before the frontend reports ready, FH_WebViewExecJS does not reach the page; the last
        // evaluated script is still the login data.
        idleFor(50);
        assertEquals("window.logindata.version=\"3.0.6.179\"\n", shadow(wv).getLastEvaluatedJavascript());
        FromNative.FH_WebViewExecJS(wv, utf8("probe();"));
        idleFor(50);
        assertTrue(shadow(wv).getLastEvaluatedJavascript().startsWith("window.logindata.version"));

        link(wv, "appcb://hideSplashScreen");
        // hideSplashScreen makes the app ask the page for its version. The answer logs
        // WebViewDidFinishLoading.
        assertEquals("bj.Version.version;", shadow(wv).getLastEvaluatedJavascript());
        answer(wv, "\"2.1.0\"");
        assertEquals("WebViewDidFinishLoading()\n", log());
        idleFor(50);
        FromNative.FH_WebViewExecJS(wv, utf8("probe();"));
        // Once loading has finished, the earlier held-back pattern no longer applies, and the
        // probe is evaluated.
        idleFor(150);
        assertEquals("probe();", shadow(wv).getLastEvaluatedJavascript());
        // The icon name img_13_003_info becomes "13/003", and position 3 is sent as the string
        // "3".
        FromNative.UI_AddMenuItemToWebView(wv, utf8("settings"), utf8("Settings"), utf8("img_13_003_info"), utf8("main"), 3);
        assertEquals("feedMenu({id:\"settings\", text:\"Settings\", section:\"main\", icon:\"13/003\", position:\"3\"});",
                shadow(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void debugModeAddsTheFlagTakesTheDebugHostAndTheSequenceWraps() throws Exception {
        WebView wv = create("{\"DebugMode\": true, \"GeoFencingEnabled\": false, \"FH_CI_WEBVIEWCACHESEQUENCE\": 1000000}", false);
        assertFalse(shadow(wv).wasClearCacheCalled());
        // A sequence of 1000000 appears unpadded and stores 0 next, so the counter wraps after six
        // digits. DebugMode appends &debug=1.
        assertEquals("http://localhost:8080/abcdef1000000/index.html?appProxy=1&withspeech=0&debug=1", shadow(wv).getLastLoadedUrl());
        assertEquals(0, ToNative.CfgGetInt(ToNative.FHConfigIndex.FH_CI_WEBVIEWCACHESEQUENCE));
        assertEquals("frontend.example", wv.mHost);
        // Links to the debug frontend host load inside the WebView.
        assertFalse(link(wv, "http://frontend.example:8000/page"));
    }

    @Test
    public void oldFrontendsGetNoMenuEntries() throws Exception {
        WebView wv = create("{\"GeoFencingEnabled\": false}", false);
        link(wv, "appcb://hideSplashScreen");
        // After frontend 1.9.3 the probe still runs, but no menu script is evaluated. A null
        // target or a plain View is ignored, and nothing is logged.
        answer(wv, "\"1.9.3\"");
        FromNative.FH_WebViewExecJS(wv, utf8("probe();"));
        FromNative.UI_AddMenuItemToWebView(wv, utf8("x"), utf8("X"), utf8("img_13_003_info"), utf8("main"), 1);
        FromNative.UI_AddMenuItemToWebView(null, utf8("x"), utf8("X"), utf8("img_13_003_info"), utf8("main"), 1);
        FromNative.UI_AddMenuItemToWebView(new View(app), utf8("x"), utf8("X"), utf8("img_13_003_info"), utf8("main"), 1);
        assertEquals("probe();", shadow(wv).getLastEvaluatedJavascript());
        assertEquals("", log());
    }

    @Test
    public void appcbCommandsReachTheirTargets() throws Exception {
        WebView wv = create("{\"GeoFencingEnabled\": false}", false);
        // showMenu decodes its id, so %20 becomes a space. showMenu without an id, saveLoginData
        // and unknown commands add no log line.
        assertTrue(link(wv, "appcb://logout"));
        link(wv, "appcb://showMenu?id=living%20room");
        link(wv, "appcb://showMenu");
        link(wv, "appcb://error");
        link(wv, "appcb://suspended");
        link(wv, "appcb://saveLoginData?user=a");
        link(wv, "appcb://unknownCommand?x=1");
        assertEquals("Logout()\nmenuItemClicked(living room)\nFrontendDisconnectedWithError()\nFontendHasSuspended()\n", log());
        controller.pause();
        markLog();
        assertTrue(shadow(wv).getWebViewClient().shouldInterceptRequest((android.webkit.WebView) wv.getWebView(), "appcb://error") != null);
        idle();
        assertNull(shadow(wv).getWebViewClient().shouldInterceptRequest((android.webkit.WebView) wv.getWebView(), "http://localhost:8080/a.js"));
        assertEquals("", log());
    }

    @Test
    public void reportBugMailsTheDecodedTrace() throws Exception {
        WebView wv = create("{\"GeoFencingEnabled\": false}", false);
        // The trace is Base64 then URL-encoded. Without a subject, no mail activity starts.
        String trace = Uri.encode(Base64.encodeToString(utf8("stack ä"), Base64.NO_WRAP));
        link(wv, "appcb://reportBug?description=d&trace=" + trace);
        assertNull(Shadows.shadowOf(controller.get()).getNextStartedActivity());
        link(wv, "appcb://reportBug?subject=Crash%20report&description=what%20happened&trace=" + trace);
        Intent chooser = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        // The chooser wraps the send intent. Its attachment is logs/weblog.json in the cache dir,
        // holding the decoded UTF-8 trace.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("weblog.json", streams.get(0).getLastPathSegment());
        assertEquals("stack ä", new String(Files.readAllBytes(new File(app.getCacheDir(), "logs/weblog.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void foreignLinksOpenTheBrowserAndBackAsksThePage() throws Exception {
        WebView wv = create("{\"GeoFencingEnabled\": false}", false);
        // Links to the local server, the host and the third URL return false and stay in the
        // WebView. Any other https link opens a browser intent and returns true.
        assertFalse(link(wv, "http://localhost:8080/other.html"));
        assertFalse(link(wv, "https://sysap.local/x"));
        assertFalse(link(wv, "https://www.youtube.com/watch?v=1"));
        assertTrue(link(wv, "https://example.com/manual"));
        Intent browser = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/manual"), browser.getData());

        // Back asks the page through JavaScript. Answering "null" keeps the activity, and "false"
        // finishes it.
        FromNative.FH_WebViewOnBackPressed(wv);
        answer(wv, "null");
        assertFalse(controller.get().isFinishing());
        FromNative.FH_WebViewOnBackPressed(wv);
        answer(wv, "false");
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void keyboardTimerAsksThePageAndScrollsBackWhenNothingIsFocused() throws Exception {
        WebView wv = create("{\"GeoFencingEnabled\": false}", false);
        link(wv, "appcb://hideSplashScreen");
        answer(wv, "\"1.0\"");
        // About 500 ms after loading, a timer asks the page for the focused element. Answering
        // "undefined,0,0" moves the view from Y -120 back to 0.
        idleFor(500);
        assertTrue(shadow(wv).getLastEvaluatedJavascript().startsWith("document.activeElement.type"));
        wv.getWebView().setY(-120);
        answer(wv, "\"undefined,0,0\"");
        assertEquals(0f, wv.getWebView().getY(), 0f);
    }
}
