package com.jalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.LauncherActivity;
import com.jalralor.crm.activity.MainActivity;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.net.HttpNetClient;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.smack.ChatMessage;
import com.jalralor.standin.StandInServer;
import com.jalralor.utils.BucketHelper;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app as Android does, in Robolectric, against the stand-in server: screens are
 * opened from the intents the app starts, and each test starts as a new process.
 */
public abstract class AppSupport {
	public static final String API = "http://api.example:8616/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A new process: the stand-in server started empty, no cookies and nobody logged in. */
	@Before
	public void freshStart() {
		StandInServer.start();
		((DefaultHttpClient) HttpNetClient.getHttpClient()).getCookieStore().clear();
		Config.setMemberObj(null);
		Config.setStoreObj(null);
		Config.setEmployeeObj(null);
		Config.setStoreCount(0);
		FunctionCache.load(new ArrayList<String>());
	}

	/** Waits for the tasks still running, then stops the stand-in server: a task left running would answer into the next test. */
	@After
	public void shutDown() {
		awaitTasks();
		StandInServer.stop();
	}

	/** Starts the app from its launcher and opens the screen it goes to. */
	public static <T extends Activity> T launch() {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		return next();
	}

	/** Starts the app with the member's saved login: MainActivity, outside any store. */
	public static MainActivity launchAs(String mobile) {
		Cherry.setSetting("username", mobile);
		Cherry.setSetting("password", "secret");
		Cherry.setSetting("autologin", true);
		return launch();
	}

	/** Waits for the app to start a screen, then opens it as Android would and waits, as its user, for what it loads. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			System.out.println("screen: " + cls.getSimpleName());
			T screen = Robolectric.buildActivity(cls, intent).setup().get();
			awaitTasks();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The owner of a new store (every permission unless named) starts the app with his saved login and enters the store. */
	public static MainActivity ownerInStore(String mobile, String... functions) {
		StandInServer.addStore(mobile, "secret", "美容店", functions);
		MainActivity main = launchAs(mobile);
		enterStore(main);
		return main;
	}

	/** Turns the screen: Android saves the activity's state, destroys it and creates it again from that state; the new one, loaded. */
	public static <T extends Activity> T turn(T screen) {
		ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		T turned = controller.recreate().get();
		awaitTasks();
		return turned;
	}

	/** Taps the first store of the 店铺 tab's list; the store's tab 店铺 is shown. */
	public static FragmentShop enterStore(MainActivity main) {
		ListView stores = list(main, R.id.pullToRefreshListView1);
		stores.performItemClick(null, 0, stores.getItemIdAtPosition(0));
		await(() -> Config.getStoreObj() != null && title(main).equals(Config.getStoreObj().getString("storeName")));
		click(main, R.id.rb3);
		return shown(main, FragmentShop.class);
	}

	/** The owner of a new store (every permission) starts the app in it: MainActivity logs into the last store. */
	public static MainActivity inNewStore(String mobile) {
		loginToNewStore(mobile);
		return main();
	}

