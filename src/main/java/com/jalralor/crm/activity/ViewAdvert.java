/*
 * Shows an advert web page in a WebView that shares the app's local session. onCreate reads the
 * "advert" extra and parses it as JSON. It finishes early if the extras are absent, the string is
 * empty or parsing throws. Only on success does it run initViews, initEvents and init in that
 * order, so webView is set before init uses it. init puts a JSESSIONID cookie on the advert's url
 * and then loads that url with JavaScript enabled, keeping in-page navigation inside the WebView.
 */
package com.jalralor.crm.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;

/**
 * 广告展示的界面
 * <p/>
 * 需要将本地的session共享到WebView中，共享方式为在WebView中种一个JSESSIONID的cookie
 */
public class ViewAdvert extends BaseActivity {
    // 广告对象
    private JSONObject advertObj;
    private CookieManager cookieManager;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_advert);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            defaultFinish();
        } else {
            String adJson = bundle.getString("advert");
            if (TextUtils.isEmpty(adJson)) {
                defaultFinish();
            } else {
                try {
                    advertObj = JSON.parseObject(adJson);
                } catch (Exception e) {
                    defaultFinish();
                    // Returning here keeps onCreate from reaching initViews and init, which would
                    // otherwise run with advertObj unset.
                    return;
                }

                initViews();
                initEvents();
                init();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 提前结束时WebView尚未初始化
        if (webView != null) {
            // Child views are cleared before the WebView itself is destroyed.
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.webView1);
    }

    @Override
    protected void initEvents() {

    }

    protected void init() {
        // createInstance has to come first, because CookieSyncManager.getInstance() below is only
        // valid after it.
        CookieSyncManager.createInstance(this);
        String url = advertObj.getString("url");
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String jsessionId = Cherry.getSetting().getString("jsessionId", null);
        String cookieString = "JSESSIONID=" + jsessionId;
        // The cookie is keyed on the advert url and set before loadUrl, so the first request
        // already carries the session id.
        cookieManager.setCookie(url, cookieString);
        CookieSyncManager.getInstance().sync();
        final WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // 覆盖shouldOverrideUrlLoading方法
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every link into the same view and returning true keeps navigation inside
                // this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The dialog is shown on every page start and hidden in onPageFinished, so each
                // redirect or followed link shows and hides it again.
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

        // The load is started last, after the cookie and both clients are in place.
        webView.loadUrl(url);
    }
}
