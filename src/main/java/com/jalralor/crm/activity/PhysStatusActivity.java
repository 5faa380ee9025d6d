/*
 * Runs the questionnaire screen inherited from SkinStatusActivity on another record type, by
 * resetting its key, addresses, layout and question set before onCreate reads them.
 */
package com.jalralor.crm.activity;

import com.jalralor.R;

public class PhysStatusActivity extends SkinStatusActivity {
	{
		statusName = "physStatus";
		loadUrl = "http://crm.example:8616/physStatus/getPhysStatusByArchivesNumber.action";
		saveUrl = "http://crm.example:8616/physStatus/savePhysStatus.action";
		layoutId = R.layout.activity_phys_status;
		questionsId = R.string.phys_status;
	}
}
