package calritec.ui.webview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import calritec.MainActivity;
import calritec.MyLog;
import calritec.ToNative;
import calritec.Utils;
import calritec.ui.MainLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class WebView extends FrameLayout {

    // Set once the frontend has hidden its splash screen; stops the login data injection.
    private boolean m_DidHideSplashScreen = false;

    /**
     * Remaining re-posts of the login injection loop; set to 400 on each load and decremented once
     * per 50 ms step.
     */
    private long m_SetLoginDataTimerRemainingCounter = 0;

    // Ask the WebView for the position of the active element, to auto scroll it into view when the virtual keyboard is shown
    private final Runnable m_TimerRunnable =  new Runnable() {
        public void run() {
            updateForVirtualKeyboard();
            // Re-posts itself, so the poll continues until removeCallbacks runs in
            // onDetachedFromWindow.
            m_TimerHandler.postDelayed(this, 500); //Make the Runnable execute every 500 msec
        }
    };

    /**
     * Same object as m_AndroidWebView, kept as a View for layout and for the keyboard offset.
     */
    private final View m_WebView;

    private final Handler m_TimerHandler;

    private final JSInterface m_JSInterface;

    private final android.webkit.WebView m_AndroidWebView;

    private String mAddress;
    private String mDebugUrl;
    private String mPart;
    private String mJid;
    /**
     * Host that WebViewClient keeps inside the view; links to other hosts go to an external app.
     * Null until loadURL runs.
     */
    public String mHost;

    /**
     * Set only once the frontend reports a major version of 2 or more; addMainMenuItem and
     * removeMainMenuItem do nothing until then.
     */
    private boolean mReadyForMenuEntries = false;

    public WebView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        m_JSInterface = new JSInterface(this);
        m_AndroidWebView = new android.webkit.WebView(MainActivity.getInstance());
        m_AndroidWebView.getSettings().setJavaScriptEnabled(true);
        m_AndroidWebView.getSettings().setDomStorageEnabled(true);
        m_AndroidWebView.setWebViewClient(new WebViewClient( this ));
        // Page scripts reach m_JSInterface as window.theApp.
        m_AndroidWebView.addJavascriptInterface(m_JSInterface, "theApp");
        m_WebView = m_AndroidWebView;
        addView(m_WebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        m_TimerHandler = new Handler();
        // First run of the keyboard poll; onAttachedToWindow restarts it after a detach.
        m_TimerHandler.postDelayed(m_TimerRunnable, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the timer a detach stopped; removing it first keeps a single one posted.
        m_TimerHandler.removeCallbacks(m_TimerRunnable);
        m_TimerHandler.postDelayed(m_TimerRunnable, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the poll while the view is off the window; onAttachedToWindow resumes it.
        m_TimerHandler.removeCallbacks(m_TimerRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size the parent offers, whatever the spec mode, and then forces the child
        // to exactly that size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        measureChild(m_WebView, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    public void clearAllData() {
        MyLog.d("WebView.clearAllData()");
        // Passing true also removes the disk cache, not only the in-memory cache.
        m_AndroidWebView.clearCache(true);
        m_AndroidWebView.clearHistory();
    }

    public void load(String address, String debugUrl, String part, String jid, String password, int webviewPort) {
        MyLog.i("WebView.load()");
        mAddress = address;
        mDebugUrl = debugUrl;
        mPart = part;
        mJid = jid;
        m_JSInterface.resetLoginData();
        // The user the page sees is the jid; the password is only passed through and is not kept
        // in a field of this class.
        m_JSInterface.setLoginData(jid, password, part);
        loadURL(password, webviewPort);
    }

    private void loadURL(final String password, final int webviewPort) {
        MyLog.i("WebView.loadURL()");

        // Reset so the injection loop started below runs again for the new page.
        m_DidHideSplashScreen = false;

        // The cache sequence is part of the url path and changes on each load of the webpage,
        // so cached responses of an earlier load are not reused.
        int webviewCacheSequence = ToNative.CfgGetInt(ToNative.FHConfigIndex.FH_CI_WEBVIEWCACHESEQUENCE);

        String webviewCacheSequenceStr = Integer.toString(webviewCacheSequence);
        // Left-pads to six digits, e.g. 42 becomes 000042; a value of 1000000 keeps its seven
        // digits.
        while(webviewCacheSequenceStr.length() < 6) { webviewCacheSequenceStr = "0" + webviewCacheSequenceStr; }
        String url = "http://localhost:" + webviewPort + "/abcdef" + webviewCacheSequenceStr + "/index.html?appProxy=1";

        // Force speech disabled.
        url += "&withspeech=0";

        if (ToNative.IsDebugMode())
        {
            url += "&debug=1";
        }

        // Next value for the following load, wrapping to 0 after 1000000: 999999 becomes 1000000,
        // then 0.
        if(webviewCacheSequence < 1000000) {
            ++webviewCacheSequence;
        } else {
            webviewCacheSequence = 0;
        }

        // Persisted through the native config, so the next load uses the next path segment.
        ToNative.CfgSetInt(ToNative.FHConfigIndex.FH_CI_WEBVIEWCACHESEQUENCE, webviewCacheSequence);
        ToNative.CfgSave();

        // Defaults to the configured address; in debug mode a non-empty debug URL's host replaces
        // it, and a malformed one leaves the address in place.
        mHost = mAddress;
        if(ToNative.IsDebugMode() && !mDebugUrl.isEmpty()) {
            try {
                URL debugUrlUrl = new URL(mDebugUrl);
                mHost = debugUrlUrl.getHost();
            } catch (MalformedURLException exception) {
                MyLog.e("Failed to parse debug url, MalformedURLException: " + exception);
            }
        }

        m_AndroidWebView.loadUrl(url, null);

        // Inject the login data every 50 msec until the splash screen is hidden, at most 400 times.
        m_SetLoginDataTimerRemainingCounter = 400;
        // Handler on the calling thread's looper, so every injection step runs on that thread.
        final Handler handler = new Handler();

        Runnable r = new Runnable() {
            public void run() {
                // Injects on every tick, the last included; the login script only fills
                // window.logindata while it is still undefined, so a repeat does not overwrite the
                // page's values.
                jsSetLoginData(password);
                // At most 400 re-posts after the first run, so about 401 injections over roughly
                // 20 seconds.
                if(!m_DidHideSplashScreen && m_SetLoginDataTimerRemainingCounter > 0) {
                    m_SetLoginDataTimerRemainingCounter--;
                    handler.postDelayed(this, 50);
                }
            }
        };
        handler.postDelayed(r, 50);
    }

    private void jsSetLoginData(String user, String password, String part) {
        // Builds a script that creates window.logindata with user, password, part and
        // initialized=true, each value escaped and quoted; if the object already exists the script
        // does nothing.
        String loginJSCode = "" +
            "if (typeof window.logindata === 'undefined') {\n" +
            "window.logindata={};\n";
        loginJSCode +=
            "window.logindata.user=" + Utils.escapeAndQuoteJSString(user) + ";\n";
        loginJSCode +=
            "window.logindata.password=" + Utils.escapeAndQuoteJSString(password) + ";\n";
        loginJSCode +=
            "window.logindata.part=" + Utils.escapeAndQuoteJSString(part) + ";\n";
        loginJSCode +=
            "window.logindata.initialized=true;";
        loginJSCode += "" +
            "}\n";
        execJS(loginJSCode);
    }

    private void jsSetVersion(String version)
    {
        // Unlike the guarded login fields, the version is assigned on every call.
        String versionJSCode = "window.logindata.version=" + Utils.escapeAndQuoteJSString(version) + "\n";
        execJS(versionJSCode);
    }

    /**
     * Package-private entry that the injection loop calls: combines the stored jid and part with
     * the password, then adds the app version from native code.
     */
    void jsSetLoginData(final String password) {
        jsSetLoginData(mJid, password, mPart);

        // Insert the app version
        String version = Utils.byteArrayToString(ToNative.AppVersionStringI());
        jsSetVersion(version);
    }

    private void saveLoginData( Hashtable<String, String> parameters ) {

        String user = parameters.get("user");
        String password = parameters.get("password");
        String part = parameters.get("part");

        // Any missing parameter is logged and nothing else happens.
        if(user == null || password == null || part == null) {
            MyLog.w("jsinterface: Missing one or more parameters for saveLoginData");
            return;
        }

        // Only reports a user name without domain part; nothing is stored here.
        if(user.indexOf('@') == -1) {
            MyLog.w("jsinterface: Received unexpected user name from webview (no domain) " + user);
        }
    }

    private void handleJSCommand( String command, Hashtable<String, String> parameters ) {
        MyLog.d("handleJSCommand: " + command);
        switch( command ) {
            case "saveLoginData":
                saveLoginData(parameters);
                break;
            case "hideSplashScreen":
                // Asks for the frontend version, enables swipe detection and stops the login
                // injection loop through m_DidHideSplashScreen; the version reply arrives later.
                requestVersionFromFrontend();
                MainLayout.getInstance().enableSwipeDetection(true);
                m_DidHideSplashScreen = true;
                break;
            case "startSpeechInput":
                MyLog.w("SpeechSystem disabled, cannot start speech. Caller should have checked this.");
                break;
            case "logout":
                ToNative.Logout();
                break;
            case "showMenu":
                // showMenu needs an id, which native code receives as bytes.
                if(!parameters.containsKey("id")) {
                    MyLog.e("missing argument for JS command showMenu");
                    break;
                }
                ToNative.menuItemClicked(Utils.stringToByteArray(parameters.get("id")));
                break;
            case "error":
                // While suspended, errors are only logged; otherwise native code is told the
                // frontend disconnected.
                if (ToNative.IsSuspended()) {
                    MyLog.d("webview: Network error in frontend, while app is suspended. Ignoring error.");
                } else {
                    MyLog.i("webview: Network error in frontend");
                    ToNative.FrontendDisconnectedWithError();
                }
                break;
            case "reportBug": {
                // A parameter count other than three is only logged; processing continues.
                if(parameters.size() != 3) {
                    MyLog.e("Invalid parameter count for reportBug");
                }
                String subject = parameters.get("subject");
                String description = parameters.get("description");
                if(subject == null || subject.isEmpty()) {
                    // Abort sending the weblog, if it doesn't have a subject.
                    break;
                }
                String trace = parameters.get("trace");
                // Missing trace uses a placeholder; a trace that fails to decode, or decodes to an
                // empty string, stays as the raw base64 text.
                if(trace == null) {
                    MyLog.e("Invalid null trace data");
                    trace = "(internal error: no trace available)";
                } else {
                    byte[] traceBytes = null;
                    try {
                        traceBytes = Base64.decode(parameters.get("trace"), Base64.DEFAULT);
                    } catch (IllegalArgumentException exception) {
                        MyLog.e("Failed exception trying to base64decode trace data (invalid padding?): " + exception);
                    }
                    if(traceBytes != null) {
                        String fromBytes = Utils.byteArrayToString(traceBytes);
                        if(fromBytes == null || fromBytes.isEmpty()) {
                            MyLog.e("Failed to convert bytearray to String");
                        } else {
                            trace = fromBytes;
                        }
                    }
                }
                // description may be null here and is passed on as is.
                Utils.WebViewLogData logData = new Utils.WebViewLogData(subject, description, trace);
                Utils.sendWeblogWithContents(MainActivity.getInstance(), logData);
                break;
            }
            case "suspended":
                MyLog.d("WebView.handleJSCommand: frontend sent command " + command);
                // The frontend reports that it has suspended itself.
                ToNative.FontendHasSuspended();
                break;
            default:
                MyLog.w("WebView.handleJSCommand: Unhandled command " + command);
                break;
        }
    }

    void handleJSCommand( String url ) {
        MyLog.d("WebView.handleJSCommand(): url=" + url);
        try {
            String commandAndParams = url.substring("appcb://".length());
            int separatorIndex = commandAndParams.indexOf("?");
            String command;
            String params;
            if (separatorIndex != -1) {
                command = commandAndParams.substring(0, separatorIndex);
                params = commandAndParams.substring(separatorIndex + 1);
            } else {
                command = commandAndParams;
                params = "";
            }

            String[] vars = params.split( "&" );

            Hashtable< String, String > parameters = new Hashtable<>();

            for( String it: vars ) {
                String[] keyval = it.split("=");
                parameters.put( URLDecoder.decode( keyval[0], "UTF-8" ),
                        keyval.length > 1 ? URLDecoder.decode( keyval[1], "UTF-8" ) : "" );
            }

            handleJSCommand(command, parameters);
        } catch(Exception exception) {
            MyLog.e("Failed to handleJSCommand, exception: " + exception);
        }
    }

    public void execJS(String script) {
        execJS(script,null);
    }

    /**
     * Forwards the script's result to callback on the UI thread; with a null callback the result
     * is dropped.
     */
    public void execJS(String script, final ValueCallback<String> callback ) {

        ValueCallback wrappedCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String value) {
                MainActivity.getInstance().runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if ( callback != null ) {
                            callback.onReceiveValue(value);
                        }
                    }
                });
            }
        };
        m_AndroidWebView.evaluateJavascript(script, wrappedCallback );
    }

    private void adjustForVirtualKeyboard( boolean isKeyboardShown, int scrollOffset ) {
        if ( isKeyboardShown ) {
            // Moves the whole view up by setting its Y position instead of scrolling the page
            // content.
            m_WebView.setY( -scrollOffset );
        } else {
            m_WebView.setY( 0 );
        }
    }

    private void handleJSActiveKeyboardElementResult( String result ) {
        // Get values
        String dataString = result.substring(1, result.length()-1);
        String[] dataToken = dataString.split(",");

        // Check whether a hardware keyboard is present
        boolean isKeyboardOpen = MainActivity.getInstance().getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;

        // Check if element is focused
        if(dataToken.length != 3 || dataToken[0].equals("undefined") || dataString.equals("{}") || dataString.equals("0")){
            // Scroll back to top
            adjustForVirtualKeyboard( false, 0 );
            return;
        }

        // Only scroll when there is no hardware keyboard
        if( !isKeyboardOpen ) {
            Rect r = new Rect();
            View decorView = MainActivity.getInstance().getWindow().getDecorView();
            // The visible frame excludes the area a virtual keyboard covers.
            decorView.getWindowVisibleDisplayFrame(r);

            // When the keyboard is open, the window r is about 15% smaller than the decor view, so guess that the keyboard is closed if rectangle is greater
            if(r.height() >= (int)(m_WebView.getHeight() * 0.85)){
                // Scroll back to top
                adjustForVirtualKeyboard( false, 0 );
                return;
            }

            // Keep a third of the visible height above the element
            int top = (int) Float.parseFloat(dataToken[1]);
            int height = (int) Float.parseFloat(dataToken[2]);
            // e.g. top 480 and viewport 800: correction 266, offset 214, shift (214/800) times the
            // view height, which is 214 px for an 800 px view.
            int scrollCorrection = height / 3;
            int currentScrollOffset = top - scrollCorrection;
            if(currentScrollOffset < 0){
                currentScrollOffset = 0;
            }

            // Finally scroll
            adjustForVirtualKeyboard( true, (int)(((float) currentScrollOffset / height) * m_WebView.getHeight()) );
        }
    }

    private void updateForVirtualKeyboard() {
        // Ask the WebView for the position of the active element, to auto scroll it into view when the virtual keyboard is shown
        String updatePositionJS =
                "document.activeElement.type + ',' + "+
                "document.activeElement.getBoundingClientRect().top + ',' + "+
                "Math.max(document.documentElement.clientHeight, window.innerHeight || 0)";

        ValueCallback callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                handleJSActiveKeyboardElementResult(result);
            }
        };
        // The result arrives asynchronously on the UI thread.
        m_AndroidWebView.evaluateJavascript( updatePositionJS, callback );
    }

    public void suspend() {
        // Calls the page's global suspend(); if the function is missing or fails, the error is
        // caught inside the page.
        execJS("try { suspend(); } catch (e) {}" );
    }

    public void resume() {
        execJS("try { resume(); } catch (e) {}" );
    }

    private void requestVersionFromFrontend() {
        // ReadyForMenuEntries:
        // - true for frontend version >= 2.0.0
        // - false for frontend version < 2.0.0
        ValueCallback callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Stays 1 whenever the reply can't be parsed, so an unknown version counts as
                // below 2.
                int majorVersion = 1;
                // Strips the JSON quotes, e.g. "\"2.3.1\"" becomes 2.3.1 with major 2; an
                // undefined version arrives as null, fails parseInt and stays 1.
                if(value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length()-1);
                }
                String[] tokens = value.split(Pattern.quote("."));
                if(tokens.length >= 1) {
                    try {
                        majorVersion = Integer.parseInt(tokens[0]);
                    } catch (NumberFormatException exception) {
                        MyLog.e("Failed to parse majorVersion of version " + value + ", detected majorVersion component as " + tokens[0]);
                    }
                }
                onReceivedFrontendVersion(value, majorVersion);
            }
        };
        m_AndroidWebView.evaluateJavascript("bj.Version.version;", callback );
    }

    private void onReceivedFrontendVersion(String version, int majorVersion) {
        // Below 2, swipe detection is enabled and menu entries stay blocked; at 2 or above they
        // are unblocked and native code is told to supply them.
        if(majorVersion < 2) {
            // No menu entries for frontend versions below 2
            MainLayout.getInstance().enableSwipeDetection(true);
            mReadyForMenuEntries = false;
        } else {
            mReadyForMenuEntries = true;
            // Let the core supply the menu entries
            ToNative.WebViewDidFinishLoading();
        }
    }

    public void addMainMenuItem(String id, String text, String icon, String section, long position) {
        if(!mReadyForMenuEntries) {
            return;
        }

        // Shorten the icon string to its relevant part
        String[] splitIcon = icon.split("_");
        if(splitIcon.length >= 3 && splitIcon[0].equals("img") && !splitIcon[1].equals("66")) {
            icon = splitIcon[1] + "/" + splitIcon[2];
        } else {
            icon = "";
        }

        // position is sent as a quoted decimal string, not as a number.
        String callText =
            "feedMenu({"+
            "id:" + Utils.escapeAndQuoteJSString(id) + ", " +
            "text:" + Utils.escapeAndQuoteJSString(text) + ", " +
            "section:" + Utils.escapeAndQuoteJSString(section) + ", " +
            "icon:" + Utils.escapeAndQuoteJSString(icon) + ", " +
            "position:\"" + position + "\"" +
            "});";

        m_AndroidWebView.evaluateJavascript(callText, null);
     }

    public void removeMainMenuItem(String id) {
        if(!mReadyForMenuEntries) {
            return;
        }

        String callText =
            "feedMenu({"+
            "id:" + Utils.escapeAndQuoteJSString(id) +
            "});";

        m_AndroidWebView.evaluateJavascript(callText, null);
    }

    public void onBackPressed() {
        String command = "try { window.backClicked(); } catch (e) { }";
        execJS(command, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String value) {
                // Only a literal false result closes the activity; true, null (a missing
                // backClicked or a caught error) and other values keep the app open.
                if (value != null && !value.isEmpty() && !value.equals("null") &&
                        value.equals("false")) {
                    MyLog.i("onBackPressed() not handled by webview, closing the application.");
                    MainActivity.getInstance().finish();
                }
            }
        });
    }

    public View getWebView() {
        return m_WebView;
    }
}
