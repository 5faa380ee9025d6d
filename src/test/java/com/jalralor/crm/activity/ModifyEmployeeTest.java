/*
 * Edits the logged-in employee in ModifyEmployee and checks both the row handed back under the
 * "data" extra and the server's stored record.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModifyEmployeeTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000102");
	}

	@Test
	public void theEditedEmployeeIsSavedAndItsListRowReturned() {
		// The employee edited is the one logged in, taken from Config.
		String number = Config.getEmployeeObj().getString("number");
		ModifyEmployee activity = Robolectric.buildActivity(ModifyEmployee.class,
				new Intent().putExtra("employeeNumber", number)).setup().get();
		TextView role = (TextView) activity.findViewById(R.id.tv_employee_role);
		// Editing starts only after the role text has filled in, which is taken as the sign that
		// the employee's details are on screen.
		await(() -> role.getText().length() > 0);

		((EditText) activity.findViewById(R.id.ed_employee_name)).setText("王芳");
		((EditText) activity.findViewById(R.id.ed_employee_post)).setText("店长");
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject row = JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
		// The returned row must keep the id, number and maxRoleLevel of the employee in Config
		// while carrying the new post; the new name is checked only on the server.
		assertEquals(Config.getEmployeeObj().get("id"), row.get("id"));
		assertEquals(number, row.getString("number"));
		assertEquals("店长", row.getString("post"));
		assertEquals(Config.getEmployeeObj().get("maxRoleLevel"), row.get("maxRoleLevel"));
		JSONObject stored = JSON.parseObject(post("crmEmployeeManage/getStoreEmployeeDetail.action", "employeeNumber", number));
		assertEquals("王芳", stored.getString("name"));
		assertEquals("店长", stored.getString("post"));
	}
}
