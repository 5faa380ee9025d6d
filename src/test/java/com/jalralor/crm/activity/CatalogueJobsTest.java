package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.await;
import static com.jalralor.AppSupport.click;
import static com.jalralor.AppSupport.launch;
import static com.jalralor.AppSupport.next;
import static com.jalralor.AppSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.pulltorefresh.PullToRefreshGridView;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Services, commodities, the picker, packages and the catalogue tab (jobs.md §3, 21-24). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {
	private static final String MOBILE = "13800000121";

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void addsAServiceSeesItsDetailAndTakesACommodityOffSale() throws Exception {
		MainActivity main = ownerInStore();
		Screens2Support.post("crmStoreCommodityManage/addStoreCommodity.action", "jsonStoreCommodity", "{\"commodityName\":\"补水面膜\"}",
				"jsonStoreCommodityModels", "[{\"modelName\":\"10片装\",\"price\":\"99\"}]");
		click(main, R.id.serviceCommodityManage);
		ServiceCommodityManage manage = next();
		click(manage, R.id.add);
		AddService add = next();
		type(add, R.id.name, "洗发");
		type(add, R.id.type, "普通");
		type(add, R.id.price, "30");
		Screens1Support.png(Config.CROP_TEMP_FILE);
		add.onActivityResult(5, Activity.RESULT_OK, null);
		shadowOf(add).clickMenuItem(R.id.ok);
		await(add::isFinishing);
		returnResult(manage, add);
		ListView services = list(manage, R.id.lv_service);
		await(() -> services.getCount() == 1);
		services.performItemClick(null, 0, 0);
		DetailService detail = next();
		await(() -> text(detail, R.id.name).equals("洗发"));

		click(manage, R.id.btn_product);
		await(() -> manage.findViewById(R.id.lv_commodity) != null);
		ListView commodities = list(manage, R.id.lv_commodity);
		await(() -> commodities.getChildCount() == 1);
		commodities.getOnItemLongClickListener().onItemLongClick(commodities, null, 0, 0);
		choose(latestPopup(), 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "商品下架成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, commodities.getChildAt(0).findViewById(R.id.stop_sell).getVisibility());
	}

	@Test
	public void withCommodityRightsOnlyTheScreenOpensAndOnlyCommoditiesCanBeAdded() {
		MainActivity main = ownerInStore("STORE_COMMODITY_MANAGE", "ADD_STORE_COMMODITY");
		click(main, R.id.serviceCommodityManage);
		ServiceCommodityManage manage = next();
		assertEquals(View.GONE, ((View) manage.findViewById(R.id.lv_service).getParent()).findViewById(R.id.add).getVisibility());
		click(manage, R.id.btn_product);
		await(() -> manage.findViewById(R.id.lv_commodity) != null);
		assertEquals(View.VISIBLE, ((View) manage.findViewById(R.id.lv_commodity).getParent()).findViewById(R.id.add).getVisibility());
	}

	@Test
	public void thePickerReturnsTheChosenServiceTypeAndAPackage() {
		MainActivity main = ownerInStore();
		JSONObject off = service("旧项目", "普通", "20");
		Screens2Support.post("crmStoreServiceManage/changeState.action", "serviceNumber", off.getString("number"), "state", "2");
		JSONObject wash = service("洗发", "普通", "30", "精致", "50");
		storePackage("洗护套餐", wash);
		click(main, R.id.rb4);
		await(() -> main.findViewById(R.id.checkout) != null);
		click(main, R.id.checkout);
		Checkout checkout = next();

		click(checkout, R.id.add_item);
		ServiceCommodityManage picker = next();
		ListView services = list(picker, R.id.lv_service);
		await(() -> services.getCount() == 2);
		services.performItemClick(null, 0, 0);
		await(() -> "该服务已下架".equals(ShadowToast.getTextOfLatestToast()));
		services.performItemClick(null, 1, 0);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		returnResult(checkout, picker);

		click(checkout, R.id.add_package);
		ShopPackageManage packages = next();
		assertNull(shadowOf(packages).getOptionsMenu().findItem(R.id.add));
		ListView rows = (ListView) packages.findViewById(R.id.packageListView);
		await(() -> rows.getCount() == 1);
		rows.performItemClick(null, 0, 0);
		returnResult(checkout, packages);

		ListView items = (ListView) checkout.findViewById(R.id.lv_item);
		JSONObject service = (JSONObject) items.getAdapter().getItem(0), pkg = (JSONObject) items.getAdapter().getItem(1);
		assertEquals("精致", service.getString("serviceType"));
		assertEquals(50, service.getIntValue("servicePrice"));
		assertEquals("洗护套餐", pkg.getString("titleName"));
	}

	@Test
	public void addsAPackageOfAPickedServiceThenModifiesItAndTakesItOffSale() throws Exception {
		MainActivity main = ownerInStore();
		service("洗发", "普通", "30");
		click(main, R.id.shopPackageManage);
		ShopPackageManage manage = next();
		shadowOf(manage).clickMenuItem(R.id.add);
		AddShopPackage add = next();
		Screens1Support.png(Config.CROP_TEMP_FILE);
		add.onActivityResult(5, Activity.RESULT_OK, null);
		type(add, R.id.packageName, "洗护套餐");
		click(add, R.id.btn_add_item);
		ServiceCommodityManage picker = next();
		ListView services = list(picker, R.id.lv_service);
		await(() -> services.getCount() == 1);
		services.performItemClick(null, 0, 0);
		await(picker::isFinishing);
		returnResult(add, picker);
		assertEquals("30.00", text(add, R.id.packageRegularPrice));
		type(add, R.id.packagePrice, "25");
		shadowOf(add).clickMenuItem(R.id.ok);
		await(add::isFinishing);
		returnResult(manage, add);

		ListView rows = (ListView) manage.findViewById(R.id.packageListView);
		await(() -> rows.getCount() == 1);
		rows.performItemClick(null, 0, 0);
		DetailPackage detail = next();
		LinearLayout items = (LinearLayout) detail.findViewById(R.id.packageItemList);
		await(() -> items.getChildCount() == 1);
		assertEquals("洗护套餐", text(detail, R.id.packageName));
		assertEquals("25.00", text(detail, R.id.packagePrice));

		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ModifyPackageActivity modify = next();
		await(() -> text(modify, R.id.packageName).equals("洗护套餐"));
		type(modify, R.id.packageName, "洗护双人套餐");
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		returnResult(manage, modify);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		await(() -> ((JSONObject) rows.getAdapter().getItem(0)).getIntValue("state") == 2);
		assertEquals("洗护双人套餐", ((JSONObject) rows.getAdapter().getItem(0)).getString("titleName"));
		JSONObject stored = JSON.parseObject(Screens2Support.post("crmStorePackageManage/storePackageList.action", "jsonParams", "{\"states\":[2]}"))
				.getJSONArray("rows").getJSONObject(0);
		assertEquals("洗护双人套餐", stored.getString("titleName"));
	}

	@Test
	public void theCatalogueTabBuysAServiceOfAChosenTypeAndShowsAPackage() {
		MainActivity main = ownerInStore();
		JSONObject wash = service("洗发", "普通", "30", "精致", "50");
		storePackage("洗护套餐", wash);
		click(main, R.id.rb1);
		await(() -> main.findViewById(R.id.ptrl_service) != null);
		GridView services = ((PullToRefreshGridView) main.findViewById(R.id.ptrl_service)).getRefreshableView();
		await(() -> services.getChildCount() == 1);
		services.getChildAt(0).findViewById(R.id.btn_buy).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Checkout checkout = next();
		JSONObject item = (JSONObject) ((ListView) checkout.findViewById(R.id.lv_item)).getAdapter().getItem(0);
		assertEquals("洗发", item.getString("serviceName"));
		assertEquals("精致", item.getString("serviceType"));

		click(main, R.id.rb_package);
		GridView packages = ((PullToRefreshGridView) main.findViewById(R.id.ptrg_package)).getRefreshableView();
		await(() -> packages.getChildCount() == 1);
		packages.getChildAt(0).performClick();
		DetailPackage detail = next();
		await(() -> text(detail, R.id.packageName).equals("洗护套餐"));
	}

	/** A service of the store with its types (name, price, ...), stored as AddService stores it; its row. */
	static JSONObject service(String name, String... types) {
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
		return JSON.parseObject(Screens2Support.post("crmStoreServiceManage/addStoreService.action", "jsonStoreService", s.toJSONString(),
				"jsonStoreServiceTypes", arr.toJSONString())).getJSONObject("storeService");
	}

	/** A package of the service's first type, stored as AddShopPackage stores it. */
	static void storePackage(String title, JSONObject service) {
		JSONObject type = JSON.parseObject(Screens2Support.post("crmStoreServiceManage/getStoreServiceDetail.action", "serviceNumber",
				service.getString("number"))).getJSONArray("serviceTypes").getJSONObject(0);
		JSONObject item = new JSONObject();
		item.put("itemtype", "SERVICE");
		item.put("dataNumber", service.get("number"));
		item.put("dataTypeNumber", type.get("number"));
		item.put("itemNumber", 1);
		item.put("itemOriginalPrice", type.get("price"));
		item.put("itemPrice", type.get("price"));
		Screens2Support.post("crmStorePackageManage/addStorePackage.action", "packageJson", "{\"titleName\":\"" + title + "\",\"price\":\"25\"}",
				"packageItemJson", "[" + item.toJSONString() + "]");
	}

	/** The owner of a new store (every permission unless named), logged in from the app's start and into the store: MainActivity shows FragmentShop. */
	static MainActivity ownerInStore(String... functions) {
		AppSupport.freshStart();
		StandInServer.addStore(MOBILE, "secret", "美容店", functions);
		Cherry.setSetting("username", MOBILE);
		Cherry.setSetting("password", "secret");
		Cherry.setSetting("autologin", true);
		MainActivity main = launch();
		await(() -> main.findViewById(R.id.pullToRefreshListView1) != null);
		ListView stores = ((PullToRefreshListView) main.findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
		await(() -> stores.getCount() == 1);
		stores.performItemClick(null, 0, stores.getItemIdAtPosition(0));
		await(() -> main.findViewById(R.id.storeInfoStoreName) != null);
		return main;
	}

	/** The answer of a screen started for a result goes back to its caller, as Android delivers it. */
	static void returnResult(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void choose(PopupWindow menu, int position) {
		ListView list = (ListView) menu.getContentView().findViewById(R.id.menu_list);
		list.performItemClick(null, position, position);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
