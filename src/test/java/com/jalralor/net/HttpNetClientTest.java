/*
 * Exercises the app's HTTP layer against StandInServer through two helpers. call runs a
 * RequestResultTask and reports which callback fired as a string. postTask runs a bare
 * HttpAsyncTask and returns its HttpResult. Both start the task and poll with await until the
 * result is set, so each test reads its results in order. The tests cover SMS registration and
 * login, a wrong code, a wrong password, and logging in again when there is no session.
 */
package com.jalralor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.RequestResultTask;
import com.jalralor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The app's HTTP client and tasks against the stand-in server, with the app's URLs (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class HttpNetClientTest extends AppSupport {
	@Test
	public void registersWithTheSmsCodeThenLogsIn() {
		assertEquals("success", call("SMSVerify/send.action", "mobile", "13800000001", "type", "1"));
		// The code is read back for the same mobile and type 1 that send.action was called with,
		// so registration uses the code just issued.
		String code = StandInServer.smsCode("13800000001", 1);
		assertEquals("success", call("reg.action", "mobile", "13800000001", "password", "secret", "code", code));

		HttpAsyncTask.HttpResult login = postTask("userlogin.action", "username", "13800000001", "password", "secret");
		assertEquals(200, login.getStatusCode());
		JSONObject member = JSONObject.parseObject(login.getData()).getJSONObject("member");
		assertEquals("13800000001", member.getString("mobile"));
		assertNotNull(member.getLong("id"));
		// A successful login leaves a session id behind in HttpNetClient.
		assertNotNull(HttpNetClient.getSessionId());
	}

	@Test
	public void aWrongSmsCodeIsABusinessError() {
		call("SMSVerify/send.action", "mobile", "13800000002", "type", "1");
		assertEquals("business error: 验证码错误", call("reg.action", "mobile", "13800000002", "password", "secret", "code", "wrong"));
	}

	@Test
	public void aWrongPasswordGivesNoMember() {
		StandInServer.addStore("13800000003", "secret", "美容店");
		HttpAsyncTask.HttpResult login = postTask("userlogin.action", "username", "13800000003", "password", "other");
		assertEquals(200, login.getStatusCode());
		// A failed login still answers 200; the body carries no member object, and reading it is
		// expected to throw.
		try {
			JSONObject.parseObject(login.getData()).getJSONObject("member");
			fail("Login reads a failed login as a body that is no member");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void withoutASessionCherryLogsInAgain() {
		StandInServer.addStore("13800000004", "secret", "美容店");
		Cherry.setSetting("username", "13800000004");
		Cherry.setSetting("password", "secret");

		// With credentials in the settings but no session, the first request is refused with 403
		// and is not retried. The jsessionId setting then appearing shows Cherry logged in again
		// in the background, and the repeated request succeeds.
		HttpAsyncTask.HttpResult denied = postTask("myShopManager/storeListWithPost.action");
		assertEquals(403, denied.getStatusCode());
		await(() -> Cherry.getSetting().getString("jsessionId", null) != null);

		HttpAsyncTask.HttpResult stores = postTask("myShopManager/storeListWithPost.action");
		assertEquals(200, stores.getStatusCode());
		assertEquals("美容店", JSONArray.parseArray(stores.getData()).getJSONObject(0).getString("name"));
	}

	/** A RequestResultTask call as the register screen makes it; says which callback ran. */
	private String call(String path, String... params) {
		// An AtomicReference carries the outcome because the callbacks run off the test thread.
		AtomicReference<String> outcome = new AtomicReference<>();
		RequestResultTask task = new RequestResultTask() {
			@Override
			public void onSuccess(Object data) {
				outcome.set("success");
			}

			@Override
			public void onError(int statusCode, String response) {
				outcome.set("error " + statusCode);
			}

			@Override
			public void onBusinessError(int errorCode, String msg, Object data) {
				outcome.set("business error: " + msg);
			}
		};
		// params alternate key and value and are turned into a map by map().
		task.setUrl(API + path).setParams(map(params)).start();
		await(() -> outcome.get() != null);
		return outcome.get();
	}

	private HttpAsyncTask.HttpResult postTask(String path, String... params) {
		AtomicReference<HttpAsyncTask.HttpResult> result = new AtomicReference<>();
		new HttpAsyncTask() {
			@Override
			protected void onResult(HttpResult httpResult) {
				result.set(httpResult);
			}
		}.start(new HttpAsyncTask.HttpRequestParam(API + path, params.length == 0 ? null : map(params)));
		await(() -> result.get() != null);
		return result.get();
	}
}
