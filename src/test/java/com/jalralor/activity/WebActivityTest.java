/*
 * Starts WebActivity with title and url extras and checks that the title becomes the activity's
 * title and the WebView is asked to load the url.
 */
package com.jalralor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jalralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void showsTheTitleAndLoadsTheUrl() {
		String url = "file:///android_asset/htmls/user_protocol.html";
		Intent intent = new Intent().putExtra("title", "用户协议").putExtra("url", url);
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

		assertEquals("用户协议", activity.getTitle().toString());
		WebView webView = (WebView) activity.findViewById(R.id.web_view);
		// The shadow WebView records the requested URL rather than rendering it, so the last
		// loaded URL is what gets checked.
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}
}
