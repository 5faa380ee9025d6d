/*
 * Edits the labels of one customer. Labels from the server and labels typed by the user are drawn
 * as views in a FlowLayout and kept in the markOptions JSON array, which the OK menu item sends
 * back whole. Tapping a label opens RemoveMarkConfirmDialog, whose OK removes it from both layout
 * and array. Saving reads only the array, so the two must stay in step.
 */
package com.jalralor.crm.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.net.RequestResult;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.flowlayout.FlowLayout;

import java.util.HashMap;
import java.util.Map;

public class MarkActivity extends BaseActivity {
	private EditText edInput;
	private TextValidator validator;
	private FlowLayout flOptions;
	/**
	 * Both come from intent extras; archivesNumber only gates the screen, while customerNumber
	 * goes with both requests.
	 */
	private String customerNumber,archivesNumber;
	/**
	 * Labels to save: loaded ones are inserted at the front, typed ones appended.
	 */
	private JSONArray markOptions;
	private TextView tv_unAdd;
	private Button btnAddMark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mark);
		initViews();
		initEvents();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			archivesNumber = bundle.getString("archiveNumber");
			customerNumber = bundle.getString("customerNumber");
		}
		//检测档案编号是否为空
		if(archivesNumber == null){
			showShortToast("客户档案号为空");
			// defaultFinish does not end onCreate, so the label request below is still sent.
			this.defaultFinish();
		}
		//post请求标签数据
		loadOptionsFromService();
	}

	@Override
	protected void initViews() {
		flOptions = (FlowLayout) findViewById(R.id.flMark);
		edInput = (EditText) findViewById(R.id.edInput);
		tv_unAdd = (TextView) findViewById(R.id.tv_unAdd);
		btnAddMark =(Button) findViewById(R.id.btnAddMark);
		
		// initViews runs before any request, so the array exists before labels are loaded or
		// added.
		if (markOptions == null) {
			markOptions = new JSONArray();
		}
		// Built once; each add click checks edInput against it and shows its messages on empty or
		// rejected input.
		validator = new TextValidator(this).add(new ValidationModel(edInput,
				new RegexValidation(null, "请输入标签名称", "请输入正确的标签名称", true)))
				.execute();
		
	}

	@Override
	protected void initEvents() {
		
		btnAddMark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A valid entry goes to both layout and markOptions; duplicates are not checked,
				// so the same text can appear twice.
				if (validator.validate()) {
					String mark = edInput.getText().toString();
					addOptionToFl(mark, false);
					edInput.setText("");
				}
			}
		});

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.ok:
			// Saves the whole markOptions list, removals included, as one JSON string.
			addOptionToServer();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**请求标签数据*/
	private void loadOptionsFromService() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(),RequestResult.class);
					switch (rr.getResult()) {
					// Result 0 puts the server list in front of markOptions. Those items are rendered
					// with isShowMark true so they are not appended a second time.
					case 0:
						if (rr.getData() != null) {
							JSONArray loaded = JSON.parseArray(rr.getData()
									.toString());
							markOptions.addAll(0, loaded);
							LoadOptionToView(loaded);
						}
						break;
					case 1:
						// Result 1 shows the server message only for error code 1; other codes and
						// results outside 0 to 2 show nothing.
						if (1 == rr
								.getErrorCode()) {
							showShortToast(rr.getMsg());
						}
						break;
					case 2:
						showShortToast("查询失败，请稍后再试...");
						break;
					}
				} else {
					showShortToast("查询失败，请稍后再试");
				}

			}

		};
		String url = "http://api.example:8616/crmCustomerLabel/getCustomerLabel.action";
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("customerNumber", customerNumber);
		showLoadingDialog("数据读取中...");
		task.execute(new HttpAsyncTask.HttpRequestParam(url, requestParams));

	}
	/**添加标签数据*/
	private void addOptionToServer() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(),RequestResult.class);
					switch (rr.getResult()) {
					case 0:
						showShortToast("保存成功");
						// The screen closes only after a successful save, so a failure keeps the
						// edits for another try.
						MarkActivity.this.defaultFinish();
						break;
					case 1:
						if (1 == rr
								.getErrorCode()) {
							showShortToast(rr.getMsg());
						}
						break;
					case 2:
						showShortToast("预约失败，请稍后再试...");
						break;
					}
				} else {
					showShortToast("保存失败，请稍后再试");
				}
			}

		};
		String url = "http://api.example:8616/crmCustomerLabel/saveCustomerLabel.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("jsonLabel", markOptions.toJSONString());
		requestParams.put("customerNumber", customerNumber);
		showLoadingDialog("正在保存数据...", false);
		task.execute(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	/**
	 * 添加标签项到流式布局
	 * @param mark 要添加的标签
	 * @param isShowMark 是否是显示的标签
	 */
	private void addOptionToFl(final String mark, boolean isShowMark) {
		tv_unAdd.setVisibility(View.GONE);
		View v = View.inflate(this, R.layout.view_option_item_tv, null);
		TextView tv = (TextView) v.findViewById(R.id.tvlable);
		tv.setText(mark);
		// isShowMark true means the text is already in markOptions, as for loaded labels, so it is
		// only drawn.
		if(!isShowMark){
			markOptions.add(mark);	
		}
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
				FlowLayout.LayoutParams.WRAP_CONTENT,
				FlowLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		// 2.5 density-scaled units truncated to int: density 2.0 gives 5 px, 3.0 gives 7 px.
		int margin  = (int)(2.5*Config.screenDensity);
		lp.topMargin = margin;
		lp.rightMargin =margin;
		lp.leftMargin = margin;
		lp.bottomMargin = margin;
		v.setLayoutParams(lp);
		flOptions.addView(v);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener captures mark, so removal matches by text, not by this view.
				new RemoveMarkConfirmDialog(MarkActivity.this, "是否删除【"+mark+"】标签？"){
					
					@Override
					public boolean onOkClick() {
						removeOptionFromFL(mark);
						return true;
					}
				};
			}
		});
	}
	/**
	 * 动态添加标签选项
	 * @param op 要添加的标签集合
	 */
	private void LoadOptionToView(JSONArray op) {
		if (op.size() > 0) {
			tv_unAdd.setVisibility(View.GONE);
		}
		for (int i = 0; i < op.size(); i++) {
			addOptionToFl(op.getString(i), true);
		}

	}

	/**
	 * 从流式布局中删除标签
	 * @param text 要删除的标签文本
	 */
	private void removeOptionFromFL(String text) {
		int count = flOptions.getChildCount();
		// The scan starts at child index 1, so the first child is never compared, and a layout
		// left with one child counts as empty and shows tv_unAdd.
		for (int i = 1; i < count; i++) {
			View v = flOptions.getChildAt(i);
			TextView tv = (TextView) v.findViewById(R.id.tvlable);
			if (text.equals(tv.getText().toString())) {
				flOptions.removeView(v);
				// Only the first matching view goes, and remove drops the first equal array entry,
				// so with duplicate labels one copy is removed per confirm.
				markOptions.remove(text);
				break;
			}
		}
		if (1 == flOptions.getChildCount()) {
			tv_unAdd.setVisibility(View.VISIBLE);

		}

	}
	
	/**
	 * 删除标签确认对话框
	 *
	 */
	public abstract class RemoveMarkConfirmDialog extends Dialog implements
			View.OnClickListener {
		private TextView tvHit;
		private Button btn_ok, btn_cancel;

		public RemoveMarkConfirmDialog(Context context, String title) {
			// The constructor ends by showing the dialog, so creating it is enough, as
			// addOptionToFl does.
			super(context, R.style.Theme_Light_FullScreenDialogAct);
			setContentView(R.layout.mark_remove_confirmpop);

			tvHit = (TextView) findViewById(R.id.tvHit);
			btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_cancel = (Button) findViewById(R.id.btn_cancel);
			// 自适应大小
			Window win = this.getWindow();
			// Full width minus 20 px side padding, with height fitted to the content.
			win.getDecorView().setPadding(20, 0, 20, 0);
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			win.setAttributes(lp);
			tvHit.setText(title);
			btn_ok.setOnClickListener(this);
			btn_cancel.setOnClickListener(this);
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			this.show();
		}

		@Override
		public void onClick(View v) {
			if (v == btn_ok) {
				// A subclass returning false keeps the dialog open.
				if (onOkClick()) {
					dismiss();
				}
			} else if (v == btn_cancel) {
				dismiss();
			}
		}

		public abstract boolean onOkClick();
	}

}
