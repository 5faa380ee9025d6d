/*
 * Hosts the main screen, where a bottom bar of five radio buttons swaps fragments inside one
 * container. Which buttons and fragments exist depends on whether the user is logged in to a
 * store. On first creation it starts ShopSmackService and calls loginToStore with no id.
 * loginToStore, changeShop and logoutStore each send an HTTP request; on reply they update the
 * shared Config store and employee objects, the FunctionCache permissions and isLoginToStore, then
 * call refreshViews. refreshViews rebuilds the fragment set and checks a button, and that check
 * reaches setFragment through onCheckedChanged.
 */
package com.jalralor.crm.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentCompreReportForm;
import com.jalralor.fragment.FragmentCustomer;
import com.jalralor.fragment.FragmentMe;
import com.jalralor.fragment.FragmentMeirongYuan;
import com.jalralor.fragment.FragmentMyShop;
import com.jalralor.fragment.FragmentReportForm;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.services.ShopSmackService;
import com.jalralor.utils.DataConvert;
import com.jalralor.view.SingleChoicDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener ,FragmentMyShop.OnClickStoreListener,FragmentShop.OnLogoutStoreClick{

	private RadioGroup rgMain;
	private ImageButton ibMessage,ibChangeShop;
	private TextView tvMainTitle;
	/**
	 * Fragment instances for each tab, replaced on every refreshViews; fragmentIndex is only
	 * assigned in the logged-in branch.
	 */
	private Fragment fragmentIndex, fragmentShop, fragmentMe, fragmentReportForm,fragmentMember;
	/**
	 * The fragment now shown; setFragment hides it before showing another, and checking the tab
	 * whose fragment is already current starts no transaction.
	 */
	private Fragment current;
	private RadioButton rb1,rb2,rb3,rb4,rb5;
	private boolean isLoginToStore = false;//true 已登录到店铺  false 未登录到店铺
	/**
	 * Tab refreshViews checks again after rebuilding fragments, moved to a visible tab when its
	 * own button gets hidden.
	 */
	private CompoundButton selectedButton;
	/**
	 * Guards the service start and automatic store login so they run on first creation and not
	 * after recreation from saved state.
	 */
	private boolean isFirstCreate = true;
	/**
	 * Time of the last back press that showed the exit hint, the start of the two-second
	 * double-press window.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds content, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		initEvents();
		selectedButton = rb1;
		if(savedInstanceState != null){
			// A recreated instance reads back the false stored by onSaveInstanceState and skips
			// the start-up work below.
			isFirstCreate = savedInstanceState.getBoolean("isFirstCreate");
		}
		if(isFirstCreate){
			
			Intent intent =new Intent();
			intent.setClass(MainActivity.this, ShopSmackService.class);
			startService(intent);
			//先试着登陆到之前的店铺，如果没有登陆过，返回空
			loginToStore(null);
		}
		// Cleared after the first pass so every later save stores false.
		isFirstCreate = false;
		//检查软件更新
		Cherry.checkUpdate(this, true);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the employee, store and permission list on finish keeps a later instance from
		// inheriting this session's store state; an instance recreated from saved state keeps it.
		if(isFinishing()){
			Config.setEmployeeObj(null);
			Config.setStoreObj(null);
			FunctionCache.load(new ArrayList<String>());
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A RadioGroup switch fires for both the unchecked and the newly checked button; only the
		// checked one drives setFragment.
		if(isChecked){
			setFragment(buttonView);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onRestoreInstanceState can rebuild the tabs for the same mode.
        outState.putBoolean("isLoginToStore", isLoginToStore);
        outState.putBoolean("isFirstCreate", isFirstCreate);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isLoginToStore = savedInstanceState.getBoolean("isLoginToStore");
        // Builds fresh fragments and tab visibility for the restored mode and re-checks
        // selectedButton.
        refreshViews();
    }
	
	/**
	 * Removes every added tab fragment in one transaction, used before refreshViews creates new
	 * instances and before exiting.
	 */
	private void clearFragment(){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if(fragmentIndex != null && fragmentIndex.isAdded()){
			transaction.remove(fragmentIndex);
		}
		if(fragmentShop != null && fragmentShop.isAdded()){
			transaction.remove(fragmentShop);
		}
		if(fragmentMe != null && fragmentMe.isAdded()){
			transaction.remove(fragmentMe);
		}
		if(fragmentReportForm != null && fragmentReportForm.isAdded()){
			transaction.remove(fragmentReportForm);
		}
		if(fragmentMember != null && fragmentMember.isAdded()){
			transaction.remove(fragmentMember);
		}
		transaction.commit();
	}
	
	private void setFragment(CompoundButton rb){
		selectedButton = rb;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment to = null;
		// Maps the checked button's id to its fragment; an id matching no case leaves to null, so
		// the current fragment is only hidden.
		switch(rb.getId()){
		case R.id.rb1:
			to = fragmentIndex;
			break;
		case R.id.rb2:
			to = fragmentMember;
			break;
		case R.id.rb5:
			to = fragmentReportForm;
			// refreshViews stores FragmentReportForm here when logged in to a store and
			// FragmentCompreReportForm otherwise, so the cast follows isLoginToStore.
			if(isLoginToStore){
				((FragmentReportForm)to).refreshPage();
			}else{
				((FragmentCompreReportForm)to).refreshPage();
			}
			break;
		case R.id.rb3:
			to = fragmentShop;
			break;
		case R.id.rb4:
			to = fragmentMe;
			break;
		}
		if(to != current){			
			if(current != null){
				transaction.hide(current);
			}
			if(to != null){
				// Each fragment is added once and afterwards only hidden or shown, keeping its
				// state across tab switches.
				if(!to.isAdded()){
					transaction.add(R.id.main_fragment_content, to);
				}
				transaction.show(to);
				current = to;
			}
			transaction.commit();
		}
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is always consumed here; all other keys go to the default dispatch.
		boolean ret = false;
		// 如果有后退键点击事件
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ret = true;
			// Repeat count 0 ignores auto-repeat while the key is held, so a long press counts
			// once.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				// 两秒内再按一次才退出
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					// A first press, or one over 2000 ms after the last hint, shows the hint and
					// restarts the window: presses at 10,000 ms and 11,500 ms exit, at 10,000 ms
					// and 12,500 ms the second only shows the hint again.
					showShortToast("再按一次退出程序");
					exitTime = System.currentTimeMillis();
				} else {
					clearFragment();
					defaultFinish();
				}
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	protected void initViews() {
		ibMessage = (ImageButton) findViewById(R.id.btn_message);
		ibChangeShop = (ImageButton) findViewById(R.id.btn_change_shop);
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		rb4 = (RadioButton) findViewById(R.id.rb4);
		rb5 = (RadioButton) findViewById(R.id.rb5);
		rgMain = (RadioGroup) findViewById(R.id.main_bottom_bar);
		tvMainTitle =  (TextView) findViewById(R.id.main_title);
	}
	
	private void refreshViews(){
		// Without a store the home and customer tabs are hidden, so a selection on either moves to
		// rb3.
		if(!isLoginToStore){
			clearFragment();
			fragmentMember = new FragmentCustomer();
			fragmentShop = new FragmentMyShop();
			fragmentMe = new FragmentMe();
			fragmentReportForm = new FragmentCompreReportForm();
			rb1.setVisibility(View.GONE);
			rb2.setVisibility(View.GONE);
			if(selectedButton == rb1 || selectedButton == rb2){
				selectedButton = rb3;
			}
			// With at least one store the combined report tab rb5 is shown, yet the selection is
			// still reset to rb3.
			if(Config.getStoreCount() > 0){
				rb5.setVisibility(View.VISIBLE);
				selectedButton = rb3;
			}else{
				rb5.setVisibility(View.GONE);
				if(selectedButton == rb5){
					selectedButton = rb3;
				}
			}
		}else{
			// Logged in to a store, all five fragments are created; the STORE_REPORTFORM_MANAGE
			// permission decides whether rb5 or rb2 is visible, moving a selection on the hidden
			// one to rb1.
			clearFragment();
			fragmentIndex = new FragmentMeirongYuan();
			fragmentShop = new FragmentShop();
			fragmentMe = new FragmentMe();
			fragmentReportForm = new FragmentReportForm();
			fragmentMember = new FragmentCustomer();
			rb1.setVisibility(View.VISIBLE);
			if(FunctionCache.has("STORE_REPORTFORM_MANAGE")){
				rb2.setVisibility(View.GONE);
				rb5.setVisibility(View.VISIBLE);
				if(selectedButton == rb2){
					selectedButton = rb1;
				}
			}else{
				rb5.setVisibility(View.GONE);
				rb2.setVisibility(View.VISIBLE);
				if(selectedButton == rb5){
					selectedButton = rb1;
				}
			}
			// Needs Config.getStoreObj to be set, which loginToStore does before it sets
			// isLoginToStore.
			tvMainTitle.setText(Config.getStoreObj().getString("storeName"));
		}
		// Clearing first makes check fire onCheckedChanged even for the button already checked, so
		// the new fragment instance gets shown.
		rgMain.clearCheck();
		rgMain.check(selectedButton.getId());
	}
	
	protected void initEvents() {
		ibChangeShop.setOnClickListener(this);
		ibMessage.setOnClickListener(this);
		rb1.setOnCheckedChangeListener(MainActivity.this);
		rb2.setOnCheckedChangeListener(MainActivity.this);
		rb3.setOnCheckedChangeListener(MainActivity.this);
		rb4.setOnCheckedChangeListener(MainActivity.this);
		rb5.setOnCheckedChangeListener(MainActivity.this);
		
	}

	@Override
	public void onClick(View v) {
		if(v == ibChangeShop){//changeShop
			changeShop();
		}
		else if(v == ibMessage){//点击聊天
			this.startActivity(ChatMessageManage.class);
		}
		
	}
	
	private void logoutStore(){
		// On a 200 reply it clears the same shared store state as onDestroy and returns to the
		// no-store tabs; any other status only shows a toast.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if( result.getStatusCode() == 200){//如果数据提交成功
					Config.setEmployeeObj(null);
					Config.setStoreObj(null);
					FunctionCache.load(new ArrayList<String>());
					isLoginToStore = false;
					refreshViews();
					tvMainTitle.setText("醇享");
					showShortToast("已从店铺退出");
				}else{
					showShortToast("退出店铺失败,请稍后再试");
				}
			}
		};
		String url = "http://api.example:8616/myShopManager/logoutStore.action";
		showLoadingDialog("正在退出店铺...");
		task.start(new HttpAsyncTask.HttpRequestParam(url ,null));
	}
	
	private void changeShop(){
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if( result.getStatusCode() == 200){
					// The body is parsed as a JSON array of store maps whose id and name fields
					// feed the dialog.
					List<Map<String,Object>> stores = (List<Map<String,Object>>) JSON.parse(result.getData());
					if(stores.size() == 0){
						showShortToast("您当前没有店铺，请先新开店铺或者加入其它店铺");
					}else{
						
						String id = null;
						// The current store id is the dialog's preselected value and is compared
						// on select, so picking the current store sends no login.
						if(Config.getStoreObj() != null){
							id = Config.getStoreObj().getString("id");
						}
						final String s = id;
						new SingleChoicDialog(MainActivity.this, "请选择要切换到的店铺", stores, "id", "name", id) {
							
							@Override
							protected void onSelect(String id, Map<String, Object> obj) {
								if(!id.equals(s)){
									JSONObject shopObj = (JSONObject)JSONObject.toJSON(obj);
									loginToStore(shopObj.getLong("id"));
								}
							}
						};
						
					}
				}else{
					showShortToast("请求数据失败");
				}
			}
		};
		String url = "http://api.example:8616/myShopManager/storeListWithPost.action";
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url ,null));
	}
	
	private void loginToStore(Long id){
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if( result.getStatusCode() == 200){
					JSONObject obj = JSONObject.parseObject(result.getData());
					int r = obj.getIntValue("result");
					if(r != 1){//登录到店铺成功
						// The reply's store, employee and optional functions list replace the
						// shared Config and FunctionCache state; with no functions array the
						// earlier permission list stays loaded.
						JSONObject storeObj = obj.getJSONObject("store");
						JSONObject employeeObj = obj.getJSONObject("employee");
						Config.setStoreObj(storeObj);
						Config.setEmployeeObj(employeeObj);
						JSONArray functionArr = obj.getJSONArray("functions");
						if(functionArr != null){
							List<String> functions = JSONArray.parseArray(functionArr.toJSONString(), String.class);
							FunctionCache.load(functions);
						}
						isLoginToStore = true;
						refreshViews();
						showShortToast("已登录到店铺["+storeObj.getString("storeName")+"]");
					}
					
					// Also runs when the reply does not log in, so the no-store tabs are built
					// after the start-up attempt.
					refreshViews();
				}else{
					showShortToast("登录到店铺失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		// A null id leaves storeId out of the request, which is how onCreate calls it.
		if(id != null){
			requestParams.put("storeId", DataConvert.toString(id));
		}
		String url = "http://api.example:8616/myShopManager/loginToStore.action";
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url ,requestParams));
	}

	@Override
	public void onClickStore(Long storeId) {
		
		// FragmentMyShop and FragmentShop send store selection and logout back here, so those
		// requests share this activity's loading dialog and state.
		loginToStore(storeId);
		
	}

	@Override
	public void onLogoutStore() {
		logoutStore();
	}
}
