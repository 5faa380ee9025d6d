/*
 * Entry screen for an initial-diagnosis record. It needs intent extras carrying archiveNumber and
 * offers six buttons. Each button opens a different status or skin-check screen and passes that
 * archive number in a fresh bundle. Without extras the activity finishes through defaultFinish and
 * sets up no views or listeners.
 */
package com.jalralor.crm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalralor.R;
import com.jalralor.activity.BaseActivity;

/**
 * 初诊状况入口Activity
 * 
 */
public class InitDiagnosisActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btnHomeStatus, btnSkinStatus, btnDietStatus, btnPhysStatus,
			btnLifeStatus, btnSkinCheck;
	/**
	 * Read from the extras; if the extras lack the key it stays null and is passed on as null.
	 */
	private String archiveNumber; // 档案号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init_diagnosis);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			// Views and click listeners are skipped on this path, so no button can reach onClick.
			defaultFinish();
		} else {
			archiveNumber = bundle.getString("archiveNumber");
			initViews();
			initEvents();
		}
	}

	@Override
	protected void initViews() {

		btnHomeStatus = (Button) findViewById(R.id.btn_home_status);
		btnSkinStatus = (Button) findViewById(R.id.btn_skin_status);
		btnDietStatus = (Button) findViewById(R.id.btn_diet_status);
		btnPhysStatus = (Button) findViewById(R.id.btn_phys_status);
		btnLifeStatus = (Button) findViewById(R.id.btn_life_status);
		btnSkinCheck = (Button) findViewById(R.id.btn_skin_check);
	}

	@Override
	protected void initEvents() {
		btnHomeStatus.setOnClickListener(this);
		btnSkinStatus.setOnClickListener(this);
		btnDietStatus.setOnClickListener(this);
		btnPhysStatus.setOnClickListener(this);
		btnLifeStatus.setOnClickListener(this);
		btnSkinCheck.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in initViews; a view that is none
		// of the six does nothing.
		if (v == btnHomeStatus) {
			Bundle bundle = new Bundle();
			bundle.putString("archiveNumber", archiveNumber);
			startActivity(MemberMaintainStatus.class, bundle);
		} else if (v == btnSkinStatus) {
			Bundle bundle = new Bundle();
			bundle.putString("archiveNumber", archiveNumber);
			startActivity(SkinStatusActivity.class, bundle);
		} else if (v == btnDietStatus) {
			Bundle bundle = new Bundle();
			bundle.putString("archiveNumber", archiveNumber);
			startActivity(DietStatusActivity.class, bundle);
		} else if (v == btnPhysStatus) {
			Bundle bundle = new Bundle();
			bundle.putString("archiveNumber", archiveNumber);
			startActivity(PhysStatusActivity.class, bundle);
		} else if (v == btnLifeStatus) {
			Bundle bundle = new Bundle();
			bundle.putString("archiveNumber", archiveNumber);
			startActivity(LifeStatusActivity.class, bundle);
		} else if (v == btnSkinCheck) {
			Bundle bundle = new Bundle();
			bundle.putString("archiveNumber", archiveNumber);
			startActivity(SkinTestingActivity.class, bundle);
		}
	}
}
