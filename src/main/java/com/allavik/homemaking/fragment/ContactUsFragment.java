/*
 * Shows the contact-us page. onCreateView inflates the layout, colours the titles and the call
 * button from ThemeManager, and routes every tap to onClick. onClick opens the announcement, FAQ,
 * feedback or about screen, or starts a phone call. onResume and onPause report the page start and
 * end to MobclickAgent so the time the page is visible is counted.
 */
package com.allavik.homemaking.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.AboutActivity;
import com.allavik.homemaking.AnnoucementActivity;
import com.allavik.homemaking.FaqActivity;
import com.allavik.homemaking.FeedbackActivity;
import com.allavik.homemaking.R;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactUsFragment extends Fragment implements View.OnClickListener
													{
	private List<ImageView> mAdViews = new ArrayList<ImageView>() ; 
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one
	 * must stay.
	 */
	public ContactUsFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the view is not attached here; the fragment manager
		// attaches the returned view itself.
		View contactusLayout = inflater.inflate(R.layout.fragment_contactus, null);
		contactusLayout.findViewById(R.id.announcement).setOnClickListener(this);
		contactusLayout.findViewById(R.id.faq).setOnClickListener(this);
		contactusLayout.findViewById(R.id.feedback).setOnClickListener(this);
		contactusLayout.findViewById(R.id.about).setOnClickListener(this);
		((TextView)contactusLayout.findViewById(R.id.tv_gonggao)).setTextColor(ThemeManager.getInstance(getActivity()).getTitleColors());
		((TextView)contactusLayout.findViewById(R.id.tv_questions)).setTextColor(ThemeManager.getInstance(getActivity()).getTitleColors());
		((TextView)contactusLayout.findViewById(R.id.tv_feedback)).setTextColor(ThemeManager.getInstance(getActivity()).getTitleColors());
		View callus = contactusLayout.findViewById(R.id.callus);
		// The call button's background is the theme's button selector, applied through the
		// AppUtils helper.
		AppUtils.setBackgroundDrawable(callus, ThemeManager.getInstance(getActivity()).getButtonSelector());
		callus.setOnClickListener(this);
		return contactusLayout;
}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause; both calls use the same page name string so the start
		// and end belong to one page.
		MobclickAgent.onPageStart("ContactUs fragment"); //统计页面

	}
	
	@Override
	public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ContactUs fragment");
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on views whose id is not listed fall through without doing anything.
		switch(v.getId()) {
			case R.id.announcement:		
				startActivity(new Intent(getActivity(), AnnoucementActivity.class));
				break;
			case R.id.faq:	
				startActivity(new Intent(getActivity(), FaqActivity.class));
				break;
			case R.id.feedback:	
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
				break;
			case R.id.about:	
				startActivity(new Intent(getActivity(), AboutActivity.class));
				break;
			case R.id.callus:	
				// ACTION_CALL places the call directly rather than opening the dialer. It requires
				// the CALL_PHONE permission; without it, startActivity throws a SecurityException.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100")));
				break;
		}
	}
	
}
