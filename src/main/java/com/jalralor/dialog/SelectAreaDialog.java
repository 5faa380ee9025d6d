/*
 * Lets the user pick a province, city and area from three drop-down menus filled by HTTP requests,
 * then reports the chosen ids and names. Loading runs as a cascade: onStart fetches provinces, a
 * province choice fetches its cities, and a city choice fetches its areas. Each level prefers the
 * id passed to the constructor and otherwise takes its first entry. The OK button is disabled
 * while a request runs and re-enabled when its response arrives, whatever the status. OK reads
 * each menu's selected item, not the text views.
 */
package com.jalralor.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.DataConvert;
import com.jalralor.view.PopMenu;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class SelectAreaDialog extends AlertDialog
{
	private OnSelectListener selectListener;
	private TextView tvProvince;
	private TextView tvCity;
	private TextView tvArea;
	private PopMenu pmProvince;
	private PopMenu pmCity;
	private PopMenu pmArea;
	/**
	 * These ids only choose the initial entry of each list and are never updated from later
	 * choices. After the user changes province, the old city id usually finds no match and the
	 * first city is chosen.
	 */
	private Long selectedProvinceId;
	private Long selectedCityId;
	private Long selectedAreaId;

	public SelectAreaDialog(Context context, Long selectedProvinceId, Long selectedCityId, Long selectedAreaId, OnSelectListener onSelectListener)
	{
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_area, null);
		setView(view);
		setTitle("请选择所在区域");
		this.selectedProvinceId = selectedProvinceId;
		this.selectedCityId = selectedCityId;
		this.selectedAreaId = selectedAreaId;
		this.selectListener = onSelectListener;
		tvProvince = (TextView) view.findViewById(R.id.province);
		tvCity = (TextView) view.findViewById(R.id.city);
		tvArea = (TextView) view.findViewById(R.id.area);
		pmProvince = new PopMenu(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			// Picking a province shows its name and requests the cities for its id; the city
			// handler below does the same one level down.
			protected void onMenuClick(int position, String text, Map<String, Object> item)
			{
				tvProvince.setText(text);
				Long id = DataConvert.toLong(item.get("id"));
				loadCity(id);
			}
		};
		pmProvince.setTextKey("name");
		pmCity = new PopMenu(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			protected void onMenuClick(int position, String text, Map<String, Object> item)
			{
				tvCity.setText(text);
				Long id = DataConvert.toLong(item.get("id"));
				loadArea(id);
			}
		};
		pmCity.setTextKey("name");
		pmArea = new PopMenu(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			protected void onMenuClick(int position, String text, Map<String, Object> item)
			{
				tvArea.setText(text);
			}
		};
		pmArea.setTextKey("name");
		tvProvince.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A menu with no entries does not open, e.g. the city menu while cities are still
				// loading.
				if(!pmProvince.getAdapter().isEmpty())
				{
					pmProvince.setWidth(v.getWidth());
					pmProvince.showAsDropDown(v);
				}
			}
		});
		tvCity.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(!pmCity.getAdapter().isEmpty())
				{
					pmCity.setWidth(v.getWidth());
					pmCity.showAsDropDown(v);
				}
			}
		});
		tvArea.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(!pmArea.getAdapter().isEmpty())
				{
					pmArea.setWidth(v.getWidth());
					pmArea.showAsDropDown(v);
				}
			}
		});
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Missing levels are reported as a null id with an empty name. The dialog closes whether
		// or not a listener was given.
		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (SelectAreaDialog.this.selectListener != null)
				{
					Long provinceId = null;
					Long cityId = null;
					Long areaId = null;
					String provinceName = "";
					String cityName = "";
					String areaName = "";
					JSONObject provinceItem = (JSONObject) pmProvince.getSelectItem();
					if(provinceItem != null)
					{
						provinceName = provinceItem.getString("name");
						provinceId = provinceItem.getLong("id");
					}
					JSONObject cityItem = (JSONObject) pmCity.getSelectItem();
					if(cityItem != null)
					{
						cityName = cityItem.getString("name");
						cityId = cityItem.getLong("id");
					}
					JSONObject areaItem = (JSONObject) pmArea.getSelectItem();
					if(areaItem != null)
					{
						areaName = areaItem.getString("name");
						areaId = areaItem.getLong("id");
					}
					SelectAreaDialog.this.selectListener.onSelect(provinceId, provinceName, cityId, cityName, areaId, areaName);
				}
				dismiss();
			}
		});
		// The handler is empty: AlertDialog closes on its buttons after the handler runs, so this
		// just closes without reporting.
		setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
	}

	/**
	 * Provinces are requested each time the dialog starts, so the cascade begins only once it is
	 * shown.
	 */
	protected void onStart()
	{
		super.onStart();
		loadProvinces();
	}

	private void loadProvinces()
	{
		HttpAsyncTask task = new HttpAsyncTask()
		{
			protected void onPostExecute(HttpAsyncTask.HttpResult result)
			{
				super.onPostExecute(result);
				getButton(BUTTON_POSITIVE).setEnabled(true);
				// On any other status the province menu stays empty, and OK, already re-enabled,
				// reports nothing selected.
				if (result.getStatusCode() == 200)
				{
					JSONArray arr = JSONArray.parseArray(result.getData());
					if (!arr.isEmpty())
					{
						pmProvince.addJSONArrayItems(arr);
						int position = pmProvince.getAdapter().getItemPositionById(selectedProvinceId);
						// A negative position means the preferred id is absent from the list, e.g.
						// a null selectedProvinceId, and the first province is taken instead.
						if(position >= 0)
						{
							pmProvince.click(position);
						}
						else
						{
							pmProvince.click(0);
						}
					}
				}
			}
		};
		String url = "http://shop.example:8616/areaSelectedManage/getProvinceList.action";
		getButton(BUTTON_POSITIVE).setEnabled(false);
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, null)});
	}

	private void loadCity(Long provinceId)
	{
		// Clearing first keeps the cities of a previously chosen province out of the new list.
		pmCity.clearItem();
		HttpAsyncTask task = new HttpAsyncTask()
		{
			protected void onPostExecute(HttpAsyncTask.HttpResult result)
			{
				super.onPostExecute(result);
				getButton(BUTTON_POSITIVE).setEnabled(true);
				if (result.getStatusCode() == 200)
				{
					JSONArray arr = JSONArray.parseArray(result.getData());
					// With no child entries the menu stays empty and will not open. The shown
					// text and the areas of the previous city are cleared.
					if (arr.isEmpty())
					{
						//没有下级区域
						tvCity.setText("");//清除已选项
						pmArea.clearItem();
						tvArea.setText("");
					}
					else
					{
						pmCity.addJSONArrayItems(arr);
						// Same preference rule as provinces: the city matching selectedCityId,
						// else the first city.
						int position = pmCity.getAdapter().getItemPositionById(selectedCityId);
						if(position >= 0)
						{
							pmCity.click(position);
						}
						else
						{
							pmCity.click(0);
						}
					}
				}
			}
		};
		String url = "http://shop.example:8616/areaSelectedManage/getCityListByProvinceId.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("provinceId", DataConvert.toString(provinceId));
		getButton(BUTTON_POSITIVE).setEnabled(false);
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}

	private void loadArea(Long cityId)
	{
		// Mirrors loadCity one level down: it clears old areas, asks for the areas of cityId and
		// picks the preferred area or the first one.
		pmArea.clearItem();
		HttpAsyncTask task = new HttpAsyncTask()
		{
			protected void onPostExecute(HttpAsyncTask.HttpResult result)
			{
				super.onPostExecute(result);
				getButton(BUTTON_POSITIVE).setEnabled(true);
				if (result.getStatusCode() == 200)
				{
					JSONArray arr = JSONArray.parseArray(result.getData());
					// Unlike the city case, there is no lower menu to clear here.
					if (arr.isEmpty())
					{
						//没有下级区域
						tvArea.setText("");//清除已选项
					}
					else
					{
						pmArea.addJSONArrayItems(arr);
						int position = pmArea.getAdapter().getItemPositionById(selectedAreaId);
						if(position >= 0)
						{
							pmArea.click(position);
						}
						else
						{
							pmArea.click(0);
						}
					}
				}
			}
		};
		String url = "http://shop.example:8616/areaSelectedManage/getAreaListByCityId.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("cityId", cityId.toString());
		getButton(BUTTON_POSITIVE).setEnabled(false);
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}

	public interface OnSelectListener
	{
		void onSelect(Long provinceId, String provinceName, Long cityId, String cityName, Long areaId, String areaName);
	}
}
