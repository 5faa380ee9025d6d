/*
 * Lists a member card's prepaid services and, in select mode, lets the user choose how many uses
 * of each to spend. The mode and card id come from the fragment arguments in onCreateView, and
 * init then loads the list from the server with a JSON query string. In MODE_SELECT each row gets
 * minus and plus buttons that change a useCount field stored on the row's own JSONObject, bounded
 * by its remainCount. The hosting screen later calls getUsePrestoreServiceList to collect every
 * row with a positive useCount. The adapter's item objects are therefore the state shared between
 * the row buttons and that caller.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 预存服务管理
 *
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class FragmentPrestoreService extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView lvService;

	// Holds MODE_VIEW or MODE_SELECT, read from the arguments. Only MODE_SELECT shows the use
	// counter and wires its buttons.
	private int mode;
	// The card whose services are requested. Bundle.getLong yields 0 when the argument is absent.
	private Long memberCardId;
	// Sort field and direction. They are sent only when sort is non-null, and order is always sent
	// together with it.
	private String sort;
	private String order;

	public static final int MODE_VIEW = 1;
	public static final int MODE_SELECT = 2;

	// A query object reused across loads. Each load overwrites memberCardId and remainCount before
	// serializing it.
	private JSONObject queryParams = new JSONObject();

	/**
	 * 缺省构造函数
	 */
	public FragmentPrestoreService() {

	}

	public FragmentPrestoreService(Activity activity) {
		super(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_prestore_service, container, false);
		// getArguments() must be non-null here, with "mode" and "memberCardId" supplied by the
		// caller. A missing mode reads as 0, which matches neither constant.
		mode = getArguments().getInt("mode");
		logWarn("mode2:" + mode);
		memberCardId = getArguments().getLong("memberCardId");

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews() {
		lvService = (ListView) findViewById(R.id.lv_service);
		adapter = new ServiceListAdapter(getActivity(), new ArrayList<Map<String, Object>>(), lvService);
	}

	@Override
	protected void initEvents() {
		lvService.setOnItemClickListener(this);
		lvService.setOnItemLongClickListener(this);
	}

	@Override
	protected void init() {
		loadPrestoreServiceList();
	}

	@Override
	public void onClick(View v) {

	}

	private ServiceListAdapter adapter;

	// Caches a row's child views on the row through setTag, so recycled rows skip repeated
	// findViewById lookups.
	private final class ViewHolder {
		public ImageView ivImage;
		public TextView tvName;
		public TextView tvDescription;
		public TextView tvPackageName;
		public TextView tvType;
		public TextView tvUseCount;
		public TextView tvRemainCount;
		public ImageButton ibLeft;
		public ImageButton ibRight;
	}

	private class ServiceListAdapter extends MapAdapter {
		public ServiceListAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Items are cast to JSONObject, which is what fastjson produces for the objects in the
			// parsed rows array.
			final JSONObject item = (JSONObject) data.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_prestore_service, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.image);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvDescription = (TextView) convertView.findViewById(R.id.description);
				holder.tvType = (TextView) convertView.findViewById(R.id.type);
				holder.tvRemainCount = (TextView) convertView.findViewById(R.id.remain_count);
				holder.tvUseCount = (TextView) convertView.findViewById(R.id.use_count);
				holder.tvPackageName = (TextView) convertView.findViewById(R.id.package_name);
				holder.ibLeft = (ImageButton) convertView.findViewById(R.id.left);
				holder.ibRight = (ImageButton) convertView.findViewById(R.id.right);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String number = item.getString("serviceNumber");
			holder.tvName.setText(item.getString("name"));
			holder.tvDescription.setText(item.getString("description"));
			holder.tvType.setText(item.getString("serviceType"));
			holder.tvRemainCount.setText(item.getString("remainCount"));
			String packageName = item.getString("packageName");
			// The package line is shown only when packageName is non-empty and is hidden
			// otherwise, so a recycled row never shows the previous row's package.
			if (! TextUtils.isEmpty(packageName)) {
			    holder.tvPackageName.setVisibility(View.VISIBLE);
			    holder.tvPackageName.setText("所属套餐: " + packageName);
			} else {
			    holder.tvPackageName.setVisibility(View.GONE);
			}

			RelativeLayout rlUseCount = (RelativeLayout) convertView.findViewById(R.id.rl2);

			// In MODE_VIEW neither the counter's visibility nor the button listeners are touched,
			// so the layout's own setting applies.
			if (mode == MODE_SELECT) {
				rlUseCount.setVisibility(View.VISIBLE);
				// A row that has never been adjusted has no useCount and shows 0.
				Integer useCount = item.getInteger("useCount");
				if (useCount == null) {
					useCount = 0;
				}
				holder.tvUseCount.setText("" + useCount);
				// A new listener is attached on every bind and captures this row's item and
				// holder. The buttons of a recycled row therefore act on the item the row now
				// shows.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int viewId = v.getId();
						// Counts are re-read from the item on each tap rather than from the
						// displayed text, so the JSONObject is the only source of the value.
						Integer useCount = item.getInteger("useCount");
						Integer remainCount = item.getInteger("remainCount");
						if (useCount == null) {
							useCount = 0;
						}

						if (viewId == R.id.left) {
							// Left lowers the count but not below 0. Any other view id, meaning
							// the right button, raises it up to remainCount. Example: with
							// remainCount 2 and useCount 2, a right tap keeps 2 and a left tap
							// gives 1.
							if (useCount > 0) {
								useCount--;
							}
						} else {
							if (useCount < remainCount) {
								useCount++;
							}
						}

						// This write-back into the item is what getUsePrestoreServiceList later
						// reads.
						item.put("useCount", useCount);
						holder.tvRemainCount.setText("" + remainCount);
						holder.tvUseCount.setText("" + useCount);
					}
				};

				holder.ibLeft.setOnClickListener(clickListener);
				holder.ibRight.setOnClickListener(clickListener);
			}

			String url = UrlUtils.createGetImageUrl(null, "service", number, "main");
			CherryUtils.loadHttpImage(url, holder.ivImage, 16 * 1024, true, mAsyncTasks, R.drawable.default_image_small, null);

			return convertView;
		}

	}

	/**
	 * 调取预存服务信息
	 */
	@SuppressWarnings("unchecked")
	private void loadPrestoreServiceList() {
		// Old rows are cleared before the request, so the list stays empty if the request fails.
		adapter.clear();
		showLoadingDialog("数据载入中...");
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// An exception while parsing or adding rows shows the same toast as a non-200
				// status. The dialog is hidden after the try in every case.
				try {
					logWarn("status code:" + result.getStatusCode());
					if (result.getStatusCode() != 200) {
						showShortToast("读取数据错误");
					} else {
						String str = result.getData();
						// The response is an object whose rows array holds one JSON object per
						// service.
						List<Map<String, Object>> itemList = (List<Map<String, Object>>) JSONObject.parseObject(str).get("rows");
						adapter.addData(itemList);
					}
				} catch (Exception e) {
					showShortToast("读取数据错误");
				}
				hideLoadingDialog();
			}
		};

		queryParams.put("memberCardId", memberCardId);
		// Both query keys are set fresh on every call, with remainCount always 1.
		queryParams.put("remainCount", 1);
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("jsonParams", queryParams.toJSONString());
		if (sort != null) {
			requestParams.put("sort", sort);
			requestParams.put("order", order);
		}
		// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam("http://app.example:8616/crmPrestoreServiceManage/getPrestoreServiceList.action", requestParams));
	}

    // Returns the adapter's own item objects whose useCount is above 0. For useCounts null, 0 and
    // 2, only the third item is returned, and a list with no adjustments returns empty.
    public List<JSONObject>  getUsePrestoreServiceList() {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject obj = (JSONObject) adapter.getItem(i);
            Integer useCount = obj.getInteger("useCount");
            if (useCount != null && useCount > 0) {
                result.add(obj);
            }
        }

        return result;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true marks the long press as consumed, so no item click follows it.
		return true;
	}
}
