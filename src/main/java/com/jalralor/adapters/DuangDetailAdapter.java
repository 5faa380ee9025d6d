/*
 * Shows a detail record at position 0 and reply rows after it, using two layouts chosen by
 * position, with holder objects stored in the view tags. The detail row shows the creator's
 * portrait, nickname and time, a main image, the title, and one image-and-description block for
 * each entry in the "imageList" of its JSON "content". Each reply row shows one reply's portrait,
 * nickname, floor, time and text. When the logged-in employee created the record, a remove button
 * appears. Clicking it asks for confirmation, posts the record id to a remove endpoint in the
 * background, and finishes the activity on a 200 response.
 */
package com.jalralor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.CircularImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 梦想详情适配器.
 */
@SuppressLint("InflateParams")
public class DuangDetailAdapter extends BaseAdapter implements View.OnClickListener {
	// 2种类型的布局.
	private final int LAYOUT_TYPE_COUNT = 2;
	// 梦想详情界面布局.
	private final int LAYOUT_DUANG_DETAIL_INFO = 0;
	// 评论列表布局.
	private final int LAYOUT_DUANG_REPLY_INFO = 1;
	/**
	 * Element 0 is the detail record and the rest are replies; all values are strings and are
	 * parsed as needed.
	 */
	private List<Map<String, String>> list;
	private LayoutInflater inflater;
	private Activity activity;

	public DuangDetailAdapter(Context context, List<Map<String, String>> list) {
		super();
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		// The context must be an Activity; it is used for dialogs, toasts and finish().
		this.activity = ((Activity) context);
	}

	@Override
	public int getViewTypeCount() {
		return LAYOUT_TYPE_COUNT;
	}

	/**
	 * 根据当前条目位置判断是哪种布局.
	 */
	@Override
	public int getItemViewType(int position) {
		// Position alone picks the type, 0 for detail and any other for reply; with a type count
		// of 2, ListView recycles each view only into its own kind.
		if (position == 0) {
			return LAYOUT_DUANG_DETAIL_INFO;
		} else {
			return LAYOUT_DUANG_REPLY_INFO;
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DuangViewHolder dvh = null;
		DuangReplyViewHolder drvh = null;

		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case LAYOUT_DUANG_DETAIL_INFO:
				dvh = new DuangViewHolder();
				convertView = inflater.inflate(R.layout.item_duang_detail_duang, null);
				dvh.init(convertView);
				convertView.setTag(dvh);
				// The detail row is filled only here, when its view is first inflated; a recycled
				// detail view is returned with the content it already holds.
				padding(dvh);
				break;
			case LAYOUT_DUANG_REPLY_INFO:
				drvh = new DuangReplyViewHolder();
				convertView = inflater.inflate(R.layout.item_duang_reply, null);
				drvh.init(convertView);
				convertView.setTag(drvh);
				break;
			}
		} else {
			switch (type) {
			case LAYOUT_DUANG_DETAIL_INFO:
				dvh = (DuangViewHolder) convertView.getTag();
				break;
			case LAYOUT_DUANG_REPLY_INFO:
				drvh = (DuangReplyViewHolder) convertView.getTag();
				break;
			}
		}

