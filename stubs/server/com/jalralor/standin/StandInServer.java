// Stand-in for the app's backend web API (the real one can't be had): one in-memory HTTP server on 127.0.0.1:8616 for every *.example host.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tests: StandInServer.start() / stop() (each start begins with empty records). Alone:
 * java -cp classes:fastjson.jar com.jalralor.standin.StandInServer [--port=N] [--version=CODE:NAME:APK]
 * [--store=MOBILE:PASSWORD:STORENAME[:PERM,PERM...]]. The port may also be set with -Dstandin.port.
 */
public class StandInServer {
	public interface Action {
		Object run(Req r) throws Exception;
	}

	private static final Map<String, Action> routes = new HashMap<>();
	private static final Set<String> openPaths = new HashSet<>();
	/** Guards the records: requests and the Java methods below take turns. */
	private static final Object LOCK = new Object();
	private static HttpServer server;
	private static volatile Db db;

	static {
		// one class per module of the web API
		// endpoints of the screens written this session; a module registered later takes over a path
		CatalogueScreens.register();
		CustomerScreens.register();
		Account.register();
		Area.register();
		MyShop.register();
		BusinessApply.register();
		Crm.register();
		Advert.register();
		StoreActivity.register();
		Vote.register();
		StoreInfo.register();
		Employee.register();
		DeptRoleMember.register();
		Evaluate.register();
		Notice.register();
		Expense.register();
		Images.register();
		MemberCard.register();
		Prestore.register();
		Business.register();
		Order.register();
		Promo.register();
		StoreService.register();
		StoreCommodity.register();
		StorePackage.register();
		Customer.register();
		Archives.register();
		ServiceDiary.register();
		Diagnosis.register();
		PersonalFile.register();
		Reservation.register();
		Duang.register();
		ReportForm.register();
	}

	/** An endpoint that needs a session (403 page without one). */
	public static void on(String path, Action a) {
		routes.put(path, a);
	}

	/** An endpoint called before login. */
	public static void open(String path, Action a) {
		routes.put(path, a);
		openPaths.add(path);
	}

	public static synchronized void start() {
		start(Integer.getInteger("standin.port", 8616));
	}

	public static synchronized void start(int port) {
		stop();
		Db fresh = new Db();
		Area.seed(fresh);
		Crm.seed(fresh);
		db = fresh;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", StandInServer::serve);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		Reply reply;
		String cookie = null;
		synchronized (LOCK) {
			try {
				Req r = new Req(ex, db);
				Action a = routes.get(r.path);
				if (a == null) {
					reply = Reply.text(404, "no such path: " + r.path);
				} else if (!r.signedIn() && !openPaths.contains(r.path)) {
					reply = Reply.needLogin();
				} else {
					try {
						reply = Reply.of(a.run(r));
					} catch (Req.Fail f) {
						reply = Reply.of(f.answer);
					}
					cookie = r.setCookie;
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply = Reply.text(500, "stand-in error: " + e);
			}
		}
		if (cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", cookie);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** The code the SMS sign-in service last sent to the mobile for the type (1 register, 2 reset, 3 consult). */
	public static String smsCode(String mobile, int type) {
		synchronized (LOCK) {
			return db.smsCodes.get(type + "/" + mobile);
		}
	}

	/** Forgets every session, as the real server does when they time out. */
	public static void expireSessions() {
		synchronized (LOCK) {
			db.sessions.clear();
		}
	}

	/** The version getAppLatestVersion serves, with the apk its url downloads. */
	public static JSONObject setLatestVersion(int versionCode, String versionName, File apk) {
		synchronized (LOCK) {
			return Account.addVersion(db, versionCode, versionName, apk);
		}
	}

	/** A record that only other systems make (the members' app: reservations, ratings), stored as they would store it. */
	public static JSONObject add(String kind, JSONObject record) {
		synchronized (LOCK) {
			return db.add(kind, record);
		}
	}

	/** A store opened by the member of this mobile (registered with the password if new); the owner's role has the given permissions, all of them if none. */
	public static JSONObject addStore(String mobile, String password, String storeName, String... functions) {
		synchronized (LOCK) {
			JSONObject member = db.one("member", "mobile", mobile);
			if (member == null) {
				member = Account.addMember(db, mobile, password);
			}
			JSONObject store = new JSONObject();
			store.put("storeName", storeName);
			return MyShop.open(db, member, store, functions.length == 0 ? Employee.ALL_FUNCTIONS : Arrays.asList(functions));
		}
	}

	public static void main(String[] args) {
		Map<String, String> a = new HashMap<>();
		for (String arg : args) {
			String[] kv = arg.replaceFirst("^--", "").split("=", 2);
			a.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		int port = a.containsKey("port") ? Integer.parseInt(a.get("port")) : Integer.getInteger("standin.port", 8616);
		start(port);
		if (a.containsKey("version")) {
			String[] v = a.get("version").split(":", 3);
			setLatestVersion(Integer.parseInt(v[0]), v[1], new File(v[2]));
		}
		if (a.containsKey("store")) {
			String[] s = a.get("store").split(":");
			addStore(s[0], s[1], s[2], s.length > 3 ? s[3].split(",") : new String[0]);
		}
		System.out.println("stand-in server on 127.0.0.1:" + port);
	}
}
