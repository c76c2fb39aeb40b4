/*
 * Shows the first-run tutorial as swipeable full-screen images with a circle page indicator.
 * onCreate builds one ImageView per drawable, taking the five-image set for the red theme and the
 * four-image set otherwise, and the adapter hands these prebuilt views to the pager. Tapping the
 * last image opens MainActivity and finishes the wizard.
 */
package com.allavik.homemaking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;
import com.allavik.homemaking.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends Activity {
	static int[] mWizardRes = { R.drawable.page1, R.drawable.page2, R.drawable.page3, R.drawable.page4 };
	static int[] mRedWizardRes = { R.drawable.page1, R.drawable.page2, R.drawable.page3, R.drawable.page4_1, R.drawable.page5 };
	/**
	 * Index in the list equals the pager position. The list is filled once in onCreate and is
	 * never rebuilt.
	 */
	private List<ImageView> mWizardViews = new ArrayList<ImageView>();
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		if (ThemeManager.getInstance(this).getTheme() == ThemeManager.THEME_RED) {
			for (int res : mRedWizardRes) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageResource(res);
				mWizardViews.add(iv);
			}
		} else {
			for (int res : mWizardRes) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageResource(res);
				mWizardViews.add(iv);
			}
		}
		mPager.setBackgroundColor(ThemeManager.getInstance(this).getThemeColor());
		// The last view is found from the list size, so the click target is index 3 for the
		// default set and index 4 for the red set.
		mWizardViews.get(mWizardViews.size() - 1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WizardActivity.this, MainActivity.class));
				finish();
			}
		});
		// The adapter is attached only after the view list is filled, and the indicator is bound
		// after the adapter.
		mPager.setAdapter(new WizardAdapter());
		mIndicator.setViewPager(mPager);
	}

	class WizardAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The count comes from the theme rather than from the list size, so it matches
			// mWizardViews only while the theme stays as it was in onCreate.
			int count = 0;
			if (ThemeManager.getInstance(WizardActivity.this).getTheme() == ThemeManager.THEME_RED) {
				count = mRedWizardRes.length;
			} else {
				count = mWizardRes.length;
			}
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough here.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Views stay in mWizardViews, so a removed page is re-added later without being
			// rebuilt.
			container.removeView(mWizardViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mWizardViews.get(position));
			return mWizardViews.get(position);
		}
	}
}
