// Stand-in for the app's backend: the answer shapes of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** What a handler may return: this, a String (text, e.g. the plain code "0"), byte[] (an image) or any JSON value. */
public class Reply {
	/** Shape F: plain text "0" is success, any other text is the error shown to the user. */
	public static final String OK = "0";

	final int status;
	final String type;
	final byte[] body;

	public Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** The page HttpNetClient.needLogin looks for: both marks after index 0. */
	public static Reply needLogin() {
		return new Reply(403, "text/html; charset=UTF-8",
				"<html><head><title>403错误信息页面</title></head><body>请先login</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	static Reply of(Object o) {
		if (o instanceof Reply) {
			return (Reply) o;
		}
		if (o == null) {
			return text(200, "");
		}
		if (o instanceof String) {
			return text(200, (String) o);
		}
		if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			boolean png = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
			return new Reply(200, png ? "image/png" : "image/jpeg", b);
		}
		return new Reply(200, "application/json; charset=UTF-8",
				JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
	}

	/** Shape C, net.RequestResult: result 0 ok, 1 business error (msg shown). */
	public static JSONObject rr(int result, String msg, Object data) {
		JSONObject o = new JSONObject();
		o.put("result", result);
		o.put("errorCode", result);
		o.put("msg", msg);
		o.put("data", data);
		return o;
	}

	public static JSONObject ok(Object data) {
		return rr(0, null, data);
	}

	public static JSONObject fail(String msg) {
		return rr(1, msg, null);
	}

	/** Shape B, {total, rows}. */
	public static JSONObject rows(List<?> rows) {
		JSONObject o = new JSONObject();
		o.put("total", rows.size());
		o.put("rows", rows);
		return o;
	}

	/** Shape D: {info:"ok", key:value}; pass key null for a bare ok. */
	public static JSONObject info(String key, Object value) {
		return envelope("info", "ok", key, value);
	}

	/** Shape E: {type:"info", key:value}. */
	public static JSONObject type(String key, Object value) {
		return envelope("type", "info", key, value);
	}

	/** The error form of D ("info") or E ("type"). */
	public static JSONObject error(String envelope, String msg) {
		return envelope(envelope, "error", "msg", msg);
	}

	private static JSONObject envelope(String name, String state, String key, Object value) {
		JSONObject o = new JSONObject();
		o.put(name, state);
		if (key != null) {
			o.put(key, value);
		}
		return o;
	}
}
