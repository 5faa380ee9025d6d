// Stand-in for the app's backend: one request to the stand-in server (form, query and multipart parameters, session).
package com.jalralor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {
	public final String path;
	public final Db db;
	public final Map<String, String> params = new HashMap<>();
	/** Multipart file parts by name (the app sends one, "file"). */
	public final Map<String, byte[]> files = new HashMap<>();
	Db.Session session;
	String setCookie;

	Req(HttpExchange ex, Db db) throws IOException {
		this.db = db;
		path = ex.getRequestURI().getPath();
		form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/")) {
			multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		} else {
			form(new String(body, StandardCharsets.UTF_8));
		}
		for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (session == null && kv.length == 2 && kv[0].equals("JSESSIONID")) {
					session = db.sessions.get(kv[1]);
				}
			}
		}
	}

	/** x-www-form-urlencoded; a bare name (a null value in the app) counts as absent. */
	private void form(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
	}

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private void multipart(byte[] b, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(b, delim, 0);
		while (at >= 0) {
			int start = at + delim.length + 2;
			int next = indexOf(b, delim, start);
			int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || head < 0) {
				break;
			}
			String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(b, head + 4, next - 2);
			Matcher m = NAME.matcher(headers);
			if (m.find()) {
				if (headers.contains("filename=")) {
					files.put(m.group(1), content);
				} else {
					params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The parameter, or null when absent, blank or the text "null" (image URLs carry it). */
	public String p(String name) {
		String v = params.get(name);
		return v == null || v.isBlank() || v.equals("null") ? null : v.trim();
	}

	public Long l(String name) {
		String v = p(name);
		return v == null ? null : Long.valueOf(v);
	}

	public int i(String name, int def) {
		String v = p(name);
		return v == null ? def : Integer.parseInt(v);
	}

	public JSONObject json(String name) {
		String v = p(name);
		JSONObject o = v == null ? null : JSON.parseObject(v);
		return o == null ? new JSONObject() : o;
	}

	public JSONArray arr(String name) {
		String v = p(name);
		JSONArray a = v == null ? null : JSON.parseArray(v);
		return a == null ? new JSONArray() : a;
	}

	/** The page of items by the form params page (1-based) and rows; all of them without rows. */
	public <T> List<T> page(List<T> all) {
		return page(all, p("page"), p("rows"));
	}

	public static <T> List<T> page(List<T> all, Object page, Object rows) {
		if (rows == null || page == null) {
			return all;
		}
		int n = Integer.parseInt(rows.toString()), from = (Integer.parseInt(page.toString()) - 1) * n;
		return from >= all.size() ? List.of() : all.subList(Math.max(0, from), Math.min(all.size(), from + n));
	}

	/** Sorted by the comma lists sort (field names) and order (asc/desc), as the app sends them. */
	public static List<JSONObject> sort(List<JSONObject> list, String sort, String order) {
		if (sort == null) {
			return list;
		}
		String[] keys = sort.split(","), orders = order == null ? new String[0] : order.split(",");
		Comparator<JSONObject> c = (a, b) -> 0;
		for (int i = 0; i < keys.length; i++) {
			String k = keys[i].trim();
			Comparator<JSONObject> byKey = Comparator.comparing(o -> (Comparable) o.get(k), Comparator.nullsFirst(Comparator.naturalOrder()));
			c = c.thenComparing(i < orders.length && orders[i].trim().equals("desc") ? byKey.reversed() : byKey);
		}
		list.sort(c);
		return list;
	}

	/** Starts a new session for the member; its JSESSIONID cookie goes out with the answer. */
	public void login(JSONObject member) {
		session = new Db.Session(UUID.randomUUID().toString().replace("-", ""), member.getLongValue("id"));
		db.sessions.put(session.id, session);
		setCookie = "JSESSIONID=" + session.id + "; Path=/";
	}

	public boolean signedIn() {
		return session != null;
	}

	public JSONObject member() {
		if (session == null) {
			throw new Fail(Reply.needLogin());
		}
		return db.get("member", session.memberId);
	}

	public JSONObject store() {
		member();
		JSONObject s = db.get("store", session.storeId);
		if (s == null) {
			throw new Fail(Reply.text(500, "请先登录到店铺"));
		}
		return s;
	}

	/** The row if it belongs to the session's store (404 with the text otherwise). */
	public JSONObject ofStore(JSONObject row, String missing) {
		if (row == null || !Db.eq(row.get("storeId"), store().get("id"))) {
			throw new Fail(Reply.text(404, missing));
		}
		return row;
	}

	public JSONObject employee() {
		store();
		return db.get("employee", session.employeeId);
	}

	public Db.Session session() {
		member();
		return session;
	}

	/** Ends the handler with the given answer (any value a handler may return). */
	public static class Fail extends RuntimeException {
		final Object answer;

		public Fail(Object answer) {
			super(null, null, false, false);
			this.answer = answer;
		}
	}
}
