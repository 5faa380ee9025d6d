/*
 * Shows a store report page in a full-screen WebView signed in with the app's session cookie. init
 * sets the JSESSIONID cookie from the stored setting and remembers that id. It then enables
 * JavaScript with a JSStartActivity bridge and loads the report URL for the current store.
 * refreshPage compares the stored session id with the one used at the last init: a change repeats
 * init, otherwise the page just reloads. Links on the app server stay in the WebView, and any
 * other link is handed to an external activity.
 */
package com.jalralor.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalralor.Cherry;
import com.jalralor.activity.BaseFragment;
import com.jalralor.config.Config;
import com.jalralor.jsinterfaces.JSStartActivity;

public class FragmentReportForm extends BaseFragment {

    private WebView webView;
    /**
     * The session id that init last wrote into the cookie. refreshPage compares the stored setting
     * against it.
     */
    private String oldSessionId = null;

    private CookieManager cookieManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is built in code and is the whole fragment view, so no layout is inflated.
        webView = new WebView(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        // Assigned before super.onCreateView so the base class works with the WebView. Super's
        // return value is ignored and the WebView is returned directly.
        mView = webView;

        super.onCreateView(inflater, container, savedInstanceState);

        return mView;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * 刷新页面
     */
    public void refreshPage() {
        String jsessionId = Cherry.getSetting().getString("jsessionId", null);
        // Example: after a new login the stored id changes from A to B, so init sends the cookie
        // again and reloads the URL. A null id always takes this path.
        if (jsessionId == null || ! jsessionId.equals(oldSessionId)) {
            if (webView != null) {
                init();
            }
        } else {
            if (webView != null) {
                webView.reload();
            }
        }
    }

    @Override
    protected void init() {
        // createInstance must run before the CookieSyncManager.getInstance() call below, which
        // otherwise throws.
        CookieSyncManager.createInstance(mContext);
        String url = "http://app.example:8616/reportForm/main.action"
                        + "?what=store"
                        + "&storeId=" + Config.getStoreObj().getIntValue("id");

        //添加 Cookie
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String jsessionId = Cherry.getSetting().getString("jsessionId", null);
        String cookieString = "JSESSIONID=" + jsessionId;
        // The cookie is set on the server's base URL, so the report request below carries the app
        // session.
        cookieManager.setCookie("http://app.example:8616/", cookieString);

        // This is the only place the id is recorded, so refreshPage keeps seeing a change until
        // init runs again.
        oldSessionId = jsessionId;
        CookieSyncManager.getInstance().sync();

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);

        JSStartActivity jsstart = new JSStartActivity(getActivity());
        // Page scripts reach the JSStartActivity object under the name jsstart, which works
        // because JavaScript is enabled just above.
        webView.addJavascriptInterface(jsstart, "jsstart");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isAppUrl(url)) {
                    view.loadUrl(url);
                } else if (url != null) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        logWarn("no activity for url:" + url);
                    }
                }
                // Always returns true, so the WebView never loads a URL by itself. App-server
                // links are loaded explicitly, others go to ACTION_VIEW, and a missing handler is
                // only logged.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading dialog shown here is closed in onPageFinished.
                showLoadingDialog("数据加载中...", false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logWarn("*****************************errorCode:" + errorCode);
            }
        });

        webView.loadUrl(url);
    }

    private static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // All three must match: the http scheme, the app host and port 8616. A URL using https, or
        // one with no explicit port (getPort returns -1), is treated as external.
        return "http".equalsIgnoreCase(uri.getScheme())
                && "app.example".equalsIgnoreCase(uri.getHost())
                && uri.getPort() == 8616;
    }
}
