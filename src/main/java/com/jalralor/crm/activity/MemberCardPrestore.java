/*
 * Hosts the prestore-service fragment for one member card and can return the services chosen in it
 * to the caller. onCreate builds the fragment with the card id and mode, then checks the radio
 * button, whose listener attaches the fragment through setFragment. Mode 1 removes the confirm
 * action, making the screen view-only. Confirming serializes the fragment's chosen list into the
 * result.
 */
package com.jalralor.crm.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.fragment.FragmentPrestoreService;

/**
 * 会员卡预存服务
 */
public class MemberCardPrestore extends BaseActivity implements RadioGroup.OnCheckedChangeListener{
	private Long memberCardId;
	private RadioGroup rg;
	private FragmentPrestoreService fps;
	private Fragment current;
	private int mode; //mode为1，查看预存服务项目
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_card_prestore);
		initViews();
		initEvents();
		Bundle bundle=this.getIntent().getExtras();
		memberCardId=bundle.getLong("memberCardId");
		// When no mode is supplied it defaults to 2, which keeps the confirm action.
		mode=bundle.getInt("mode",2);
		logWarn("mode:"+mode);
		fps = new FragmentPrestoreService(this);
		Bundle bd=new Bundle();
		bd.putLong("memberCardId", memberCardId);
		bd.putInt("mode", mode);
		fps.setArguments(bd);
		// Checking the button triggers onCheckedChanged, so fps and the listener must both exist
		// before this call, or nothing would be shown.
		rg.check(R.id.prestore_service);
	}
	@Override
	protected void initViews() {
		rg = (RadioGroup) this.findViewById(R.id.rg_select_customer_type);
	}

	@Override
	protected void initEvents() {
		rg.setOnCheckedChangeListener(this);
	}

	/**
	 * Only the prestore_service id maps to a fragment, and any other id does nothing. The fragment
	 * is added only once and is then only shown or hidden. Selecting the fragment that is already
	 * current commits no transaction.
	 */
	private void setFragment(int which) {
		//显示fragment
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		Fragment to = null;
		switch (which) {
			case R.id.prestore_service:
				to = fps;
				break;
			default:
				break;
		}
		if (to != null && to!=current) {
			if (current != null) transaction.hide(current);
			if (!to.isAdded()) {
				transaction.add(R.id.fragment_content, to);
			}
			transaction.show(to);
			current = to;
			transaction.commit();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setFragment(checkedId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		// In mode 1 the confirm item is removed, so the result branch below cannot be reached.
		if(mode==1)
			menu.removeItem(R.id.ok);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Returns the fragment's chosen services as a JSON string under prestoreServices with
			// RESULT_OK. The home button closes the screen without setting a result.
			case R.id.ok:
				//返回
				Intent intent=new Intent();
				Bundle ble=new Bundle();
				ble.putString("prestoreServices", JSON.toJSONString(fps.getUsePrestoreServiceList()));
				intent.putExtras(ble);
				setResult(Activity.RESULT_OK, intent);
				defaultFinish();
				break;
			case android.R.id.home:
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
