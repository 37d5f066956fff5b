package calritec.ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import calritec.MainActivity;
import calritec.MyLog;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class WebViewClient extends android.webkit.WebViewClient {

    private final WebView m_WebView;

    WebViewClient(WebView webView) {
        this.m_WebView = webView;
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url) {
        MyLog.i("WebViewClient.onLoadResource: " + url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, final String _url) {
        MyLog.i("WebViewClient.shouldInterceptLoadRequest: " + _url);
        // This hook runs off the UI thread, so the dispatch is posted there and the prefix is
        // checked again inside.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_url.indexOf("appcb://") == 0) {
                    m_WebView.handleJSCommand( _url );
                }
            }
        });
        if(_url.indexOf("appcb://") == 0){
            // The body's content is not used; returning any response stops the WebView from
            // loading the url itself.
            ByteArrayInputStream bais = new ByteArrayInputStream("bla".getBytes(StandardCharsets.UTF_8));

            return (new WebResourceResponse("text/html", "UTF-8", bais));

        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, final String _url) {

        MyLog.d("WebViewClient.shouldOverrideUrlLoading, url=" + _url);

        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_url.indexOf("appcb://") == 0) {
                    m_WebView.handleJSCommand( _url );
                }
            }
        });
        if(_url.indexOf("appcb://") == 0){
            return true;
        }

        // check if it is a link and we forward this to the default browser
        try {
            URL url = new URL(_url);
            // If mHost is still null this throws, and the url then loads inside the view after the
            // log below.
            if(!m_WebView.mHost.equals(url.getHost()) && !url.getHost().equals("localhost") && !url.getHost().contains("youtube") ) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                MainActivity.getInstance().startActivity(intent);
                return true;
            }
        } catch(Exception exception) {
            MyLog.e("WebViewClient.shouldOverrideUrlLoading(): Failed to start browser for url: " + _url + ", exception: " + exception);
        }
        // false lets the WebView load the url in place.
        return false;
    }


    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode,
                                    String description, String failingUrl) {
        MyLog.e("WebViewClient.onReceivedError: " + errorCode + " - " + description);
    }
}
