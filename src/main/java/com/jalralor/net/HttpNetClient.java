/*
 * Builds one shared HttpClient on first use and runs form and multipart POST requests through it,
 * returning the status and body as an HttpResult. Each request sends the JSESSIONID that
 * saveSessionId put into the app settings as a Cookie header, and the image loader reads the same
 * setting. A 403 body is checked for a login page, and the registered NeedLoginListener is told
 * when one is found. The client never retries failed requests, and it uses a thread-safe
 * connection manager so background tasks can share it.
 */
package com.jalralor.net;

import android.util.Log;

import com.jalralor.Cherry;
import com.jalralor.asyncTask.HttpAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpNetClient {

	private static final String TAG = "HTTPCLIENT";
	/**
	 * Created lazily by getHttpClient; every other method calls that first so this field is set
	 * before use.
	 */
	private static CherryHttpClient httpClient;
	private static NeedLoginListener needLoginListener;

	/**
	 * 创建 httpclient
	 */
	public static HttpClient getHttpClient() {
		// Built only once; later calls return the same instance with its cookie store.
		if (httpClient == null) {

			// 创建 HttpParams 用以设置 HTTP 执行参数
			HttpParams params = new BasicHttpParams();
			// 设置连接超时和 Socket 超时，以及 Socket 缓存大小
			HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
			// Connecting and waiting for data each time out after 60 seconds.
			HttpConnectionParams.setSoTimeout(params, 60 * 1000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);

			// 设置重定向
			HttpClientParams.setRedirecting(params, true);

			// 设置 user agent
			String userAgent = "APP";
			HttpProtocolParams.setUserAgent(params, userAgent);

			// 发起请求的最大连接数
			ConnManagerParams.setMaxTotalConnections(params, 20);

			// 创建 HttpClient 实例
			SchemeRegistry schReg = new SchemeRegistry();
			// Only plain http on port 80 is registered with this client.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			httpClient = new CherryHttpClient(conMgr, params);
		}
		return httpClient;
	}

	/**
	 * 获取当前 sessionid
	 */
	public static String getSessionId() {
		// Makes sure the client exists before its cookie store is read; returns the first
		// JSESSIONID cookie's value, or null if there is none.
		getHttpClient();
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		String sessionId = null;
		for (int i = 0; i < cookies.size(); i++) {
			if ("JSESSIONID".equals(cookies.get(i).getName())) {
				sessionId = cookies.get(i).getValue();
				break;
			}
		}

		return sessionId;
	}

	/**
	 * 保存 sessionid
	 */
	public static void saveSessionId(String sessionId) {
		// Stored under the key that both post methods and LoadImageTask read back for their Cookie
		// header.
		Cherry.setSetting("jsessionId", sessionId);
	}

	/**
	 * Http Post 请求
	 * 
	 * @param path
	 *            地址请求的路径
	 * @param params
	 *            请求的参数
	 */
	public static HttpAsyncTask.HttpResult post(String path, Map<String, String> params) {
		// Stays 0 when the path is empty or the request fails before a response arrives.
		int stateCode = 0;
		String result = null;

		if (path != null && !path.isEmpty()) {
			HttpPost httpRequest = new HttpPost(path);

			String jsessionId = Cherry.getSetting().getString("jsessionId",
					null);

			if (jsessionId != null) {
				httpRequest.setHeader("Cookie", "JSESSIONID=" + jsessionId);
			}

			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				if (params != null) {
					Set<String> keys = params.keySet();
					for (String key : keys) {
						String value = params.get(key);
						nvps.add(new BasicNameValuePair(key, value));
					}
					// With null params no entity is set, so the POST goes out with an empty body.
					httpRequest.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				}

				getHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				stateCode = httpResponse.getStatusLine().getStatusCode();

				Log.w(TAG, "---------------- " + stateCode);

				// The bodies of 200, 500 and 403 responses are passed back as they are, and a 403
				// body is also checked for a login page; any other status gets the fixed failure
				// text.
				if (stateCode == HttpStatus.SC_OK) {
					// Request sucess
					// 解析返回的内容
					result = EntityUtils.toString(httpResponse.getEntity());
					Log.w(TAG, "200,----------------- " + result);
				} else if (stateCode == 500) {

					// 服务器端错误
					result = EntityUtils.toString(httpResponse.getEntity());

					Log.w(TAG, "500,----------------- " + result);
				} else if (stateCode == 403) {
					result = EntityUtils.toString(httpResponse.getEntity());

					Log.w(TAG, "403,----------------- " + result);

					needLogin(result);
				} else {
					result = "访问服务器失败";
				}
				// 释放连接
				httpRequest.abort();

			} catch (Exception e) {
				// The status already read is kept, so a body that fails to load after a 200 comes
				// back as status 200 with the failure text.
				result = "访问服务器失败";
			}

		} else {
			result = "访问服务器失败";
		}
		return new HttpAsyncTask.HttpResult(stateCode, result);
	}

	/**
	 * 带文件上传的 http 请求
	 */
	public static HttpAsyncTask.HttpResult post(String path, Map<String, String> params, File file) {
		// Sends the params and an optional file as multipart form data; unlike the form version,
		// only a 200 body is returned and any other status gives an empty result.
		int stateCode = 0;
		StringBuffer result = new StringBuffer();
		try {
			getHttpClient();

			HttpPost httppost = new HttpPost(path);

			String jsessionId = Cherry.getSetting().getString("jsessionId", null);

			if (jsessionId != null) {
				httppost.setHeader("Cookie", "JSESSIONID=" + jsessionId);
			}

			MultipartEntity entity = new MultipartEntity();
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Null or blank values are left out of the request.
					if (entry.getValue() != null && entry.getValue().trim().length() > 0) {
						entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
					}
				}
			}

			if (file != null && file.exists()) {
				FileBody fileBody = new FileBody(file);
				// The part is always named "file"; a null or missing file sends the form without
				// it.
				entity.addPart("file", fileBody);
			}

			httppost.setEntity(entity);

			HttpResponse response = httpClient
					.execute(httppost);

			stateCode = response.getStatusLine().getStatusCode();

			if (stateCode == 200) {
				// 解析返回的内容
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) {
					InputStream is = resEntity.getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String tempLine;
					// Lines are joined without their line breaks.
					while ((tempLine = br.readLine()) != null) {
						result.append(tempLine);
					}
				}

			} else if (stateCode == 403) {
				// The 403 body is used only for the login check; result stays empty.
				String text = EntityUtils.toString(response.getEntity());
				needLogin(text);
			}
			// 释放连接
			httppost.abort();
		} catch (Exception e) {
			// The failure text is appended after whatever part of the body was already read.
			result.append("访问服务器失败");
		}

		return new HttpAsyncTask.HttpResult(stateCode, result.toString());
	}

	/**
	 * 如果返回登录验证错误，则调用 needLoginListener 接口
	 * 
	 * @param errPageText
	 *            错误页面内容
	 */
	private static void needLogin(String errPageText) {
		// Both markers must occur after the first character of the page, and nothing happens while
		// no listener is set.
		if (errPageText != null && errPageText.indexOf("403错误信息页面") > 0 && errPageText.indexOf("login") > 0 && needLoginListener != null) {
			needLoginListener.onNeedLogin();
		}
	}

	public static void setNeedLoginListener(NeedLoginListener needLoginListener) {
		HttpNetClient.needLoginListener = needLoginListener;
	}

	/**
	 * httpClient 定制（不重试请求）
	 */
	private static class CherryHttpClient extends
			DefaultHttpClient {
		public CherryHttpClient(ClientConnectionManager conman, HttpParams params) {
			super(conman, params);
		}

		@Override
		protected HttpRequestRetryHandler createHttpRequestRetryHandler() {
			// Returning false means a request that fails with an IOException is never re-sent, so
			// a POST runs at most once and the error reaches the caller's catch block.
			HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
				public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
					return false;
				}
			};
			return retryHandler;
		}

	}

	/**
	 * 当需要登录时，接口
	 */
	public static interface NeedLoginListener {
		/** 需要重新登录 **/
		public void onNeedLogin();
	}

}
