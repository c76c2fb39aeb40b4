/*
 * Shows a staff member passed in the intent, lets the user give a good, neutral or bad rating with
 * a comment, and lists existing reviews page by page. onCreate fills the staff summary, styles the
 * controls from ThemeManager, sets up WrapPullPage for paging from the end of the list, and loads
 * page 0. onClick keeps one rating button selected and mirrors it in mRate. commit sends the
 * rating and text through MemberUtils and, on success, returns result code 1 and finishes.
 */
package com.allavik.homemaking;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.adapter.ReviewAdapter;
import com.allavik.homemaking.adapter.items.SearchStaffItemView;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Review;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.utils.WrapPullPage;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

import java.util.List;

public class CommentActivity extends BaseActivity implements WrapPullPage.OnPullPageListener {

	private Button mGoodBtn;
	private Button mNeutralBtn;
	private Button mBadBtn;
	private EditText mCommentEdit;
	private Staff mStaff;
	private LoadingDialog mLoadingDlg;
	private WrapPullPage mWrapList;
	private ReviewAdapter mReviewAdapter;
	private PullToRefreshListView mReviewPullList;
	private String mTaskId;
	/**
	 * Rating sent with the comment: 1 for good, 0 for neutral, -1 for bad. It starts at 1 to match
	 * the good button, which onCreate selects.
	 */
	int mRate = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_comment);
		super.onCreate(savedInstanceState);

		((TextView)findViewById(R.id.title)).setText(R.string.comment_title);
		
		// The caller must supply a Staff under staff1, since the lines below read it directly.
		// taskId is passed through unchanged to the comment request.
		mStaff = (Staff)getIntent().getParcelableExtra("staff1");
		mTaskId = getIntent().getStringExtra("taskId");
		
		SearchStaffItemView staffView = (SearchStaffItemView)findViewById(R.id.staffView);
		staffView.mItemName.setText(mStaff.getRealName());
		staffView.mItemAddress.setText(mStaff.getCity() + mStaff.getAddress());
		// Without an age, the line shows only the level.
		if (mStaff.getAge() != null) {
			staffView.mItemType.setText(mStaff.getLevel() + "  " + mStaff.getAge() + "岁");
		} else {
			staffView.mItemType.setText(mStaff.getLevel());
		}
        if (mStaff.getPortraitUrl() != null) 
        {
                // Portrait URLs are prefixed with the static host. The default avatar is the
                // placeholder while loading and is also used when no portrait is set.
                WebImage.getInstance(this).loadImage(AppConstants.getStaticHost() + mStaff.getPortraitUrl(), 
                                R.drawable.default_avatar, staffView.mItemAvatar);
        }
        else {
                staffView.mItemAvatar.setImageResource(R.drawable.default_avatar);
        }
		
		mGoodBtn = (Button)findViewById(R.id.btnGood);
		mNeutralBtn = (Button)findViewById(R.id.btnNeutral);
		mBadBtn = (Button)findViewById(R.id.btnBad);
		
		mGoodBtn.setBackgroundResource(ThemeManager.getInstance(this).getSegSelectorResource());
		mGoodBtn.setTextColor(ThemeManager.getInstance(this).getSegTitleColors());
		mNeutralBtn.setBackgroundResource(ThemeManager.getInstance(this).getSegSelectorResource());
		mNeutralBtn.setTextColor(ThemeManager.getInstance(this).getSegTitleColors());
		mBadBtn.setBackgroundResource(ThemeManager.getInstance(this).getSegSelectorResource());
		mBadBtn.setTextColor(ThemeManager.getInstance(this).getSegTitleColors());
		
		mCommentEdit = (EditText)findViewById(R.id.commentEdit);
		AppUtils.setBackgroundDrawable(mCommentEdit, ThemeManager.getInstance(this).getEditBgDrawable());
		mGoodBtn.setOnClickListener(this);
		mNeutralBtn.setOnClickListener(this);
		mBadBtn.setOnClickListener(this);
		
		mGoodBtn.setSelected(true);

		Button commitBtn = (Button) findViewById(R.id.commit_btn);
		AppUtils.setBackgroundDrawable(commitBtn, ThemeManager.getInstance(this).getButtonSelector());
		commitBtn.setOnClickListener(this);
		
		mLoadingDlg = new LoadingDialog(this);
		
		mReviewPullList = (PullToRefreshListView)findViewById(R.id.commentList);
		mWrapList = new WrapPullPage(this, mReviewPullList);
		mWrapList.setOnPullPageListener(this);
		// Only pulling from the end is enabled, so the list can load further pages but cannot
		// re-pull page 0.
		mWrapList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mReviewAdapter = new ReviewAdapter(this);
		mReviewPullList.getRefreshableView().setAdapter(mReviewAdapter);
		
		loadReview(0);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the session start to Umeng analytics; onPause reports the matching end, so the
		// two calls must stay paired.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void loadReview(final int page) {
		AppServer.getInstance(this).getNurseEvaluate(mStaff.getId(), page, new OnAppRequestFinished(){

			@Override
			public void onAppRequestFinished(int code, String msg, Object param) {
				if (code == AppServer.REQUEST_SUCCESS) {
					// Page 0 replaces the list and later pages append to it. An empty later page
					// means there is nothing more to load, and only a toast is shown.
					if (page > 0) {
						@SuppressWarnings("unchecked")
						List<Review> list = (List<Review>)param;
						if (list.size() == 0) {
							AppUtils.showToast(CommentActivity.this, R.string.no_more_data);
						} else {
							mReviewAdapter.addData(list);
						}
					} else {
						mReviewAdapter.setData((List<Review>)param);
					}
				}
				// Reported to WrapPullPage with the code and page for every outcome, not just
				// success.
				mWrapList.onLoadPageFinished(code, page);
				mLoadingDlg.dismiss();
			}
			
		});
	}

	public void onClick(View v) {
        super.onClick(v);
        
        switch(v.getId()) {
        
        case R.id.btnGood:
        	mGoodBtn.setSelected(true);
        	mNeutralBtn.setSelected(false);
        	mBadBtn.setSelected(false);
        	mRate = 1;
        	break;
        
        case R.id.btnNeutral:
        	mGoodBtn.setSelected(false);
        	mNeutralBtn.setSelected(true);
        	mBadBtn.setSelected(false);
        	mRate = 0;
        	break;
        	
        case R.id.btnBad:
        	mGoodBtn.setSelected(false);
        	mNeutralBtn.setSelected(false);
        	mBadBtn.setSelected(true);
        	mRate = -1;
        	break;
        	
        case R.id.commit_btn:
        	commit();
        	break;          
        	
        }
        
	}
	
	private void commit() {
		String comments = mCommentEdit.getText().toString();
		// An empty comment is rejected locally, without sending a request.
		if(comments.length() == 0) {
			AppUtils.showToast(this, R.string.comment_check);
		} else {
			mLoadingDlg.show();
			MemberUtils.getInstance(this).comment(
					mStaff.getId(), mTaskId, mRate, comments, new OnAppRequestFinished(){

				@Override
				public void onAppRequestFinished(int code, String msg,
						Object param) {
					if (code == AppServer.REQUEST_SUCCESS) {
						AppUtils.showToast(CommentActivity.this, R.string.comment_success);
						// Result code 1 tells the caller the comment was saved. On failure, the
						// screen stays open and shows the server message.
						setResult(1);
						finish();
					} else {
						AppUtils.showToast(CommentActivity.this, msg);
					}
					mLoadingDlg.dismiss();
				}
				
			});
		}
	}
	
	@Override
	public void onLoadPage(int page) {
		loadReview(page);
	}
}
