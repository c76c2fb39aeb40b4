/*
 * Shows one staff member's profile from the Staff and CareCategory passed in the launching intent,
 * plus their working hours, introduction and a paged list of reviews. Three server calls run in a
 * fixed chain: working hours, then introduction, then review page 0. Each starts from the previous
 * callback whatever its result code, and the loading dialog shown first is dismissed only in the
 * review callback. More review pages are requested through WrapPullPage calling onLoadPage.
 * Reserving requires a logged-in member; otherwise LoginActivity runs for a result, and
 * onActivityResult continues to ReserveActivity.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.adapter.ReviewAdapter;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Review;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.server.bean.StaffIntro;
import com.allavik.homemaking.server.bean.WorkingHour;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.utils.WrapPullPage;
import com.allavik.homemaking.views.StaffDetailView;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

import java.util.List;

public class StaffDetailActivity extends BaseActivity implements WrapPullPage.OnPullPageListener, AbsListView.OnScrollListener {

    private PullToRefreshListView mReviewPullList;
    private View mListHeader;
    private TextView mAmHour;
    private TextView mWorkDetail;
    private TextView mIntroDetail;
    private CareCategory mCareCategory;
    private Staff mStaff;
    private Button mCallBtn, mBeginReserveBtn;
    private LinearLayout mTypeContainer;
    private View mBottom;
    private boolean isBottomShown = true;
    private boolean bottomAnimating = false;
    private float mLastVisibleItem = 0;
    private ReviewAdapter mReviewAdapter;

    private WrapPullPage mWrapList;
    private LoadingDialog mLoadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_staff_detail);

        super.onCreate(savedInstanceState);

        // Both extras must be present: mStaff and mCareCategory are dereferenced below without
        // null checks, so a missing extra throws here.
        mStaff = getIntent().getParcelableExtra("staff1");
        mCareCategory = getIntent().getParcelableExtra("category");

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.detail_info);

        StaffDetailView staffDetailView = (StaffDetailView) findViewById(R.id.staffView);
        staffDetailView.mItemTitle.setText(mStaff.getRealName());
        staffDetailView.mItemUsername.setText(mStaff.getUsername());
        // City and address are joined with no separator.
        staffDetailView.mItemAddress.setText(mStaff.getCity() + mStaff.getAddress());
        if (mStaff.getAge() != null) {
            // Age is optional; with it the line reads level, two spaces, age and the years suffix,
            // e.g. level "A" and age 30 give "A  30岁".
            staffDetailView.mItemInfo.setText(mStaff.getLevel() + "  " + mStaff.getAge() + "岁");
        } else {
            staffDetailView.mItemInfo.setText(mStaff.getLevel());
        }
        staffDetailView.mItemType.setText(mCareCategory.getDescription());

        // The portrait URL is relative and is prefixed with the static host; the default avatar
        // serves as the placeholder and the fallback.
        if (mStaff.getPortraitUrl() != null) {
            WebImage.getInstance(this).loadImage(AppConstants.getStaticHost() + mStaff.getPortraitUrl(), R.drawable.default_avatar, staffDetailView.mItemAvatar);
        } else {
            staffDetailView.mItemAvatar.setImageResource(R.drawable.default_avatar);
        }

        mLoadingDlg = new LoadingDialog(this);

        mBottom = findViewById(R.id.bottom);
        mBottom.setBackgroundColor(ThemeManager.getInstance(this).getThemeColor());
        mCallBtn = (Button) findViewById(R.id.btnPhone);
        AppUtils.setBackgroundDrawable(mCallBtn, ThemeManager.getInstance(this).getButtonSelector());
        mBeginReserveBtn = (Button) findViewById(R.id.btnBeginReserve);
        AppUtils.setBackgroundDrawable(mBeginReserveBtn, ThemeManager.getInstance(this).getButtonSelector());

        // The header carries hours, rules, intro and tag views, so they scroll together with the
        // reviews instead of staying fixed above them.
        mListHeader = getLayoutInflater().inflate(R.layout.header_staff_detail, null);
        mAmHour = (TextView) mListHeader.findViewById(R.id.amHour);
        mWorkDetail = (TextView) mListHeader.findViewById(R.id.workDetail);
        mIntroDetail = (TextView) mListHeader.findViewById(R.id.introDetail);
        mTypeContainer = (LinearLayout) mListHeader.findViewById(R.id.type_container);

        mReviewPullList = (PullToRefreshListView) findViewById(R.id.list);
        // The header is added before setAdapter below, which older ListView versions require.
        mReviewPullList.getRefreshableView().addHeaderView(mListHeader);
        mReviewPullList.setOnScrollListener(this);
        mWrapList = new WrapPullPage(this, mReviewPullList);
        mWrapList.setOnPullPageListener(this);
        // Only pulling up at the end is enabled, so pulls request further review pages and never
        // refresh from the top.
        mWrapList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        mReviewAdapter = new ReviewAdapter(this);
        mReviewPullList.getRefreshableView().setAdapter(mReviewAdapter);

        // Both buttons route to this activity's onClick override, which still passes each click to
        // BaseActivity first.
        mBeginReserveBtn.setOnClickListener(this);
        mCallBtn.setOnClickListener(this);

        initServTypesUI();
        loadDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnPhone) {
            // ACTION_CALL dials a fixed number at once rather than opening the dialer, which needs
            // the CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+"5550100"));
            startActivity(intent);
        } else if (v.getId() == R.id.btnBeginReserve) {
            if (!MemberUtils.getInstance(this).haveLogin()) {
                Intent intent = new Intent(this, LoginActivity.class);
                // The reservation resumes in onActivityResult if login reports success.
                startActivityForResult(intent, LoginActivity.LOGIN_REQUEST);
            } else {
                Intent intent = new Intent(this, ReserveActivity.class);
                // ReserveActivity receives the same two extras under the same keys this activity
                // was started with.
                intent.putExtra("staff1", mStaff);
                intent.putExtra("category", mCareCategory);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds one TextView per staff tag inside the header, each with an 8dp right margin and 15sp
     * text; getTags must not return null, or the loop throws.
     */
    private void initServTypesUI() {
        String[] types = mStaff.getTags();
        TextView typeView = null;
        for (String s : types) {
            typeView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, (int) AppUtils.dipToPixels(this, 8), 0);
            typeView.setLayoutParams(layoutParams);
            typeView.setTextSize(15);
            typeView.setTextColor(getResources().getColor(R.color.text));
            typeView.setText(s);
            mTypeContainer.addView(typeView);
        }
    }

    private void loadDetail() {
        mLoadingDlg.show();
        // Shows the loading dialog, which stays up across all three chained requests until the
        // review callback dismisses it.
        AppServer.getInstance(this).getNurseWorkingHour(mStaff.getId(), new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String message, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    StringBuilder amHourBuilder = new StringBuilder();
                    StringBuilder workDetailBuilder = new StringBuilder();
                    WorkingHour workingHour = (WorkingHour) data;
                    // Only the first entry of the hour list is shown; a null or empty list leaves
                    // the field blank.
                    if (workingHour.getHourList() != null) {
                        if (workingHour.getHourList().size() > 0) {
                            amHourBuilder.append(workingHour.getHourList().get(0));
                        }
                    }
                    mAmHour.setText(amHourBuilder.toString());

                    // A null general rule becomes an empty string, so the rule lines still build.
                    String generalRule = workingHour.getGeneralRule() == null ? "" : workingHour.getGeneralRule();
                    StringBuilder rulesBuilder = new StringBuilder(generalRule);
                    if (workingHour.getRuleList() != null) {
                        // Appends each rule on its own line after the general rule, e.g. general
                        // "G" with rules ["a","b"] gives "G\na\nb"; when the general rule is empty
                        // the text starts with a newline.
                        for (int i = 1; i <= workingHour.getRuleList().size(); i++) {
                            rulesBuilder.append("\n" + workingHour.getRuleList().get(i-1));
                        }
                    }
                    mWorkDetail.setText(rulesBuilder.toString());
                }
                // Runs even when the hours request failed, so a failure there never stops the
                // intro and review loads.
                AppServer.getInstance(StaffDetailActivity.this).getNurseIntro(mStaff.getId(), new OnAppRequestFinished() {
                    @Override
                    public void onAppRequestFinished(int code, String message, Object data) {
                        if (code == AppServer.REQUEST_SUCCESS) {
                            StaffIntro intro = (StaffIntro) data;
                            String introStr = intro.getIntro();
                            StringBuilder introBuilder = new StringBuilder();
                            if (introStr != null) {
                                // The intro gets a heading and is followed by a blank line that
                                // separates it from the qualifications.
                                introBuilder.append("个人简介\n\n" + introStr + "\n\n");
                            }
                            // The qualifications heading is written whenever the list is non-null,
                            // even if it is empty.
                            if (intro.getCertificateList() != null) {
                                introBuilder.append("资质");
                                for (StaffIntro.StaffCertificate c : intro.getCertificateList()) {
                                    introBuilder.append("\n" + c.getTitle());
                                }
                            }
                            mIntroDetail.setText(introBuilder.toString());
                        }

                        // Runs whatever the intro result was, so the first review page always
                        // loads and the loading dialog is always dismissed.
                        loadReview(0);
                    }
                });
            }
        });
    }

    /**
     * Fetches one review page; page 0 replaces the adapter's data, later pages append to it.
     */
    private void loadReview(final int page) {
        AppServer.getInstance(this).getNurseEvaluate(mStaff.getId(), page, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String message, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    List<Review> reviews = (List<Review>) data;
                    // On a later page, an empty result means the end of the list and shows a toast
                    // instead of appending.
                    if (page > 0) {
                        if (reviews.size() == 0) {
                            AppUtils.showToast(StaffDetailActivity.this, R.string.no_more_data);
                        } else {
                            mReviewAdapter.addData(reviews);
                        }
                    } else {
                        // On page 0 an empty result disables pulling, since no further page can
                        // exist; otherwise pulling up stays enabled.
                        if (reviews.size() == 0) {
                            mReviewPullList.setMode(PullToRefreshBase.Mode.DISABLED);
                        } else {
                            mReviewPullList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                        mReviewAdapter.setData(reviews);
                    }
                }

                // Called for every result code, failures included, so WrapPullPage can end its
                // pull state and learn the outcome for this page.
                mWrapList.onLoadPageFinished(code, page);
                // Dismissing also runs after later pages, whose loads never showed the dialog.
                mLoadingDlg.dismiss();
            }
        });
    }

    @Override
    public void onLoadPage(int page) {
        loadReview(page);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login continues to the reservation; a cancelled or failed one returns
        // here without opening it.
        if (requestCode == LoginActivity.LOGIN_REQUEST && resultCode == LoginActivity.LOGIN_RESULT_SUCCESS) {
            Intent intent = new Intent(this, ReserveActivity.class);
            intent.putExtra("staff1", mStaff);
            intent.putExtra("category", mCareCategory);
            startActivity(intent);
        }
    }
}
