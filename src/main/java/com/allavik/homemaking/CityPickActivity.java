/*
 * Lets the user pick a city from an indexed list and returns it to the caller as a CityItem extra.
 * onCreate shows a loading dialog; one second later loadCities reads the hot-city list from
 * SharedPreferences through updateHotCities and fetches all cities from AppServer. The results go
 * into IndexAdapter, whose sort builds one flat list of section and city rows: location, then hot
 * cities, then cities grouped by initial. Typing in the search box either jumps to a letter
 * section or filters by substring. A click moves the chosen city to the front of the stored hot
 * list, sets result code 1 and finishes.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.homemaking.widges.index.IndexableListView;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.CharUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CityPickActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Recently picked cities, in the order stored under the keys HOT_CITIES_PREF + 0 to 4.
     * updateHotCities loads and saves it, onItemClick reorders it, and sort shows it as its own
     * group.
     */
    private List<String> mHotCities = new ArrayList<String>();
    /**
     * One ListItem per city from the server. The same list object is handed to the adapter by
     * setAll, so the adapter's in-place sort reorders this list too.
     */
    private List<ListItem> mCities = new ArrayList<ListItem>();
    private IndexableListView mIndexListView;
    private IndexAdapter mIndexAdapter;
    private EditText mSearchEdit;
    /**
     * Key prefix: the hot city at index i is stored under this prefix followed by i, for example
     * hot_cities_0 for the first.
     */
    private static final String HOT_CITIES_PREF = "hot_cities_";
    private ImageButton mClearBtn;
    private LoadingDialog mLoadingDlg;
    /**
     * Created while the activity is constructed on the main thread, so the delayed load posted in
     * onCreate also runs on the main thread.
     */
    private Handler mHandler = new Handler();
    
    // 初始热门
    static String[] mInitialCities = { "上海", "苏州", "南京", "无锡", "杭州" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_city_pick);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.title)).setText(R.string.city_title);
        mIndexListView = (IndexableListView) findViewById(R.id.indexableListView);
        mIndexListView.setFastScrollEnabled(true);
        mIndexListView.setOnItemClickListener(this);
        mSearchEdit = (EditText) findViewById(R.id.search_edit);

        AppUtils.setBackgroundDrawable(mSearchEdit, ThemeManager.getInstance(this).getEditBgDrawable());
        
        mLoadingDlg = new LoadingDialog(this);
        mClearBtn = (ImageButton) findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);
        // The dialog stays up until the server callback in loadCities dismisses it, whether the
        // request succeeds or fails.
        mLoadingDlg.show();
        // The load is deferred by 1000 ms. The runnable runs only after onCreate returns, so
        // mIndexAdapter, created below, is already set by then.
        mHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				loadCities();
			}
        	
        }, 1000);

        mIndexAdapter = new IndexAdapter(this);
        mIndexListView.setAdapter(mIndexAdapter);
        
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty query shows the clear button. Every change, including clearing to
                // empty, goes through filter, which decides between jumping to a section and
                // filtering rows.
                String words = mSearchEdit.getText().toString();
                if (words.length() > 0) {
                    mClearBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearBtn.setVisibility(View.GONE);
                }
                mIndexAdapter.filter(words);
            }
        });
        
    }
    
    /**
     * 更新热门城市
     */
    public void updateHotCities() {
    	// An empty list means load mode: slots 0 to 4 are read in order. At the first missing
    	// slot, the five defaults are appended and written back, and reading stops. With nothing
    	// saved yet, this yields exactly the five defaults.
    	if(mHotCities.size() == 0) {
    		for(int i=0;i<5;i++) {
    			String city = SharedPreferencesHelper.getInstance(this).getString(HOT_CITIES_PREF + i, null);
        		if(city == null) {
        			// 显示默认值
        			for(int j=0;j<5;j++) {
        				String s = mInitialCities[j];
        				mHotCities.add(s);
        				SharedPreferencesHelper.getInstance(this).setString(HOT_CITIES_PREF + j, s);    				        			
        			}
        			break;
        		} else {
        			mHotCities.add(city);
        		}
    		}
    	} else {
    		// A non-empty list means save mode: the first five entries are written back to slots 0
    		// to 4, so the list must hold at least five entries here.
    		for(int i=0;i<5;i++) {
    			String city = mHotCities.get(i);
				SharedPreferencesHelper.getInstance(this).setString(HOT_CITIES_PREF + i, city);    				        			
			}
    	}
    }

    private void loadCities() {

        // Both lists are emptied first, so each load starts from the stored hot cities and a fresh
        // server list.
        mHotCities.clear();
        mCities.clear();
        
        updateHotCities();

        AppServer.getInstance(this).getAllCity(new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object param) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    @SuppressWarnings("unchecked")
                    List<CityItem> cities = (List<CityItem>) param;
                    for (CityItem city : cities) {
                        ListItem item = new ListItem();
                        item.name = city.getName();
                        // The grouping key is the first character of the city's initials, so this
                        // expects initials that are not empty.
                        item.firstChar = city.getInitials().charAt(0);
                        item.data = city;
                        mCities.add(item);
                    }
                    // setAll rebuilds the rows from mCities together with the hot list filled
                    // above. On failure, the adapter keeps its previous rows and only a toast
                    // shows the server message.
                    mIndexAdapter.setAll(mCities);
                } else {
                	AppUtils.showToast(CityPickActivity.this, msg);
                }
                mLoadingDlg.dismiss();
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clearing the text fires afterTextChanged, which hides this button and calls filter with
        // an empty string to leave filter mode.
        if (v.getId() == R.id.clear_btn) {
            mSearchEdit.setText("");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter positions exclude list header views, so their count is removed before indexing.
        // A click on a header gives a negative position and is ignored.
        position = position - mIndexListView.getHeaderViewsCount();
        if (position >= 0) {
            IndexItem city = mIndexAdapter.getItem(position);
            // Section rows are only labels and do nothing when clicked.
            if (city.type != IndexItem.SECTION) {
            	
            	CityItem cityItem = null;
            	// Location and hot-city rows are built from plain strings in sort and carry no
            	// param, so a CityItem is made from just the name and marked covered. Rows from
            	// the server list carry their own CityItem.
            	if (city.param == null) {
            		cityItem = new CityItem();
            		cityItem.setName(city.toString());
            		cityItem.setCovered(true);
            	} else {
            		cityItem = (CityItem) city.param;
            	}
            	
            	// A city already in the hot list moves to the front. Otherwise the fifth entry is
            	// dropped and the new city goes first: picking F with [A,B,C,D,E] gives
            	// [F,A,B,C,D]. Both paths save through the save branch of updateHotCities.
            	if (mHotCities.contains(city.toString())) {
                	mHotCities.remove(city.toString());
                	mHotCities.add(0, city.toString());
                	updateHotCities();
                } else {
                	if (mHotCities.size() > 0) {
                    	mHotCities.remove(4);
                    	mHotCities.add(0, city.toString());
                    	updateHotCities();
                	}
                }
            	
                Intent intent = new Intent();
                intent.putExtra("city", cityItem);
                // The caller receives result code 1, with the CityItem under the extra key city.
                setResult(1, intent);
                finish();
            }
        }
    }

    /**
     * Raw city entry: the display name, the grouping initial, and the server CityItem in data.
     */
    public static class ListItem {
        public String name;
        public char firstChar;
        public Object data;
    }

    /**
     * Text plus the initial used for grouping. The value '*' marks rows built for the location and
     * hot groups, which getView labels with their full text.
     */
    public class StringItem {
        public String string;
        public char firstChar;

        public StringItem(char ch, String s) {
            firstChar = ch;
            string = s;
        }
    }

    /**
     * One row of the flat list: either a section label or a selectable city, told apart by type.
     */
    public class IndexItem {
        /**
         * These constants double as adapter view types. ListView needs view types from 0 up to
         * getViewTypeCount, which is why getViewTypeCount returns 2.
         */
        public static final int ITEM = 0;
        public static final int SECTION = 1;

        public final int type;
        public final StringItem textItem;
        public int sectionPosition; // position in the section list
        public int listPosition; // position in the list (content + headers)
        /**
         * The CityItem for rows built from the server list; null for location and hot-city rows.
         */
        public Object param;

        public IndexItem(int type, StringItem str) {
            this.type = type;
            textItem = str;
        }

        /**
         * Serves as the city name when a row is picked and when matching against the hot list.
         */
        public String toString() {
            return textItem.string;
        }
    }

    /**
     * Turns the city list into section and city rows, and feeds the fast-scroll index through
     * SectionIndexer.
     */
    public class IndexAdapter extends BaseAdapter implements SectionIndexer {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<ListItem> mListItemList;
        private List<IndexItem> mIndexItemList = new ArrayList<IndexItem>();
        private String mFilterString;
        /**
         * Index letters: position 0 is the star entry, positions 1 to 26 are A to Z, and the last
         * is '#'. getPositionForSection and getSectionForPosition both index into this string.
         */
        private String mSections = "☆ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        /**
         * When true, sort skips the location and hot groups and keeps only cities whose names
         * contain mFilterString.
         */
        private boolean mIsFilterMode = false;

        public IndexAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void add(ListItem obj) {
            if(mListItemList == null) {
                mListItemList = new ArrayList<ListItem>();
            }
            mListItemList.add(obj);
            sort();
            notifyDataSetChanged();
        }
        
        public void addAll(List<ListItem> objs) {
            if(mListItemList == null) {
                // The caller's list is adopted rather than copied, so later adds and sorts change
                // the caller's list.
                mListItemList = objs;
            } else {
                mListItemList.addAll(objs);
            }
            sort();
            notifyDataSetChanged();
        }

        public void clear() {
            if(mListItemList != null) {
                mListItemList.clear();
            }
            mIndexItemList.clear();
            mListItemList = null;
        }

        public void setAll(List<ListItem> objs) {
            // Takes the list by reference, so the in-place sort in sort reorders the caller's
            // list.
            mListItemList = objs;
            sort();
            notifyDataSetChanged();
        }

        public void filter(String name) {
            if (name.length() > 0) {
                mIsFilterMode = true;
                // A single non-Chinese character is treated as an index jump, not a filter. Typing
                // h finds H at index 8 and selects the first row of that section, without
                // rebuilding the rows.
                if(name.length() == 1 && !CharUtil.isChinese(name.charAt(0))) {
                    int index = mSections.indexOf(name.toUpperCase());
                    if(index >= 0) {                        
                        int position = getPositionForSection(index);
                        mIndexListView.setSelection(position);
                    }
                } else {
                    // Longer text, or a single Chinese character, filters cities by substring of
                    // their names.
                    mFilterString = name;
                    sort();
                    notifyDataSetChanged();
                }
            } else {
                // Empty text restores the full list, including the location and hot groups.
                mIsFilterMode = false;
                sort();
                notifyDataSetChanged();
            }
        }

        private void sort() {
            // Rebuilds every row from scratch. currentSection and currentIndex count the sections
            // and rows as they are appended.
            mIndexItemList.clear();

            int currentSection = -1;
            int currentIndex = 0;
            if(!mIsFilterMode) {
                // The location group appears only when the application holds a current city.
                MainApplication application = (MainApplication)getApplication();
                String city = application.getCity();
                if(city != null) {
                    IndexItem curSectionItem = new IndexItem(IndexItem.SECTION, new StringItem('*', getString(R.string.city_group_location)));
                    currentSection++;
                    curSectionItem.sectionPosition = currentSection;
                    curSectionItem.listPosition = currentIndex++;
                    mIndexItemList.add(curSectionItem);

                    IndexItem cityItem = new IndexItem(IndexItem.ITEM, new StringItem('*', city));
                    cityItem.sectionPosition = currentSection;
                    cityItem.listPosition = currentIndex++;
                    mIndexItemList.add(cityItem);
                }

                if (mHotCities.size() > 0) {
                    IndexItem sectionItem = new IndexItem(IndexItem.SECTION, new StringItem('*', getString(R.string.city_group_hot)));
                    currentSection++;
                    sectionItem.sectionPosition = currentSection;
                    sectionItem.listPosition = currentIndex++;
                    mIndexItemList.add(sectionItem);

                    for (String cityString : mHotCities) {
                        IndexItem item = new IndexItem(IndexItem.ITEM, new StringItem('*', cityString));
                        item.sectionPosition = currentSection;
                        item.listPosition = currentIndex++;
                        mIndexItemList.add(item);
                    }
                }
            }

            if (mListItemList != null && mListItemList.size() > 0) {

                // Orders by initial only. Collections.sort is stable, so cities that share an
                // initial keep their incoming order.
                Collections.sort(mListItemList, new Comparator<ListItem>() {
                    public int compare(ListItem a, ListItem b) {
                        return a.firstChar - b.firstChar;
                    }
                });

                // Starts at '*' so the first city opens a new section, unless its own initial is
                // '*'.
                char firstChar = '*';

                for (ListItem listItem : mListItemList) {

                    if(mIsFilterMode && !listItem.name.contains(mFilterString)) continue;

                    StringItem stringItem = new StringItem(listItem.firstChar, listItem.name);
                    // A change of initial inserts a section row that shares this StringItem, so
                    // getView labels it with the letter. Because the list is sorted, each initial
                    // gets one section. Filtered-out cities never open a section, so letters with
                    // no matches disappear.
                    if (firstChar != listItem.firstChar) {

                        IndexItem sectionItem = new IndexItem(IndexItem.SECTION, stringItem);
                        currentSection++;
                        sectionItem.sectionPosition = currentSection;
                        sectionItem.listPosition = currentIndex++;
                        sectionItem.param = listItem.data;
                        mIndexItemList.add(sectionItem);

                        firstChar = stringItem.firstChar;

                    }
                    IndexItem item = new IndexItem(IndexItem.ITEM, stringItem);
                    item.sectionPosition = currentSection;
                    item.listPosition = currentIndex++;
                    item.param = listItem.data;
                    mIndexItemList.add(item);

                }

            }
        }

        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning ITEM or SECTION as the view type keeps recycled views of the two kinds
            // apart.
            return mIndexItemList.get(position).type;
        }

        public int getCount() {
            return mIndexItemList == null ? 0 : mIndexItemList.size();
        }

        public IndexItem getItem(int position) {
            return (mIndexItemList == null ? null : mIndexItemList.get(position));
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            int type = getItemViewType(position);

            final IndexItem item = mIndexItemList.get(position);
            if (type == IndexItem.SECTION) {
                TextView label;
                // Section rows are plain TextViews built in code. A recycled convertView has the
                // same view type, so it can be cast back to TextView.
                if (convertView == null) {
                    label = new TextView(mContext);
                    label.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            (int) mContext.getResources().getDimension(R.dimen.contact_group_height)));
                    label.setGravity(Gravity.CENTER_VERTICAL);
                    label.setBackgroundResource(R.color.section);
                    label.setTextColor(getResources().getColor(R.color.title));
                    label.setPadding(10, 0, 0, 0);
                    label.setTextSize(18f);
                    view = label;

                } else {
                    view = convertView;
                    label = (TextView) view;
                }
                // Rows marked '*' are group titles and show their full text; other sections show
                // only the initial.
                if(item.textItem.firstChar == '*') {
                    label.setText(item.toString());
                } else {
                    label.setText(String.valueOf(item.textItem.firstChar));
                }
            } else if (type == IndexItem.ITEM) {
                final ViewHolder holder;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.item_city_list, null);
                    holder = new ViewHolder();
                    holder.mItemTitle = (TextView) view.findViewById(R.id.item_title);
                    holder.mItemLine = view.findViewById(R.id.item_line);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                holder.mItemTitle.setText(item.toString());

                int next = position + 1;
                // The divider under a city is hidden on the last row and on any row directly
                // followed by a section.
                if (position == this.getCount() - 1 || (next < this.getCount() && mIndexItemList.get(next).type == IndexItem.SECTION)) {
                    holder.mItemLine.setVisibility(View.INVISIBLE);
                } else {
                    holder.mItemLine.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        public Object[] getSections() {
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++) {
                sections[i] = String.valueOf(mSections.charAt(i));
            }
            return sections;
        }

        /**
         * Scans for the first row whose initial matches the requested letter, and falls back to
         * earlier letters one by one if none exists. Index 0 matches rows whose initial is a
         * digit, and '#' selects the last row. For example, C (index 3) with no C cities falls
         * back to B, then A; if nothing matches at all, the result is 0.
         */
        public int getPositionForSection(int section) {
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (String.valueOf(mIndexItemList.get(j).textItem.firstChar).equals(String.valueOf(k)))
                                return j;
                        }
                    } else {
                    	// The '#' check sits inside the row loop, so it only fires when the list
                    	// has rows.
                    	if (mSections.charAt(i) == '#') {
                            return getCount() - 1;
                        }
                        else if (mIndexItemList.get(j).textItem.firstChar == mSections.charAt(i)) {
                            return j;
                        }
                    }
                }
            }
            return 0;

        }


        public int getSectionForPosition(int position) {
            if(position >= getCount()) {
                position = getCount() - 1;
            }
            // The index is that of the row's initial in mSections; '*' and digit rows give 0.
            return Math.max(0, mSections.indexOf(mIndexItemList.get(position).textItem.firstChar));
        }

    }

    /**
     * Caches the title and divider views of an inflated city row in the row's tag.
     */
    public class ViewHolder {
        public TextView mItemTitle;
        public View mItemLine;
    }

}
