// Stand-in for the app's backend: the in-memory records of the stand-in server, per kind.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Records are JSONObjects; kinds that images refer to are named as the image category (member, employee, service ...). */
public class Db {
	private final Map<String, List<JSONObject>> kinds = new HashMap<>();
	private final Map<String, Long> seq = new HashMap<>();
	final Map<Long, byte[]> blobs = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, String> smsCodes = new HashMap<>();

	public List<JSONObject> all(String kind) {
		return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	/** Assigns id and, unless given, a number (digits never equal to an id). */
	public JSONObject add(String kind, JSONObject o) {
		long id = seq.merge(kind, 1L, Long::sum);
		o.put("id", id);
		o.putIfAbsent("number", String.valueOf(100000000L + id));
		o.putIfAbsent("createTime", System.currentTimeMillis());
		all(kind).add(o);
		return o;
	}

	public List<JSONObject> where(String kind, Predicate<JSONObject> p) {
		return all(kind).stream().filter(p).collect(Collectors.toList());
	}

	public JSONObject first(String kind, Predicate<JSONObject> p) {
		return all(kind).stream().filter(p).findFirst().orElse(null);
	}

	/** First record whose key has the value, compared as text (ids arrive as strings or numbers). */
	public JSONObject one(String kind, String key, Object value) {
		return value == null ? null : first(kind, o -> eq(o.get(key), value));
	}

	public JSONObject get(String kind, Object id) {
		return one(kind, "id", id);
	}

	/** By id or by number: the app addresses several kinds both ways. */
	public JSONObject find(String kind, Object idOrNumber) {
		JSONObject o = get(kind, idOrNumber);
		return o != null ? o : one(kind, "number", idOrNumber);
	}

	public boolean remove(String kind, Object id) {
		return all(kind).removeIf(o -> eq(o.get("id"), id));
	}

	public static boolean eq(Object a, Object b) {
		return a != null && b != null && Objects.equals(String.valueOf(a), String.valueOf(b));
	}

	/** A copy without the given keys, for answers. */
	public static JSONObject out(JSONObject o, String... hidden) {
		if (o == null) {
			return null;
		}
		JSONObject c = (JSONObject) o.clone();
		for (String h : hidden) {
			c.remove(h);
		}
		return c;
	}

	/** Session of one JSESSIONID: the member, and after loginToStore the store and employee. */
	public static class Session {
		final String id;
		final long memberId;
		Long storeId;
		Long employeeId;

		Session(String id, long memberId) {
			this.id = id;
			this.memberId = memberId;
		}
	}
}
