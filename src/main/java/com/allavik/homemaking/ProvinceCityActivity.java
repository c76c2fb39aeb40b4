/*
 * Lets the user pick a city grouped by province and returns both names to the caller. The province
 * table is read from a raw JSON resource on a background thread. It is split into a province list,
 * which fixes the group order, and a map from each province to its cities, and the nested adapter
 * reads both. Until onPostExecute stores the map and notifies the adapter, the group count is zero
 * and the list shows nothing. Tapping a city sets result code 1 with province and city extras and
 * finishes the activity.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceCityActivity extends BaseActivity {
	private ExpandableListView mExpandList;
	private ProvinceCityAdapter mAdapter;
	/**
	 * Both stay null until the loader finishes. mProvinceList gives the group positions, and
	 * mProvinceCityMap gives each province's cities in file order.
	 */
	private Map<String, List<String>> mProvinceCityMap = null;
	private List<String> mProvinceList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_provincecity);
		super.onCreate(savedInstanceState);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.province_title);
		mExpandList = (ExpandableListView) findViewById(R.id.expandList);
		mAdapter = new ProvinceCityAdapter();
		mExpandList.setAdapter(mAdapter);
		mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The result carries the group's province name and the city at the tapped
				// position, looked up the same way the adapter displays them.
				Intent intent = new Intent();
				String province = mProvinceList.get(groupPosition);
				intent.putExtra("province", province);
				intent.putExtra("city", mProvinceCityMap.get(province).get(childPosition));
				// The picker closes with result code 1 after a single tap; leaving it any other
				// way sets no result here, so the caller gets the default cancelled result.
				setResult(1, intent);
				finish();
				return false;
			}
		});

		// Load the province/city table from the raw JSON resource
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				// The whole resource is read into a string in 1024-char chunks before parsing,
				// because JSONObject is built here from one complete string.
				InputStreamReader reader = new InputStreamReader(
						getResources().openRawResource(R.raw.province));
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[1024];
				Map<String, List<String>> map = new HashMap<String, List<String>>();
				List<String> proList = new ArrayList<String>();
				try {
					int read = 0;
					while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
						sb.append(buffer, 0, read);
					}
					JSONObject jsonObject = new JSONObject(sb.toString());
					// Expected shape: an object holding a provinces array, where each entry has a
					// name and a citys array of objects.
					JSONArray provinces = jsonObject.getJSONArray("provinces");
					for (int i = 0; i < provinces.length(); i++) {
						JSONObject provinceObj = provinces.getJSONObject(i);
						String province = provinceObj.getString("name");
						JSONArray citys = provinceObj.getJSONArray("citys");
						List<String> cityList = new ArrayList<String>();
						for (int j = 0; j < citys.length(); j++) {
							JSONObject cityObj = citys.getJSONObject(j);
							// Each city object is read by walking its keys and keeping the value
							// of the last one visited. With a single key that value is the city,
							// and an empty object adds an empty string.
							String city = "";
							Iterator<String> iter = cityObj.keys();
							while (iter.hasNext()) {
								String key = iter.next();
								city = cityObj.getString(key);
							}
							cityList.add(city);
						}
						map.put(province, cityList);
						proList.add(province);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The list is stored here on the worker thread, while the map is stored in
				// onPostExecute on the main thread.
				mProvinceList = proList;
				return map;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Notifying only after the map is set lets getGroupCount report the loaded
				// provinces instead of zero.
				mProvinceCityMap = (Map<String, List<String>>) result;
				mAdapter.notifyDataSetChanged();
			}

		}.execute();
	}

	class ProvinceCityAdapter extends BaseExpandableListAdapter {

		public ProvinceCityAdapter() {
		}

		@Override
		public int getGroupCount() {
			// The count comes from the map while positions come from the list, so the two must
			// hold the same provinces for the lookups by position to line up.
			return mProvinceCityMap == null ? 0 : mProvinceCityMap.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String province = mProvinceList.get(groupPosition);
			return mProvinceCityMap.get(province).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mProvinceList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String province = mProvinceList.get(groupPosition);
			return mProvinceCityMap.get(province).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, so text size, padding and color are set only when
			// a new TextView is created; the text itself is set on every call.
			TextView provinceText = null;
			if (convertView == null) {
				provinceText = new TextView(getBaseContext());
				provinceText.setTextSize(18);
				float paddingLeft = getResources().getDimension(
						R.dimen.province_city_group_paddingLeft);
				float paddingTop = getResources().getDimension(
						R.dimen.province_city_group_paddingTop);
				float paddingRight = getResources().getDimension(
						R.dimen.province_city_group_paddingRight);
				float paddingBottom = getResources().getDimension(
						R.dimen.province_city_group_paddingBottom);
				provinceText.setPadding((int) paddingLeft, (int) paddingTop,
						(int) paddingRight, (int) paddingBottom);
				provinceText.setTextColor(getResources().getColor(
						R.color.title));
				convertView = provinceText;
			} else {
				provinceText = (TextView) convertView;
			}
			String province = mProvinceList.get(groupPosition);
			provinceText.setText(province);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TextView cityText = null;
			if (convertView == null) {
				cityText = new TextView(getBaseContext());
				cityText.setTextSize(15);
				// Child rows use fixed pixel padding, while group rows read their padding from
				// dimension resources.
				cityText.setPadding(60, 20, 10, 20);
				cityText.setTextColor(getResources().getColor(R.color.text));
				convertView = cityText;
			} else {
				cityText = (TextView) convertView;
			}
			String province = mProvinceList.get(groupPosition);
			cityText.setText(mProvinceCityMap.get(province).get(childPosition));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

}
