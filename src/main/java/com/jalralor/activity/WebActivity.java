/*
 * Shows the page named by the "url" extra, with "title" as the screen title. Each page load shows
 * a non-cancelable loading dialog from start to finish, and links open inside the same WebView.
 */
package com.jalralor.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalralor.R;

/**
 * 显示网页(如用户协议)
 * "title": 标题, "url": 网页地址
 */
public class WebActivity extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);

		// Views are set up before the extras check, so webView is not null when onDestroy runs
		// after an early finish.
		initViews();
		initEvents();

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			defaultFinish();
			return;
		}
		setTitle(bundle.getString("title"));
		webView.loadUrl(bundle.getString("url"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webView.removeAllViews();
		webView.destroy();
	}

	@Override
	protected void initViews() {
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
	}

	@Override
	protected void initEvents() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Not cancelable, so only onPageFinished closes the dialog; every new page start
				// reuses the same dialog.
				showLoadingDialog("数据加载中...", false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoadingDialog();
			}
		});
	}
}
