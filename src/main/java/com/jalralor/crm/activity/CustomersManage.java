/*
 * Hosts FragmentCustomer, which shows the customer list, and hands it every intent extra as its
 * arguments. An optional title extra replaces the action bar title. The views and events are empty
 * because the fragment handles the list.
 */
package com.jalralor.crm.activity;

import android.os.Bundle;

import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.fragment.FragmentCustomer;

/**
 * 客户管理：管理模式查看客户，选择模式返回选中的客户(customer)
 */
public class CustomersManage extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customers_manage);
		initViews();
		initEvents();

		String title = getIntent().getStringExtra("title");
		if (title != null) {
			getActionBar().setTitle(title);
		}

		FragmentCustomer fc = new FragmentCustomer();
		// All extras are passed on unchanged, so the fragment sees the same keys the caller put in
		// the intent.
		fc.setArguments(getIntent().getExtras());
		getFragmentManager().beginTransaction().add(R.id.fragment_content, fc).commit();
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}
}
