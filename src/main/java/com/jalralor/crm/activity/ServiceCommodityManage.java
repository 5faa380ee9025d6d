/*
 * Hosts a service fragment and a commodity fragment, switched by a segmented radio group, and
 * retitles itself when opened for picking an item. Both fragments are created once in onCreate and
 * receive the launching Intent's extras as arguments. Checking a button calls setFragment, which
 * hides the current fragment, adds the target on first use and shows it, so each keeps its views
 * and state while hidden.
 */
package com.jalralor.crm.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.fragment.FragmentCommodityManage;
import com.jalralor.fragment.FragmentServiceManage;

/**
 * 服务与商品管理
 * 
 */
public class ServiceCommodityManage extends BaseActivity implements RadioGroup.OnCheckedChangeListener{
	/**
	 * 普通模式
	 */
	public static final int MODE_MANAGE = 1;
	/**
	 * 选择模式
	 */
	public static final int MODE_SELECT = 2;
	/**
	 * 服务与商品切换按钮组
	 */
	private RadioGroup rg;
	private FragmentServiceManage fs;
	private FragmentCommodityManage fc;
	private Fragment current;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_product_manage);
		initViews();
		initEvents();
		
		// The mode defaults to MODE_MANAGE when the extra is absent.
		int mode = getIntent().getIntExtra("mode", MODE_MANAGE);
		
		fs = new FragmentServiceManage();
		fs.setArguments(getIntent().getExtras());
		fc = new FragmentCommodityManage();
		fc.setArguments(getIntent().getExtras());
		
		// Relies on the listener registered in initEvents to show the first fragment, so fs and fc
		// must already exist at this point.
		rg.check(R.id.btn_service);
		
		// Only the title changes here; the fragments already hold the same extras, including
		// "mode".
		if(mode == MODE_SELECT){
			getActionBar().setTitle("选择服务或商品");
		}
	}
	
	private void setFragment(int checkedId){
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment to = null;
		
		switch(checkedId){
		case R.id.btn_service:
			to = fs;
			break;
		case R.id.btn_product:
			to = fc;
			break;
		}
		
		// Reselecting the fragment that is already shown commits no transaction.
		if(to != current){
			if(current != null){
				ft.hide(current);
			}
			// Adding only once and then toggling hide and show keeps each fragment alive between
			// switches instead of recreating it.
			if (!to.isAdded()) {  //先判断是否被add过
				ft.add(R.id.fragment_content, to);
			}
			ft.show(to);
			
			// current is updated in the same step as the commit, so the next switch hides the
			// right fragment.
			current = to;
			ft.commit();
		}
	}

	@Override
	protected void initViews() {
		rg = (RadioGroup) findViewById(R.id.segmented1);
	}

	@Override
	protected void initEvents() {
		rg.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setFragment(checkedId);
	}
}
