/*
 * Application subclass that sets up process-wide state on start: it keeps the application context,
 * opens the private "setting" preferences, creates the directories named in Config and registers a
 * callback so HttpNetClient can trigger a silent re-login. Static helpers read and write those
 * preferences; they rely on onCreate having run first, since sp is null until then. checkUpdate
 * asks the server for the latest version and may show UpdateDialog. login reuses the credentials
 * stored by the login screen; on success it saves the member and session id and, if a store is
 * already known, chains into loginToStore, which refreshes store, employee and FunctionCache.
 */
package com.jalralor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.dialog.UpdateDialog;
import com.jalralor.net.HttpNetClient;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cherry extends Application {
	public static Context appContext;

	public static int networkState;
	/**
	 * Assigned only in onCreate; every static setting helper dereferences it, so calling them
	 * earlier throws NullPointerException.
	 */
	private static SharedPreferences sp;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		sp = this.getSharedPreferences("setting", MODE_PRIVATE);
		// 创建必要路径
		createPath(Config.TEMP_PATH);
		createPath(Config.LOG_PATH);
		createPath(Config.CHAT_IMAGE_PATH);
		// When HttpNetClient reports that a request needs login, the stored username and password
		// are replayed through login() with no UI.
		HttpNetClient.setNeedLoginListener(new HttpNetClient.NeedLoginListener() {

			@Override
			public void onNeedLogin() {
				login();
			}
		});
	}

	/**
	 * mkdirs also creates missing parent directories; a path that already exists is left as it is.
	 */
	private void createPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static SharedPreferences getSetting() {
		return sp;
	}

	/**
	 * Only Boolean, String, Long, Integer and Float are written; any other type, or null, writes
	 * nothing, yet the commit still runs. commit() writes synchronously on the calling thread.
	 */
	public static void setSetting(String key, Object value) {
		SharedPreferences.Editor ed = sp.edit();
		if (value instanceof Boolean) {
			ed.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			ed.putString(key, (String) value);
		} else if (value instanceof Long) {
			ed.putLong(key, (Long) value);
		} else if (value instanceof Integer) {
			ed.putInt(key, (Integer) value);
		} else if (value instanceof Float) {
			ed.putFloat(key, (Float) value);
		}
		ed.commit();
	}

	public static void removeSetting(String key) {
		SharedPreferences.Editor ed = sp.edit();
		ed.remove(key);
		ed.commit();
	}

	/**
	 * 检查版本更新
	 * 
	 * @param isAutoUpdate
	 *            是否为自动检查
	 * */
	public static void checkUpdate(final Context context, final boolean isAutoUpdate) {
		// A non-200 status ends here silently, even for a manual check, so the user gets no toast.
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					String data = result.getData();
					if (data != null && !data.isEmpty()) {
						int currentVersionCode = CherryUtils.getVersionCode(context);
						JSONObject obj = JSONObject.parseObject(data);
						int newVersionCode = obj.getIntValue("versionCode");
						// Example: installed 5, server 7, ignored 7 gives silence on the automatic
						// check, while a manual check still shows the dialog for 7.
						int ignoreVersionCode = getSetting().getInt("ignore_version", 0);
						if(isAutoUpdate){
							if(ignoreVersionCode == newVersionCode){
								return;
							}
						}
						
						// An equal or older server version, or an empty body, falls through to the
						// "already latest" toast, which is shown only when the user checked
						// manually.
						if (newVersionCode > currentVersionCode) {
							new UpdateDialog(context, obj, isAutoUpdate);
							return;
						}
					}
					if (!isAutoUpdate) {
						BaseActivity.showShortToast(context, "当前已经是最新版本");
					}
				}
			}
		};
		String appName = "JalraLor";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("appName", appName);
		String url = "http://api.example:8616/getAppLatestVersion.action";
		// Runs on the thread pool executor, so it does not wait behind other tasks on AsyncTask's
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	/** 登陆 */
	private void login() {
		String username = getSetting().getString("username", null);
		String password = getSetting().getString("password", null);

		// Either credential missing means no request and no callback.
		if (username == null || password == null) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				String data = result.getData();
				// A null or non-JSON body throws inside parsing; the exception is printed and the
				// re-login is simply dropped.
				try {
					JSONObject obj = JSONObject.parseObject(data);
					JSONObject json = obj.getJSONObject("member");
					if (json == null) {
						return;
					}
					Config.setMemberObj(json);
					setSetting("jsonMember", Config.getMemberObj().toJSONString());
					String sessionId = HttpNetClient.getSessionId();
					// The session id is stored only after a member object came back, so a failed
					// re-login keeps none.
					if (sessionId != null) {
						HttpNetClient.saveSessionId(sessionId);
					}
					// Store login is chained only when a store object is already held in Config
					// from an earlier session.
					if (Config.getStoreObj() != null) {
						loginToStore(Config.getStoreObj().getLong("id"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The saved session id is removed before sending; a new one is saved only on the success
		// path above.
		removeSetting("jsessionId");
		task.start(new HttpAsyncTask.HttpRequestParam("http://api.example:8616/userlogin.action", params));
	}

	/** 登陆到店铺 */
	private void loginToStore(Long id) {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					JSONObject obj = JSONObject.parseObject(result.getData());
					int resultCode = obj.getIntValue("result");
					// Any code other than 1 is taken as success, including a missing field, which
					// getIntValue reads as 0.
					if (resultCode != 1) {
						JSONObject storeObj = obj.getJSONObject("store");
						JSONObject employeeObj = obj.getJSONObject("employee");
						Config.setStoreObj(storeObj);
						Config.setEmployeeObj(employeeObj);

						JSONArray functionArr = obj.getJSONArray("functions");
						if (functionArr != null) {
							// The array is converted to a List of String by a JSON round trip
							// before it is handed to FunctionCache.
							List<String> functions = JSONArray.parseArray(functionArr.toJSONString(), String.class);
							FunctionCache.load(functions);
						}

					}
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		// With a null id the request is sent without a storeId parameter.
		if (id != null) {
			requestParams.put("storeId", DataConvert.toString(id));
		}
		String url = "http://api.example:8616/myShopManager/loginToStore.action";
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
}
