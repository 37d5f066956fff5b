/*
 * Object that WebView registers as "theApp" so page scripts can send callback URLs to it and read
 * the login data WebView stores here. The page calls these methods on a WebView background thread,
 * so call() posts the url to the UI thread through MainActivity before WebView.handleJSCommand
 * parses it. All reads and writes of the login fields hold the object's lock, so a reader sees one
 * consistent set.
 */
package calritec.ui.webview;

import android.webkit.JavascriptInterface;

import calritec.MainActivity;
import calritec.MyLog;

// To define functions that can be called from javascript
class JSInterface {
    private final WebView              m_WebView;

    /**
     * False until setLoginData runs; before that the getters return empty strings.
     */
    private boolean m_HasLoginData = false;
    private String m_User = "";
    private String m_Password = "";
    private String m_Part = "";

    JSInterface(WebView webView) {
        this.m_WebView = webView;
    }

    synchronized void resetLoginData() {
        m_HasLoginData = false;
        m_User = "";
        m_Password = "";
        m_Part = "";
    }

    /**
     * Stores the values as given; WebView.load calls resetLoginData first and then this.
     */
    synchronized void setLoginData(String user, String password, String part ) {
        m_HasLoginData = true;
        m_User = user;
        m_Password = password;
        m_Part = part;
    }

    @JavascriptInterface
    public void call(final String url) {
        MyLog.i("JSInterface.call(): " + url);
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_WebView.handleJSCommand(url);
            }
        });
    }

    @JavascriptInterface
    public synchronized boolean hasLoginData() {
        return m_HasLoginData;
    }

    @JavascriptInterface
    public synchronized String getUser() {
        return m_User;
    }

    @JavascriptInterface
    public synchronized String getPassword() {
        return m_Password;
    }

    @JavascriptInterface
    public synchronized String getPart() {
        return m_Part;
    }

}