		// Reply rows are refilled on every call because a recycled reply view may have shown
		// another position.
		switch (type) {
		case LAYOUT_DUANG_REPLY_INFO:
			padding(drvh, position);
			break;
		}
		return convertView;
	}

	/**
	 * 加载梦想界面数据.
	 * 
	 * @param dvh
	 */
	private void padding(DuangViewHolder dvh) {
		// 0 为梦想对象.
		Map<String, String> data = list.get(0);
		// 梦想ID.
		Long duangId = Long.valueOf(data.get("id"));
		// 梦想创建人类型.
		String createEmpType = data.get("createEmpType");
		// 梦想创建人ID.
		Long createEmpId = Long.valueOf(data.get("createEmpId"));
		// 梦想创建人昵称.
		String nickName = data.get("nickName");
		// 梦想创建时间
		String createTime = data.get("createTime");
		// 梦想标题
		String title = data.get("title");
		// 梦想内容
		String content = data.get("content");

		// 是否显示删除按钮.
		showRemoveButton(dvh, createEmpType, createEmpId, duangId);

		// 梦想头像.
		String url = UrlUtils.createGetImageUrl(null, "member", createEmpId, "portrait");
		CherryUtils.loadHttpImage(url, dvh.headPortrait, 1000000, true, null,
				R.drawable.employee_photo_default, null);
		// 梦想昵称.
		dvh.nickName.setText(nickName);
		// 梦想创建时间.
		dvh.createTime.setText(createTime);
		// 梦想主图.
		url = UrlUtils.createGetImageUrl(null, "duang", duangId, "main");
		CherryUtils.loadHttpImage(url, dvh.mainImage, 1000000, true, null,
				R.drawable.default_image_large, null);
		// 梦想标题.
		dvh.title.setText(title);

		// When the content has no imageList, the method returns before clearing, so contentLayout
		// keeps its current children.
		JSONObject jo = JSONObject.parseObject(content);
		JSONArray ja = jo.getJSONArray("imageList");
		if (ja == null) {
			return;
		}
		// 消除梦想原布局中自带子布局.
		dvh.contentLayout.removeAllViews();
		// 遍历梦想内容图片.
		for (int i = 0; i < ja.size(); i++) {
			View view = inflater.inflate(R.layout.layout_duang_detail, null);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView description = (TextView) view.findViewById(R.id.description);

			JSONObject imageObj = ja.getJSONObject(i);
			// Each content image URL is built from the image's id alone, with the other parts
			// passed as null.
			CherryUtils.loadHttpImage(UrlUtils.createGetImageUrl(imageObj.getLong("id"), null, null, null), image,
					1000000, true, null, R.drawable.default_image_large, null);
			// 梦想描述.
			String desc = imageObj.getString("description");
			description.setText(desc);
			// 添加梦想内容图片.
			dvh.contentLayout.addView(view);
		}
	}

	// 是否显示删除按钮.
	private void showRemoveButton(DuangViewHolder dvh, String createEmpType, Long createEmpId, Long duangId) {
		// 只有当前用户的梦想可以删除.
		JSONObject employee = Config.getEmployeeObj();
		// 登录人员为null,不显示.
		if (employee == null) {
			return;
		}
		// 梦想的创建人不是员工类型,不显示删除按钮.
		if (!"employee".equals(createEmpType)) {
			return;
		}
		// 登录人员和梦想的创建人不是同一个人,不显示删除按钮.
		Long memberId = employee.getLong("id");
		// The button is shown only when someone is logged in, the creator type is "employee", and
		// the logged-in id equals createEmpId; otherwise its visibility is not touched. The record
		// id is put in the button's tag for the click handler.
		if (!memberId.equals(createEmpId)) {
			return;
		}
		// 显示梦想删除按钮.
		dvh.removeButton.setVisibility(View.VISIBLE);
		// 梦想删除按钮点击监听.
		dvh.removeButton.setOnClickListener(this);
		// 梦想ID放它Tag中.
		dvh.removeButton.setTag(duangId);
	}

	/**
	 * Long.valueOf throws NumberFormatException when "id" or "createEmpId" is missing or not
	 * numeric; floor "3" is displayed as 第3楼.
	 */
	private void padding(DuangReplyViewHolder drvh, int position) {
		Map<String, String> data = list.get(position);
		// 梦想ID.
		Long duangId = Long.valueOf(data.get("id"));
		// 评论人ID.
		Long createEmpId = Long.valueOf(data.get("createEmpId"));
		// 评论人昵称.
		String nickName = data.get("nickName");
		// 评论楼层.
		String floor = "第" + data.get("floor") + "楼";
		// 评论创建时间.
		String createTime = data.get("createTime");
		// 评论内容.
		String content = data.get("content");

		// 关联的梦想ID.
		drvh.duangId.setText(duangId + "");
		// 评论人头像.
		String url = UrlUtils.createGetImageUrl(null, "member", createEmpId, "portrait");
		CherryUtils.loadHttpImage(url, drvh.headPortrait, 1000000, true, null,
				R.drawable.employee_photo_default, null);
		// 评论人昵称.
		drvh.nickName.setText(nickName);
		// 评论楼层.
		drvh.floor.setText(floor);
		// 评论创建时间.
		drvh.createTime.setText(createTime);
		// 评论内容.
		drvh.content.setText(content);
	}

	/**
	 * Views of the detail layout, looked up once in init and reused through the tag.
	 */
	static class DuangViewHolder {
		CircularImage headPortrait;
		TextView nickName;
		TextView createTime;
		ImageView mainImage;
		TextView title;
		LinearLayout contentLayout;
		ImageView removeButton;

		private void init(View convertView) {
			headPortrait = (CircularImage) convertView.findViewById(R.id.head_portrait);
			nickName = (TextView) convertView.findViewById(R.id.nick_name);
			removeButton = (ImageView) convertView.findViewById(R.id.duang_remove_button);
			createTime = (TextView) convertView.findViewById(R.id.create_time);
			mainImage = (ImageView) convertView.findViewById(R.id.main_image);
			title = (TextView) convertView.findViewById(R.id.title);
			contentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
		}
	}

	/**
	 * Views of a reply row, looked up once in init and reused through the tag.
	 */
	static class DuangReplyViewHolder {
		TextView duangId;
		CircularImage headPortrait;
		TextView nickName;
		TextView floor;
		TextView createTime;
		TextView content;

		private void init(View convertView) {
			duangId = (TextView) convertView.findViewById(R.id.reply_item_duang_id);
			headPortrait = (CircularImage) convertView.findViewById(R.id.reply_head_portrait);
			nickName = (TextView) convertView.findViewById(R.id.reply_nick_name);
			floor = (TextView) convertView.findViewById(R.id.reply_item_floor);
			createTime = (TextView) convertView.findViewById(R.id.reply_create_time);
			content = (TextView) convertView.findViewById(R.id.reply_item_content);
		}

	}

	/**
	 * 处理梦想删除按钮点击逻辑.
	 */
	@Override
	public void onClick(View v) {
		// Only the remove button is handled; clicks from any other id do nothing.
		int androidId = v.getId();
		switch (androidId) {
		case R.id.duang_remove_button:
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("确定要删除吗?");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new task is built for each confirmation, and its onPostExecute runs on the
					// UI thread.
					HttpAsyncTask task = new HttpAsyncTask() {

						/**
						 * 确定会在UI线程被调用.
						 */
						@Override
						protected void onPostExecute(HttpAsyncTask.HttpResult result) {
							super.onPostExecute(result);
							// Any status other than 200 shows an error toast; 200 shows success
							// and closes the activity.
							if (result.getStatusCode() != 200) {
								Toast.makeText(activity, "系统异常, 请稍后重试!", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity, "成功!", Toast.LENGTH_SHORT).show();
								activity.finish();
							}
						}
					};
					Map<String, String> requestParams = new HashMap<String, String>();
					// The tag holds the record id set in showRemoveButton and is sent as the "id"
					// parameter.
					requestParams.put("id", v.getTag().toString());
					String url = "http://api.example:8616/crmDuang/remove.action";
					// THREAD_POOL_EXECUTOR lets the request run alongside other tasks instead of
					// on the serial default executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new HttpAsyncTask.HttpRequestParam(url, requestParams));
				}
			});

			// Cancel does nothing beyond closing the dialog.
			dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			dialog.create().show();
			break;
		}
	}
}
