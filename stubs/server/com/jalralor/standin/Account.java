// Stand-in for the app's backend: account endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

class Account {
	static void register() {
		StandInServer.open("/getAppLatestVersion.action", r -> {
			JSONObject v = r.db.where("appVersion", o -> Db.eq(o.get("appName"), r.p("appName"))).stream()
					.max(Comparator.comparing(o -> o.getIntValue("versionCode"))).orElse(null);
			return v == null ? "" : Db.out(v, "file");
		});
		StandInServer.open("/appVersion/download.action", r -> {
			JSONObject v = r.db.get("appVersion", r.p("id"));
			return v == null ? Reply.text(404, "") : new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(new File(v.getString("file")).toPath()));
		});
		StandInServer.open("/userlogin.action", r -> {
			String name = r.p("username");
			JSONObject m = r.db.first("member", o -> (Db.eq(o.get("loginName"), name) || Db.eq(o.get("mobile"), name))
					&& Db.eq(o.get("password"), r.params.get("password")));
			if (m == null) {
				return "用户名或密码错误";
			}
			r.login(m);
			JSONObject o = new JSONObject();
			o.put("member", member(m));
			o.put("storeCount", r.db.where("employee", e -> Db.eq(e.get("memberId"), m.get("id")) && !e.getBooleanValue("quit")).size());
			return o;
		});
		StandInServer.open("/reg.action", r -> {
			String mobile = r.p("mobile"), password = r.p("password");
			if (mobile == null || password == null) {
				return Reply.fail("手机号和密码不能为空");
			}
			if (r.db.one("member", "mobile", mobile) != null) {
				return Reply.fail("该手机号已注册");
			}
			if (!checkCode(r.db, mobile, 1, r.p("code"))) {
				return Reply.fail("验证码错误");
			}
			addMember(r.db, mobile, password);
			return Reply.ok(null);
		});
		StandInServer.open("/resetPassword.action", r -> {
			JSONObject m = r.db.one("member", "mobile", r.p("mobile"));
			if (m == null) {
				return Reply.fail("该手机号未注册");
			}
			if (r.p("password") == null) {
				return Reply.fail("密码不能为空");
			}
			if (!checkCode(r.db, r.p("mobile"), 2, r.p("code"))) {
				return Reply.fail("验证码错误");
			}
			m.put("password", r.p("password"));
			xmpp(m);
			return Reply.ok(null);
		});
		StandInServer.open("/SMSVerify/send.action", r -> {
			String mobile = r.p("mobile");
			int type = r.i("type", 1);
			boolean known = r.db.one("member", "mobile", mobile) != null;
			if (mobile == null || !mobile.matches("1\\d{10}")) {
				return Reply.fail("手机号码格式不正确");
			}
			if (type == 1 && known) {
				return Reply.fail("该手机号已注册");
			}
			if (type == 2 && !known) {
				return Reply.fail("该手机号未注册");
			}
			if (type == 3) {
				r.member();
			}
			String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
			r.db.smsCodes.put(type + "/" + mobile, code);
			// The code is only printed to standard output here and no text message goes to the
			// phone, unlike the real SMS verify endpoint, which delivers it; read the code from
			// this log line to register, reset a password or create a customer.
			System.out.println("[stand-in SMS] to " + mobile + " (type " + type + "): " + code);
			return Reply.ok(60);
		});
	}

	/** Whether the code is the one last sent to the mobile for the type; a matched code is used up. */
	static boolean checkCode(Db db, String mobile, int type, String code) {
		return code != null && db.smsCodes.remove(type + "/" + mobile, code);
	}

	static JSONObject addMember(Db db, String mobile, String password) {
		JSONObject m = new JSONObject();
		m.put("mobile", mobile);
		m.put("loginName", mobile);
		m.put("name", mobile);
		m.put("nickName", mobile);
		m.put("password", password);
		xmpp(m);
		return db.add("member", m);
	}

	/** The member's chat account (login name, same password) as a prosody account file in the dir -Dstandin.xmpp.accounts names, if set. */
	static void xmpp(JSONObject m) {
		String dir = System.getProperty("standin.xmpp.accounts");
		if (dir == null || m.get("loginName") == null || m.get("password") == null) {
			return;
		}
		StringBuilder name = new StringBuilder(), password = new StringBuilder();
		for (byte b : m.getString("loginName").toLowerCase().getBytes(StandardCharsets.UTF_8)) {
			name.append(Character.isLetterOrDigit(b) ? String.valueOf((char) b) : String.format("%%%02x", b & 0xff));
		}
		for (byte b : m.getString("password").getBytes(StandardCharsets.UTF_8)) {
			password.append('\\').append(b & 0xff);
		}
		try {
			Files.createDirectories(Path.of(dir));
			Files.writeString(Path.of(dir, name + ".dat"), "return { [\"password\"] = \"" + password + "\" };\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The member as the app reads it (no password). */
	static JSONObject member(JSONObject m) {
		return Db.out(m, "password", "lastStoreId");
	}

	static JSONObject addVersion(Db db, int versionCode, String versionName, File apk) {
		JSONObject v = new JSONObject();
		v.put("appName", "JalraLor");
		v.put("versionCode", versionCode);
		v.put("versionName", versionName);
		v.put("description", "版本 " + versionName);
		v.put("file", apk.getAbsolutePath());
		db.add("appVersion", v);
		v.put("url", "http://api.example:8616/appVersion/download.action?id=" + v.get("id"));
		return v;
	}
}
