/*
 * Shows the comprehensive report page in a full-screen WebView that is built in code rather than
 * inflated from a layout. init sends the stored JSESSIONID to the page as a cookie, enables
 * JavaScript with a jsstart bridge object, and loads the report. refreshPage later either repeats
 * init when the stored session id differs from the one last sent, or simply reloads. Links to the
 * same scheme, host and port stay inside the WebView, other links go to an outside app, and page
 * start and finish show and hide a loading dialog.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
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
import com.jalralor.jsinterfaces.JSStartActivity;

/**
 * 综合报表
 */
public class FragmentCompreReportForm extends BaseFragment {

	private WebView webView;
	private CookieManager cookieManager;
	private String oldSessionId = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		// -1 for both width and height is MATCH_PARENT, so the WebView fills its container.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1,-1);
		webView.setLayoutParams(layoutParams);
		// The WebView itself is the fragment's whole view; there is no layout file behind it.
		mView=(View)webView;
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
	public void onDestroy(){
		super.onDestroy();
		webView.removeAllViews();
		webView.destroy();
	}
	
	public void refreshPage(){
		String jsessionId = Cherry.getSetting().getString("jsessionId", null);
		// A missing or changed session id means the cookie set by init no longer matches, so init
		// sets the new cookie and loads the page again; an unchanged id only needs a reload.
		if(jsessionId==null || !jsessionId.equals(oldSessionId)){
			if(webView!=null){
				init();
			}
		}else{
			if(webView!=null){
				webView.reload();
			}
		}
	}
	
	@Override
	@SuppressLint("JavascriptInterface")
	protected void init() {
		CookieSyncManager.createInstance(mContext);
		String url ="http://app-server.example:8616/reportForm/main.action?what=compre";
		final Uri reportUri = Uri.parse(url);
		String cookieString;
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String jsessionId = Cherry.getSetting().getString("jsessionId",null);
		cookieString = "JSESSIONID="+jsessionId;
		cookieManager.setCookie(url, cookieString);
		// Remembering the id sent here is what lets refreshPage choose between a full init and a
		// plain reload.
		oldSessionId = jsessionId;
        CookieSyncManager.getInstance().sync();
		
		
		WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        JSStartActivity jsstart = new JSStartActivity(getActivity());
        webView.addJavascriptInterface(jsstart, "jsstart");
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri target = Uri.parse(url);
				// Example: a link to the report host with port 8616 loads in place, while the same
				// host written without a port has port -1 and is opened outside.
				if (isSameOrigin(reportUri, target)) {
					view.loadUrl(url);
				} else {
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
					} catch (ActivityNotFoundException e) {
						logWarn("no activity for url:" + url);
					}
				}
				// Returning true in both branches means the WebView never navigates on its own;
				// every link is either loaded here or handed off.
				return true;
			}
        	
            /**
             * 页面开始加载时调用
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoadingDialog("数据加载中...", false);
            }

            /**
             * 页面加载完成时调用
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingDialog();
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	logWarn("*****************************errorCode:"+errorCode);
            }
            
            
        });
	}

	/**
	 * Schemes and hosts compare case-insensitively, and a null scheme or host on the target never
	 * matches; ports must be equal as returned by Uri.getPort, which gives -1 when the URL has
	 * none.
	 */
	private static boolean isSameOrigin(Uri base, Uri target) {
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

}
