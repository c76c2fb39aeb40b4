/*
 * Builds the reservation home page in one of two layouts chosen by the theme, both driven by the
 * app-wide campaign list. The default layout shows five category buttons labelled and iconed from
 * campaigns 0 to 4, a help button, a more button and an ad banner pager. The banner is loaded once
 * the activity exists and advances every three seconds while the fragment is resumed. The red
 * layout shows nine scaled buttons: four search staff for a campaign and open the first result's
 * detail, and the other five open the category search. The red layout has no pager, so the banner
 * reply is dropped and the ticker never starts there.
 */
package com.allavik.homemaking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.allavik.homemaking.AdDetailActivity;
import com.allavik.homemaking.MainApplication;
import com.allavik.homemaking.MoreReserveActivity;
import com.allavik.homemaking.ProductDetailActivity;
import com.allavik.homemaking.R;
import com.allavik.homemaking.ReserveSearchActivity;
import com.allavik.homemaking.WebActivity;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.AdInfo;
import com.allavik.homemaking.server.bean.Campaign;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ScaleButtonWrapper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

import java.util.List;

public class ReserveFragment extends Fragment {
    /**
     * Read from MainApplication in onCreateView. The menus index it at fixed positions, up to 8 in
     * the red layout and up to 4 in the default one, so it needs at least that many entries.
     */
    private List<Campaign> mCampaignList;
    private AdPagerAdapter mAdAdapter;
    private CirclePageIndicator mPagerIndicator;
    private ViewPager mPager;
    /**
     * Moves the banner one page forward, wrapping to the first page after the last (with 3 pages
     * on page 2, (2+1)%3 = 0), then reposts itself. onResume starts it and onPause removes it;
     * with no ads it only reposts.
     */
    private Runnable mAdTicker = new Runnable() {
        @Override
        public void run() {

            if(mAdAdapter.getCount()>0)
                mPager.setCurrentItem((mPager.getCurrentItem()+1)%mAdAdapter.getCount(), true);
            mPager.postDelayed(this,3000);

        }
    };
    /**
     * Buttons 1 to 4 open a product detail for campaigns 8, 6, 5 and 7. Buttons 5 to 9 open the
     * category search for campaigns 1, 0, 2, 3 and 4.
     */
    private View.OnClickListener mRedMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = 0;
            Intent intent = new Intent(getActivity(), ReserveSearchActivity.class);
            switch (v.getId()){

                case R.id.main_btn1:
                    index = 8;
                    Campaign campaign = mCampaignList.get(index);
                    startProductDetail(campaign);
                    return;
                case R.id.main_btn2:
                    index = 6;
                    campaign = mCampaignList.get(index);
                    startProductDetail(campaign);
                    return;
                case R.id.main_btn3:
                    index = 5;
                    campaign = mCampaignList.get(index);
                    startProductDetail(campaign);
                    return;
                case R.id.main_btn4:
                    index = 7;
                    campaign = mCampaignList.get(index);
                    startProductDetail(campaign);
                    return;
                case R.id.main_btn5:
                    index = 1;
                    break;
                case R.id.main_btn6:
                    index = 0;
                    break;
                case R.id.main_btn7:
                    index = 2;
                    break;
                case R.id.main_btn8:
                    index = 3;
                    break;
                case R.id.main_btn9:
                    index = 4;
                    break;


            }
                // Reached only for buttons 5 to 9, or with index 0 for an id not listed above; it
                // passes that campaign's care category to the search screen.
                Campaign campaign = mCampaignList.get(index);
                intent.putExtra("category", campaign.getCareCategory());
                startActivity(intent);
        }
    };
    /**
     * Help opens a web page and more opens a separate screen. btn_1 to btn_5 search the categories
     * of campaigns 0 to 4, the same campaigns that label tv1 to tv5.
     */
    private View.OnClickListener mDefaultMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_6){
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("title", getString(R.string.help));
                intent.putExtra("url", AppConstants.HELP_URL);
                startActivity(intent);

            }else if(v.getId()==R.id.btn_7){
                Intent intent = new Intent(getActivity(), MoreReserveActivity.class);
                startActivity(intent);
            }else{
                int index = 0;
                Intent intent = new Intent(getActivity(), ReserveSearchActivity.class);
                switch (v.getId()){
                    case R.id.btn_1:index=0;break;
                    case R.id.btn_2:index=1;break;
                    case R.id.btn_3:index=2;break;
                    case R.id.btn_4:index=3;break;
                    case R.id.btn_5:index=4;break;

                }
                intent.putExtra("category", mCampaignList.get(index).getCareCategory());
                startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        // The default layout reads positions 0 to 4 of this list straight away, so it must already
        // be filled before the view is built.
        mCampaignList = MainApplication.getCampaignList();
        // Theme 2 uses the red menu layout, every other theme the default layout
        if(ThemeManager.getInstance(getActivity()).getTheme()!=ThemeManager.THEME_RED) {
            view = inflater.inflate(R.layout.fragment_reserve, null);
            mPager = (ViewPager) view.findViewById(R.id.pager);
            view.findViewById(R.id.btn_1).setOnClickListener(mDefaultMenuClickListener);
            view.findViewById(R.id.btn_2).setOnClickListener(mDefaultMenuClickListener);
            view.findViewById(R.id.btn_3).setOnClickListener(mDefaultMenuClickListener);
            view.findViewById(R.id.btn_4).setOnClickListener(mDefaultMenuClickListener);
            view.findViewById(R.id.btn_5).setOnClickListener(mDefaultMenuClickListener);
            view.findViewById(R.id.btn_6).setOnClickListener(mDefaultMenuClickListener);
            view.findViewById(R.id.btn_7).setOnClickListener(mDefaultMenuClickListener);

            TextView tv1 = (TextView) view.findViewById(R.id.tv1);
            TextView tv2 = (TextView) view.findViewById(R.id.tv2);
            TextView tv3 = (TextView) view.findViewById(R.id.tv3);
            TextView tv4 = (TextView) view.findViewById(R.id.tv4);
            TextView tv5 = (TextView) view.findViewById(R.id.tv5);

            CareCategory category = mCampaignList.get(0).getCareCategory();
            CareCategory category2 = mCampaignList.get(1).getCareCategory();
            CareCategory category3 = mCampaignList.get(2).getCareCategory();
            CareCategory category4 = mCampaignList.get(3).getCareCategory();
            CareCategory category5 = mCampaignList.get(4).getCareCategory();
            tv1.setText(category.getDescription());
            tv2.setText(category2.getDescription());
            tv3.setText(category3.getDescription());
            tv4.setText(category4.getDescription());
            tv5.setText(category5.getDescription());

            ImageView iv1 = (ImageView) view.findViewById(R.id.iv1);
            ImageView iv2 = (ImageView) view.findViewById(R.id.iv2);
            ImageView iv3 = (ImageView) view.findViewById(R.id.iv3);
            ImageView iv4 = (ImageView) view.findViewById(R.id.iv4);
            ImageView iv5 = (ImageView) view.findViewById(R.id.iv5);
            // Icon paths are relative and are joined to the static host before loading.
            WebImage.getInstance(getActivity()).loadImage(AppConstants.getStaticHost()+category.getIconUrl(),iv1);
            WebImage.getInstance(getActivity()).loadImage(AppConstants.getStaticHost()+category2.getIconUrl(), iv2);
            WebImage.getInstance(getActivity()).loadImage(AppConstants.getStaticHost()+category3.getIconUrl(), iv3);
            WebImage.getInstance(getActivity()).loadImage(AppConstants.getStaticHost()+category4.getIconUrl(), iv4);
            WebImage.getInstance(getActivity()).loadImage(AppConstants.getStaticHost()+category5.getIconUrl(), iv5);

            // The adapter starts empty and has no pages until loadAdInfo's reply arrives; the
            // indicator is bound to the pager so it follows its pages.
            mAdAdapter = new AdPagerAdapter();
            mPager.setAdapter(mAdAdapter);
            mPagerIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
            mPagerIndicator.setViewPager(mPager);

        }else{
            view = inflater.inflate(R.layout.fragment_reserve_red,null);
            // Each wrapper attaches the shared red-menu listener to its button; the wrapper
            // objects are not stored anywhere in this class.
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn1),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn2),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn3),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn4),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn5),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn6),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn7),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn8),mRedMenuClickListener);
            new ScaleButtonWrapper(view.findViewById(R.id.main_btn9),mRedMenuClickListener);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs for both layouts, but the reply is only used when mAdAdapter exists, which is never
        // the case in the red layout.
        loadAdInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPager is null in the red layout, so only the default layout runs the ticker, with its
        // first step 3000 ms after resume.
        if(mPager!=null)
            mPager.postDelayed(mAdTicker,3000);
        MobclickAgent.onPageStart("Reserve fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback stops the self-reposting ticker, so the next resume starts one
        // ticker rather than stacking a second.
        if(mPager!=null)
            mPager.removeCallbacks(mAdTicker);
        MobclickAgent.onPageEnd("Reserve fragment");
    }



    /**
     * Searches staff for the campaign id, with the other arguments at 0, and opens the detail of
     * the first staff returned. A non-200 reply, or no staff, only shows a toast.
     */
    private void startProductDetail(final Campaign campaign){
        AppServer.getInstance(getActivity()).searchStaffByLocationV2(campaign.getId(),0,0, 0, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if(code == AppServer.REQUEST_SUCCESS){
                    List<Staff> staffList = (List<Staff>) data;
                    if(staffList.isEmpty()){
                        AppUtils.showToast(getActivity(), R.string.empty_search_list);
                        return;
                    }
                    // Only the first staff returned is used, sent under the key staff1 together
                    // with the campaign's care category.
                    Staff staff = staffList.get(0);
                    Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                    intent.putExtra("staff1",staff);
                    intent.putExtra("category", campaign.getCareCategory());
                    startActivity(intent);

                }else{
                    AppUtils.showToast(getActivity(),msg);
                }
            }
        });
    }

    private void loadAdInfo(){
        AppServer.getInstance(getActivity()).getAdBanner(new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                // A failed reply is ignored without a message, leaving the banner with no pages.
                if(code==AppServer.REQUEST_SUCCESS && mAdAdapter!=null){
                    final List<AdInfo> list = (List<AdInfo>) data;
                    mAdAdapter.setData(list);

                }
            }
        });
    }

    /**
     * Each page is a new ImageView that also serves as its own page key. isViewFromObject
     * therefore compares identity, and destroyItem removes that same view from the pager.
     */
    class AdPagerAdapter extends PagerAdapter{

        private List<AdInfo> mInfoList;

        public void setData(List<AdInfo> list){
            mInfoList = list;
            // Telling the pager the data changed makes it recount pages and rebuild them from the
            // new list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages, which also keeps the ticker from changing the
            // page.
            return mInfoList==null?0:mInfoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view==o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(getActivity());
            // FIT_XY stretches the banner image to fill the page without keeping its aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            final AdInfo adInfo = mInfoList.get(position);
            String imageUrl = AppConstants.getStaticHost()+adInfo.getImageUrl();
            WebImage.getInstance(getActivity()).loadImage(imageUrl, iv);
            // The click handler captures this page's AdInfo, so each page opens the ad detail for
            // its own ad.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AdDetailActivity.class);
                    intent.putExtra("adInfo", adInfo);
                    startActivity(intent);
                }
            });
            container.addView(iv);
            return iv;
        }
    }
}
