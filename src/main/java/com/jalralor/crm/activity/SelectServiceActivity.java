/*
 * Hosts FragmentServiceManage, created with a mode argument of 2, so the user can pick a service
 * item. The activity itself sets up no views or listeners.
 */
package com.jalralor.crm.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.fragment.FragmentServiceManage;

/**
 * 选择服务项目
 * 
 */
public class SelectServiceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_service);

		initViews();

		initEvents();

		// 填充Fragment
		if (savedInstanceState == null) {
			setFragment();
		}
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {
		
	}

	private void setFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment to = new FragmentServiceManage();
		Bundle bundle = new Bundle();
		// The fragment receives its mode through the arguments bundle, set before the transaction
		// adds it.
		bundle.putInt("mode", 2);
		to.setArguments(bundle);
		transaction.add(R.id.fragment_content, to);
		transaction.commit();
	}
}