	/** MainActivity as the member finds it: logged into the store he last used. */
	public static MainActivity main() {
		return inStore(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** Waits until MainActivity has logged into the store 美容店 by itself. */
	public static MainActivity inStore(MainActivity main) {
		await(() -> title(main).equals("美容店"));
		return main;
	}

	public static String title(Activity main) {
		return text(main, R.id.main_title);
	}

	/** Waits until the fragment of the class is the one MainActivity shows. */
	public static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
		await(() -> main.getFragmentManager().getFragments().stream().anyMatch(f -> cls.isInstance(f) && f.isVisible()));
		return main.getFragmentManager().getFragments().stream().filter(f -> cls.isInstance(f) && f.isVisible()).map(cls::cast).findFirst().get();
	}

	/** Taps the tab, then the row of the fragment it shows, and opens the screen the row starts. */
	public static <T extends Activity> T open(MainActivity main, int tab, int row) {
		click(main, tab);
		find(main, row).performClick();
		return next();
	}

	public static View view(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(Activity a, int id) {
		await(() -> a.findViewById(id) != null);
		return (T) a.findViewById(id);
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Types the text into the view, which must take typing. */
	public static void type(Activity a, int id, String text) {
		TextView v = (TextView) a.findViewById(id);
		assertTrue(a.getResources().getResourceEntryName(id) + " takes no typing", v.onCheckIsTextEditor());
		v.setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** The list of a pull-to-refresh view, once its rows are loaded. */
	public static ListView list(Activity a, int id) {
		ListView list = ((PullToRefreshListView) find(a, id)).getRefreshableView();
		await(() -> list.getAdapter() != null && rows(list) > 0);
		return list;
	}

	/** The list's rows without its header and footer. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	public static View row(ListView list, int i) {
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	public static void tap(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}

	/** Long-presses the row; the list of the menu it pops up, if any. */
	public static ListView longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		return popupMenu();
	}

	/** The list of the menu that popped up last. */
	public static ListView popupMenu() {
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return menu == null ? null : menu.getContentView().findViewById(R.id.menu_list);
	}

	/** Picks the item of the menu that popped up last. */
	public static void choose(int position) {
		popupMenu().performItemClick(null, position, position);
	}

	public static void choose(String item) {
		ListView items = popupMenu();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(String.valueOf(((Map<?, ?>) items.getItemAtPosition(i)).get("text")))) {
				items.performItemClick(null, i, i);
			}
		}
	}

	/** Taps the latest alert's positive button; AlertDialog hands the tap on through the main looper. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the input dialog just shown and confirms it. */
	public static void input(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.et_text)).setText(text);
		d.findViewById(R.id.btn_ok).performClick();
	}

	public static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Hands the result of a screen started for one back to its caller, as Android does when it finishes. */
	public static void returnResult(Activity caller, Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Picks a photo for the image view from the album, as SelectPhotoDialog and SelectImage do. */
	public static void pickPhoto(Activity a, int imageView, String path) throws IOException {
		click(a, imageView);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
		Intent album = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, picked(png(path)));
	}

	/** Writes a small PNG at the path, as the camera, the cropper or the gallery leave one. */
	public static String png(String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	/** SelectImage's answer for the picked files. */
	public static Intent picked(String... paths) {
		ArrayList<BucketHelper.ImageItem> images = new ArrayList<BucketHelper.ImageItem>();
		for (String path : paths) {
			BucketHelper.ImageItem ii = new BucketHelper.ImageItem();
			ii.imageId = path;
			ii.imagePath = path;
			images.add(ii);
		}
		return new Intent().putExtra("images", images);
	}

	/** The activity's location manager, its network provider on. */
	public static ShadowLocationManager location(Activity a) {
		ShadowLocationManager location = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return location;
	}

	public static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	/** Runs the main looper (its clock too) until the condition holds: the screens' tasks work on background threads. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			LockSupport.parkNanos(5000000);
		}
	}

	/** Waits until the background tasks are done and their results handled, a list's delayed first refresh (up to 500 ms) included. */
	public static void awaitTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idleFor(Duration.ofMillis(600));
		// a task just handed to an idle worker shows neither queued nor active: the pool must look idle three times running
		int[] quiet = { 0 };
		await(() -> {
			Duration due = main.getNextScheduledTaskTime();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && (due.isZero() || due.toMillis() > SystemClock.uptimeMillis() + 50);
			quiet[0] = idle ? quiet[0] + 1 : 0;
			return quiet[0] == 3;
		});
	}

	/** Logs the member (password "secret") in and keeps him as the logged-in member, as Login does. */
	public static void logIn(String mobile) {
		Config.setMemberObj(JSON.parseObject(post("userlogin.action", "username", mobile, "password", "secret")).getJSONObject("member"));
	}

	/** Opens a store on the stand-in server and logs its owner into it as Login and MainActivity do. */
	public static void loginToNewStore(String mobile, String... functions) {
		JSONObject store = StandInServer.addStore(mobile, "secret", "美容店", functions);
		logIn(mobile);
		HttpNetClient.saveSessionId(HttpNetClient.getSessionId());
		JSONObject o = JSON.parseObject(post("myShopManager/loginToStore.action", "storeId", store.getString("id")));
		Config.setStoreObj(o.getJSONObject("store"));
		Config.setEmployeeObj(o.getJSONObject("employee"));
		FunctionCache.load(o.getJSONArray("functions").toJavaList(String.class));
	}

	/** A call to the stand-in server through the app's HTTP client; the body of its 200 answer. */
	public static String post(String path, String... params) {
		HttpAsyncTask.HttpResult r = HttpNetClient.post(API + path, map(params));
		assertEquals(r.getData(), 200, r.getStatusCode());
		return r.getData();
	}

	/** The request parameters of the name, value pairs. */
	public static Map<String, String> map(String... params) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return map;
	}

	/** A customer of the logged-in store, created as AddMemberCard creates one. */
	public static JSONObject createCustomer(String name, String mobile) {
		JSONObject c = new JSONObject();
		c.put("name", name);
		c.put("mobile", mobile);
		c.put("sex", "女");
		c.put("birthday", "1990-05-20");
		c.put("storeNumber", Config.getStoreObj().get("number"));
		return JSON.parseObject(post("crmStoreCustomerManage/createCustomer.action", "jsonCustomer", c.toJSONString())).getJSONObject("data");
	}

	/** A member card opened for the customer with a cash recharge, as AddMemberCard opens one. */
	public static JSONObject openCard(JSONObject customer, String amount) {
		JSONObject card = new JSONObject();
		card.put("name", "金卡");
		card.put("serviceDiscount", 90);
		card.put("commodityDiscount", 100);
		card.put("customerNumber", customer.get("number"));
		card.put("holderName", customer.get("name"));
		JSONObject recharge = new JSONObject();
		recharge.put("amount", amount);
		recharge.put("givingAmount", 0);
		String body = post("crmMemberCardManage/addMemberCard.action", "jsonMemberCard", card.toJSONString(), "needPayAmount", amount,
				"jsonRechargeHistory", recharge.toJSONString(), "jsonPaymentRecords", "[{\"paymentMode\":\"现金\",\"amount\":" + amount + "}]",
				"empId", Config.getEmployeeObj().getString("id"));
		return JSON.parseObject(body).getJSONObject("data");
	}

	/** A service of the store with its types (name, price, ...), stored as AddService stores it; its row. */
	public static JSONObject service(String name, String... types) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < types.length; i += 2) {
			JSONObject t = new JSONObject();
			t.put("serviceType", types[i]);
			t.put("price", types[i + 1]);
			arr.add(t);
		}
		JSONObject s = new JSONObject();
		s.put("serviceName", name);
		s.put("serviceType", types[0]);
		s.put("servicePrice", types[1]);
		s.put("state", 1);
		return JSON.parseObject(post("crmStoreServiceManage/addStoreService.action", "jsonStoreService", s.toJSONString(),
				"jsonStoreServiceTypes", arr.toJSONString())).getJSONObject("storeService");
	}

	/** The store's owner hires the member of the mobile (password "secret") as a 美容师 with the staff role. */
	public static JSONObject hire(String mobile, String name, String loginName) {
		JSONArray roles = JSON.parseObject(post("crmRoleManage/storeRoleList.action")).getJSONArray("rows");
		Object staff = roles.stream().map(JSONObject.class::cast).filter(r -> "员工".equals(r.get("name"))).findFirst().get().get("id");
		JSONObject e = new JSONObject();
		e.put("name", name);
		e.put("sex", "女");
		e.put("mobile", mobile);
		e.put("post", "美容师");
		return JSON.parseObject(post("crmEmployeeManage/addEmployee.action", "jsonStoreEmployee", e.toJSONString(),
				"jsonUser", "{\"loginName\":\"" + loginName + "\",\"password\":\"secret\"}", "jsonRoleIds", "[" + staff + "]"));
	}

	/**
	 * Signs in a member for the chat screens and gives ChatMessageDao a new database: its singleton
	 * outlives the Robolectric environment that closes the previous one.
	 */
	public static void chatAs(String loginName) throws ReflectiveOperationException {
		JSONObject member = new JSONObject();
		member.put("loginName", loginName);
		member.put("number", "M" + loginName);
		member.put("nickName", loginName);
		Config.setMemberObj(member);
		Field instance = ChatMessageDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A message from the peer, stored as ShopSmackService stores it. */
	public static ChatMessage receive(String from, String nick, String text) {
		ChatMessage chat = new ChatMessage();
		chat.setDirection(ChatMessage.DIRECTION_IN);
		chat.setRead(0);
		chat.setTo(from);
		chat.setToNumber("M" + from);
		chat.setNick(nick);
		chat.setMessage(text);
		chat.setTime(new Date());
		ChatMessageDao.getInstance(RuntimeEnvironment.getApplication()).save(chat);
		return chat;
	}
}
