/*
 * Exercises the store's catalogue screens: adding services, taking commodities and packages off
 * sale, rights that limit the screens, and the pickers checkout uses. Each test logs an owner into
 * a store by one mobile number, seeds services, commodities or packages straight through server
 * actions, then drives the screens and checks rows, visibility and stored values. Pickers return
 * their choice through returnResult, which hands the finished screen's result back to the screen
 * that opened it.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.pulltorefresh.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Services, commodities, the picker, packages and the catalogue tab. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest extends AppSupport {
	/**
	 * All tests share this login, each owner call starting its own store.
	 */
	private static final String MOBILE = "13800000121";

	@Test
	public void addsAServiceSeesItsDetailAndTakesACommodityOffSale() throws Exception {
		MainActivity main = ownerInStore(MOBILE);
		// Seeds one commodity with a single model, so the commodity tab later shows exactly one
		// row.
		post("crmStoreCommodityManage/addStoreCommodity.action", "jsonStoreCommodity", "{\"commodityName\":\"补水面膜\"}",
				"jsonStoreCommodityModels", "[{\"modelName\":\"10片装\",\"price\":\"99\"}]");
		click(main, R.id.serviceCommodityManage);
		ServiceCommodityManage manage = next();
		click(manage, R.id.add);
		AddService add = next();
		type(add, R.id.name, "洗发");
		type(add, R.id.type, "普通");
		type(add, R.id.price, "30");
		// A PNG written at the crop file, followed by request code 5 with an OK result, gives the
		// form an image without running a real picker.
		png(Config.CROP_TEMP_FILE);
		add.onActivityResult(5, Activity.RESULT_OK, null);
		shadowOf(add).clickMenuItem(R.id.ok);
		await(add::isFinishing);
		returnResult(manage, add);
		ListView services = list(manage, R.id.lv_service);
		await(() -> services.getCount() == 1);
		// A null row view is enough here; the click listener works from the position.
		services.performItemClick(null, 0, 0);
		DetailService detail = next();
		await(() -> text(detail, R.id.name).equals("洗发"));

		click(manage, R.id.btn_product);
		ListView commodities = list(manage, R.id.lv_commodity);
		// The commodity list is checked by child views, which exist only after layout, so the wait
		// covers loading and drawing.
		await(() -> commodities.getChildCount() == 1);
		longPress(commodities, 0);
		choose(0);
		confirm();
		awaitToast("商品下架成功");
		// After taking it off sale, the row's stop_sell marker becomes visible.
		assertEquals(View.VISIBLE, commodities.getChildAt(0).findViewById(R.id.stop_sell).getVisibility());
	}

	@Test
	public void withCommodityRightsOnlyTheScreenOpensAndOnlyCommoditiesCanBeAdded() {
		// With only these two rights the service add button stays hidden while the commodity add
		// button shows.
		MainActivity main = ownerInStore(MOBILE, "STORE_COMMODITY_MANAGE", "ADD_STORE_COMMODITY");
		click(main, R.id.serviceCommodityManage);
		ServiceCommodityManage manage = next();
		assertEquals(View.GONE, ((View) manage.findViewById(R.id.lv_service).getParent()).findViewById(R.id.add).getVisibility());
		click(manage, R.id.btn_product);
		assertEquals(View.VISIBLE, ((View) find(manage, R.id.lv_commodity).getParent()).findViewById(R.id.add).getVisibility());
	}

	@Test
	public void thePickerReturnsTheChosenServiceTypeAndAPackage() {
		MainActivity main = ownerInStore(MOBILE);
		JSONObject off = service("旧项目", "普通", "20");
		// State 2 takes this service off sale; it still appears in the picker, making two rows.
		post("crmStoreServiceManage/changeState.action", "serviceNumber", off.getString("number"), "state", "2");
		JSONObject wash = service("洗发", "普通", "30", "精致", "50");
		storePackage("洗护套餐", wash);
		Checkout checkout = open(main, R.id.rb4, R.id.checkout);

		click(checkout, R.id.add_item);
		ServiceCommodityManage picker = next();
		ListView services = list(picker, R.id.lv_service);
		await(() -> services.getCount() == 2);
		services.performItemClick(null, 0, 0);
		// Clicking the off-sale service shows a toast instead of returning it.
		awaitToast("该服务已下架");
		services.performItemClick(null, 1, 0);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 1 of the type dialog is the second type, "精致" at 50, which the checkout line then
		// carries.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		returnResult(checkout, picker);

		click(checkout, R.id.add_package);
		ShopPackageManage packages = next();
		// Opened as a picker, the package screen has no add item in its menu.
		assertNull(shadowOf(packages).getOptionsMenu().findItem(R.id.add));
		ListView rows = (ListView) packages.findViewById(R.id.packageListView);
		await(() -> rows.getCount() == 1);
		rows.performItemClick(null, 0, 0);
		returnResult(checkout, packages);

		ListView items = (ListView) checkout.findViewById(R.id.lv_item);
		// The service line comes first and the package second, in the order they were added.
		JSONObject service = (JSONObject) items.getAdapter().getItem(0), pkg = (JSONObject) items.getAdapter().getItem(1);
		assertEquals("精致", service.getString("serviceType"));
		assertEquals(50, service.getIntValue("servicePrice"));
		assertEquals("洗护套餐", pkg.getString("titleName"));
	}

	@Test
	public void addsAPackageOfAPickedServiceThenModifiesItAndTakesItOffSale() throws Exception {
		MainActivity main = ownerInStore(MOBILE);
		service("洗发", "普通", "30");
		click(main, R.id.shopPackageManage);
		ShopPackageManage manage = next();
		shadowOf(manage).clickMenuItem(R.id.add);
		AddShopPackage add = next();
		png(Config.CROP_TEMP_FILE);
		add.onActivityResult(5, Activity.RESULT_OK, null);
		type(add, R.id.packageName, "洗护套餐");
		click(add, R.id.btn_add_item);
		ServiceCommodityManage picker = next();
		ListView services = list(picker, R.id.lv_service);
		await(() -> services.getCount() == 1);
		services.performItemClick(null, 0, 0);
		await(picker::isFinishing);
		returnResult(add, picker);
		// The regular price is the sum of the picked items, here one service at 30, shown as
		// "30.00".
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

		longPress(rows, 0);
		// Item 0 of the long-press menu opens the package for modification.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ModifyPackageActivity modify = next();
		await(() -> text(modify, R.id.packageName).equals("洗护套餐"));
		type(modify, R.id.packageName, "洗护双人套餐");
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		returnResult(manage, modify);
		longPress(rows, 0);
		// Item 2 of the long-press menu takes the package off sale, and the row's state turns to
		// 2.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		await(() -> ((JSONObject) rows.getAdapter().getItem(0)).getIntValue("state") == 2);
		assertEquals("洗护双人套餐", ((JSONObject) rows.getAdapter().getItem(0)).getString("titleName"));
		// The server's list filtered by state 2 confirms the renamed package was stored off sale.
		JSONObject stored = JSON.parseObject(post("crmStorePackageManage/storePackageList.action", "jsonParams", "{\"states\":[2]}"))
				.getJSONArray("rows").getJSONObject(0);
		assertEquals("洗护双人套餐", stored.getString("titleName"));
	}

	@Test
	public void theCatalogueTabBuysAServiceOfAChosenTypeAndShowsAPackage() {
		MainActivity main = ownerInStore(MOBILE);
		JSONObject wash = service("洗发", "普通", "30", "精致", "50");
		storePackage("洗护套餐", wash);
		click(main, R.id.rb1);
		GridView services = ((PullToRefreshGridView) find(main, R.id.ptrl_service)).getRefreshableView();
		// The grid fills after loading, so the buy button is reached only once one child is drawn.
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

	/** A package of the service's first type, stored as AddShopPackage stores it. */
	private static void storePackage(String title, JSONObject service) {
		// Reads the service's detail to find its first type, whose number and price the package
		// item needs.
		JSONObject type = JSON.parseObject(post("crmStoreServiceManage/getStoreServiceDetail.action", "serviceNumber",
				service.getString("number"))).getJSONArray("serviceTypes").getJSONObject(0);
		JSONObject item = new JSONObject();
		item.put("itemtype", "SERVICE");
		item.put("dataNumber", service.get("number"));
		item.put("dataTypeNumber", type.get("number"));
		item.put("itemNumber", 1);
		// Original and package prices are both the type's price, so the package item carries no
		// markdown of its own.
		item.put("itemOriginalPrice", type.get("price"));
		item.put("itemPrice", type.get("price"));
		post("crmStorePackageManage/addStorePackage.action", "packageJson", "{\"titleName\":\"" + title + "\",\"price\":\"25\"}",
				"packageItemJson", "[" + item.toJSONString() + "]");
	}
}
