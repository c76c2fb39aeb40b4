/*
 * Shows the signed-in member's profile header and a paged, pull-to-refresh list of their orders,
 * and opens the login screen when there is no session. onActivityCreated attaches OrdersAdapter
 * and asks for login if needed. onResume fills the header through setupView and calls beginLoad,
 * which loads page 0 after a short delay. WrapPullPage calls onLoadPage for refreshes and further
 * pages, and loadOrders reports each outcome back through onLoadPageFinished. Results from the
 * login and profile screens either refresh the header or log the member out, which clears the list
 * and notifies an OnLogoutListener.
 */
package com.allavik.homemaking.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.CommentActivity;
import com.allavik.homemaking.LoginActivity;
import com.allavik.homemaking.MyInfoActivity;
import com.allavik.homemaking.OnlinePayActivity;
import com.allavik.homemaking.OrderDetailActivity;
import com.allavik.homemaking.R;
import com.allavik.homemaking.adapter.items.OrderItemView;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.server.bean.PaymentInfo;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.utils.WrapPullPage;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.homemaking.widges.TutorialDialog;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

import java.util.List;

/**
 * Acts as the paging listener for its own list, the click handler for the profile and login views,
 * and the row-click handler that opens an order's details.
 */
public class MySelfFragment extends Fragment implements WrapPullPage.OnPullPageListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private PullToRefreshListView mPullListView;
    private WrapPullPage mWrapList;
    private View mNoLoginView;
    private View mProgressView;
    private OrdersAdapter mAdapter;
    /**
     * Built in code and set as the list's empty view only when the first page comes back with no
     * orders.
     */
    private TextView mEmptyText;
    /**
     * Created with the fragment, so the tutorial and delayed-load runnables it posts run on the
     * main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Shown while a row's service task is being completed and dismissed when that request answers.
     */
    private LoadingDialog mLoadingDlg;

    private ImageView mMyAvatar;
    private TextView mMyName;
    private TextView mMyUsername;

    /**
     * Stays null unless setOnLogoutListener is called; the logout path checks for null before
     * using it.
     */
    private OnLogoutListener mLogoutListener;

    public void setOnLogoutListener(OnLogoutListener listener) {
        mLogoutListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myself, null);
        mNoLoginView = view.findViewById(R.id.nologinView);
        // Hidden by default; onActivityCreated, setLogin and the logout result make it visible.
        mNoLoginView.setVisibility(View.GONE);
        Button loginBtn = (Button) mNoLoginView.findViewById(R.id.login_btn);
        AppUtils.setBackgroundDrawable(loginBtn, ThemeManager.getInstance(getActivity()).getButtonSelector());
        loginBtn.setOnClickListener(this);

        mMyAvatar = (ImageView) view.findViewById(R.id.myAvatar);
        mMyName = (TextView) view.findViewById(R.id.myName);
        mMyUsername = (TextView) view.findViewById(R.id.myUsername);

        View myselfView = view.findViewById(R.id.myself);
        myselfView.setOnClickListener(this);

        mProgressView = view.findViewById(R.id.progressView);
        mPullListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mPullListView.getRefreshableView().setDivider(null);
        // The height must be set after setDivider(null), because setting the divider resets its
        // height; this keeps an 8-pixel gap between rows with no drawn line.
        mPullListView.getRefreshableView().setDividerHeight(8);
        // A fully transparent selector, so pressed rows show no highlight.
        mPullListView.getRefreshableView().setSelector(new ColorDrawable(0));
        mWrapList = new WrapPullPage(getActivity(), mPullListView);
        mWrapList.setOnPullPageListener(this);
        // BOTH allows pulling down to refresh and pulling up for the next page; WrapPullPage turns
        // either gesture into an onLoadPage call.
        mWrapList.setMode(PullToRefreshBase.Mode.BOTH);

        mEmptyText = new TextView(getActivity());
        mEmptyText.setTextSize(13);
        mEmptyText.setTextColor(getResources().getColor(R.color.text));
        mEmptyText.setGravity(Gravity.CENTER);
        mEmptyText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLoadingDlg = new LoadingDialog(getActivity());
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here, after onCreateView, and loadOrders, onItemClick and
        // onActivityResult all depend on it existing.
        mAdapter = new OrdersAdapter(getActivity());
        mPullListView.getRefreshableView().setAdapter(mAdapter);
        mPullListView.getRefreshableView().setOnItemClickListener(this);
        // With no session the login prompt is shown and the login screen opened; onActivityResult
        // handles its answer.
        if (!MemberUtils.getInstance(getActivity()).haveLogin()) {
            mNoLoginView.setVisibility(View.VISIBLE);
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(loginIntent, LoginActivity.LOGIN_REQUEST);
        }
    }

    /**
     * Refreshes the header from the current MemberUtils user and hides the login prompt; callers
     * run it only once a session exists.
     */
    private void setupView() {
        if (TutorialDialog.isShowMemberTutorials(getActivity())) {
            // The tutorial is posted 100 ms later rather than shown during the current call.
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    new TutorialDialog(getActivity()).showMemberTutorials();
                }
            }, 100);
        }
        mNoLoginView.setVisibility(View.GONE);

        User user = MemberUtils.getInstance(getActivity()).getUser();
        // A null or empty real name shows an edit hint in the indicator color instead of a blank
        // name.
        if (user.getRealName() == null || user.getRealName().isEmpty()) {
            mMyName.setText(R.string.edit_realname_tip);
            mMyName.setTextColor(getResources().getColor(R.color.indicator));
        } else {
            mMyName.setText(user.getRealName());
            mMyName.setTextColor(getResources().getColor(R.color.title));
        }
        mMyUsername.setText(user.getUsername());
        // Avatar source order: a non-empty local portrait URI, then the remote portrait path
        // prefixed with the static host, then the default drawable.
        if (user.localPortrait != null && user.localPortrait.length() > 0) {
            mMyAvatar.setImageURI(Uri.parse(user.localPortrait));
        } else if (user.getPortraitUrl() != null) {
            WebImage.getInstance(getActivity()).loadImage(AppConstants.getStaticHost() + user.getPortraitUrl(),
                    mMyAvatar);
        } else {
            mMyAvatar.setImageResource(R.drawable.default_avatar);
        }
    }
    
    /**
     * Safe to call before onCreateView since the view may still be null; it only changes
     * visibility when the current state differs.
     */
    public void setLogin(boolean on) {
        if (on) {
            if (mNoLoginView != null && mNoLoginView.getVisibility() == View.VISIBLE)
                mNoLoginView.setVisibility(View.GONE);
        } else {
            if (mNoLoginView != null && mNoLoginView.getVisibility() == View.GONE)
                mNoLoginView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume with a session, so coming back from any opened screen refreshes the
        // header and reloads the first page.
        if (MemberUtils.getInstance(getActivity()).haveLogin()) {
            setupView();
            beginLoad();
        }
        // Paired with onPageEnd in onPause so the analytics page time covers only the visible
        // period.
        MobclickAgent.onPageStart("MySelf fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MySelf fragment");
    }

    /**
     * Does nothing until onCreateView has set mProgressView. It clears old empty-list text and
     * shows the progress view, then loads page 0 after 300 ms. The login check is repeated inside
     * the runnable because the session can end during the delay. Also used to reload after a
     * service task is completed.
     */
    public void beginLoad() {
        if (mProgressView != null) {
            mEmptyText.setText("");
            mProgressView.setVisibility(View.VISIBLE);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MemberUtils.getInstance(getActivity()).haveLogin()) {
                        loadOrders(0);
                    }
                }
            }, 300);
        }
    }

    /**
     * Page 0 replaces the adapter's data and any later page appends to it. An empty later page
     * only shows a no-more-data toast, so with two pages loaded, an empty page 2 leaves those rows
     * in place. A failure shows the server message. In every outcome the progress view is hidden
     * and WrapPullPage is told the error code and page, so its pull indicator can finish.
     */
    private void loadOrders(final int page) {
        MemberUtils.getInstance(getActivity()).getMyAllOrders(page, new OnAppRequestFinished() {
            @SuppressWarnings("unchecked")
            @Override
            public void onAppRequestFinished(int errCode, String errMsg, Object result) {
                if (errCode == AppServer.REQUEST_SUCCESS) {
                    List<Order> orders = (List<Order>) result;
                    if (orders.size() == 0 && page > 0) {
                        AppUtils.showToast(getActivity(), R.string.no_more_data);
                    } else {
                        if (page == 0) {
                            mAdapter.setData(orders);
                            if (orders == null || orders.size() == 0) {
                                mEmptyText.setText(R.string.empty_order_list);
                                mPullListView.setEmptyView(mEmptyText);
                            }
                            // The fade runs only after a beginLoad start, when the progress view
                            // is visible; getActivity is checked because the reply can arrive
                            // after the fragment is detached.
                            if (mProgressView.getVisibility() == View.VISIBLE) {
                                if (getActivity() != null) {
                                    mProgressView.startAnimation(
                                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                                    mPullListView.startAnimation(
                                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                                }
                            }
                        } else {
                            mAdapter.addData(orders);
                        }
                    }
                } else {
                    AppUtils.showToast(getActivity(), errMsg);
                }
                mProgressView.setVisibility(View.GONE);
                mWrapList.onLoadPageFinished(errCode, page);
            }
        });
    }

    @Override
    public void onLoadPage(int page) {
        loadOrders(page);
    }

    @Override
    public void onClick(View view) {
        // The profile screen is opened with request code 2, which onActivityResult reads back as
        // the logout case when the result is also 2.
        if (view.getId() == R.id.myself) {
            Intent intent = new Intent(getActivity(), MyInfoActivity.class);
            startActivityForResult(intent, 2);
        } else if (view.getId() == R.id.login_btn) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(loginIntent, LoginActivity.LOGIN_REQUEST);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginActivity.LOGIN_REQUEST) {
            // Only the header is refreshed here; the order list reloads when onResume runs after
            // the result is delivered.
            if (resultCode == LoginActivity.LOGIN_RESULT_SUCCESS) {
                // LoginActivity result
                mNoLoginView.setVisibility(View.GONE);
                setupView();
            }
        } else if (requestCode == 2) {
            // MyInfoActivity result
            if (resultCode == 2) {
                //login out
                SharedPreferencesHelper.getInstance(getActivity()).setBoolean(
                        "autologin_pref", false);
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                loginIntent.putExtra("logout", true);
                startActivityForResult(loginIntent, LoginActivity.LOGIN_REQUEST);

                mNoLoginView.setVisibility(View.VISIBLE);
                // Clearing the adapter removes the previous member's orders while the login prompt
                // covers the screen.
                mAdapter.reset();
                
                if (mLogoutListener != null)
                    mLogoutListener.onLogout();
                
                // resetUser runs last, so the listener is called while MemberUtils still holds the
                // logged-out user.
                MemberUtils.getInstance(getActivity()).resetUser();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header views added to the ListView, so they are subtracted to reach
        // the adapter index; with one header, tapping position 1 opens item 0.
        Order order = (Order)mAdapter.getItem(position - mPullListView.getRefreshableView().getHeaderViewsCount());
        Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
        intent.putExtra("orderId", order.getId());
        startActivity(intent);
    }

    /*
     * inner class
     */
    class OrdersAdapter extends CustomBaseAdapter {

        public OrdersAdapter(Context ctx) {
            super(ctx);
        }

        /**
         * Fills a row from an Order and decides which action, if any, its button offers; the
         * button area stays hidden unless one of the two action cases matches.
         */
        @Override
        protected View getItemView(final int position, final Object item, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so every branch below must set mItemExternal
            // and mItemDate visibility itself. Otherwise a reused row shows another order's state.
            OrderItemView view = null;
            if (convertView == null) {
                view = new OrderItemView(mContext);
                convertView = view;

            } else {
                view = (OrderItemView) convertView;
            }

            final Order order = (Order) item;
            view.mItemTitle.setText(order.getStaffInfo().getRealName());
            view.mItemType.setText(order.getCareCategoryDesc());
            // City and address are joined directly with no separator.
            view.mItemAddress.setText(order.getStaffInfo().getCity() + order.getStaffInfo().getAddress());
            // The date line appears only when both start and end are present, joined by " 至 ".
            if (order.getDateStart() != null && order.getDateEnd() != null) {
                view.mItemDate.setVisibility(View.VISIBLE);
                view.mItemDate.setText(order.getDateStart() + " 至 " + order.getDateEnd());
            } else {
                view.mItemDate.setVisibility(View.GONE);
            }
            view.mItemStatus.setText(order.getCurrentStatusDesc());
            if (order.getStaffInfo().getPortraitUrl() != null) {
                WebImage.getInstance(mContext).loadImage(
                        AppConstants.getStaticHost() + order.getStaffInfo().getPortraitUrl(),
                        R.drawable.default_avatar,
                        view.mItemAvatar);
            } else {
                view.mItemAvatar.setImageResource(R.drawable.default_avatar);
            }

            // Shows remaining over total visits, for example "3/5".
            view.mItemTimes.setText(order.getRemainingQuantity() + "/" + order.getQuantity());
            // First case: payment status 1, payment type Alipay, and current status neither 99 nor
            // 10. The button then opens online payment for this order.
            if (order.getPaymentStatus() == 1 && order.getCurrentStatus() != 99 && order.getCurrentStatus() != 10 && order.getPaymentType() == PaymentInfo.PAYMENT_ACCOUNT_ALIPAY){
                view.mItemExternal.setVisibility(View.VISIBLE);
                view.mItemMoney.setText(order.getAmount());
                view.mPaymentBtn.setText(R.string.pay_online);
                view.mPaymentBtn.setClickable(true);
                view.mPaymentBtn.setTextColor(Color.WHITE);
                AppUtils.setBackgroundDrawable(view.mPaymentBtn, ThemeManager.getInstance(getActivity()).getButtonSelector());

                // The listener is replaced on every bind, so a recycled row always acts on the
                // order it is now showing.
                view.mPaymentBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OnlinePayActivity.class);
                        intent.putExtra("order", order);
                        startActivity(intent);
                    }
                });
            } else if (order.getCurrentTask() != null && order.getRemainingQuantity() > 0 && order.getCurrentStatus() != 99 && order.getCurrentStatus() != 10){
                view.mItemExternal.setVisibility(View.VISIBLE);
                view.mItemMoney.setText(order.getAmount());
                int remainTimes = order.getRemainingQuantity();
                // More than one visit left labels the button to begin service; exactly one left
                // labels it to finish.
                if (remainTimes > 1) {
                    view.mPaymentBtn.setText(R.string.begin_service);
                    view.mPaymentBtn.setClickable(true);
                    view.mPaymentBtn.setTextColor(Color.WHITE);
                    AppUtils.setBackgroundDrawable(view.mPaymentBtn, ThemeManager.getInstance(getActivity()).getButtonSelector());
                } else if (remainTimes == 1) {
                    view.mPaymentBtn.setText(R.string.finish_service);
                    view.mPaymentBtn.setClickable(true);
                    view.mPaymentBtn.setTextColor(Color.WHITE);
                    AppUtils.setBackgroundDrawable(view.mPaymentBtn, ThemeManager.getInstance(getActivity()).getButtonSelector());
                }
                // A final copy of the row so the request callback can update its visit count.
                final OrderItemView rowView = view;
                view.mPaymentBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mLoadingDlg.show();
                        MemberUtils.getInstance(getActivity()).completeCurrentTask(order.getId(),
                                new OnAppRequestFinished() {

                                    @Override
                                    public void onAppRequestFinished(int errCode, String errMsg, Object result) {
                                        if (errCode == AppServer.REQUEST_SUCCESS) {
                                            // The count is decremented locally without changing
                                            // the Order. Example: 1/4 becomes 0, so the comment
                                            // screen opens with the staff and task id; 3/4 becomes
                                            // 2/4 and beginLoad reloads page 0 for server values.
                                            int remainTimes = order.getRemainingQuantity() - 1;
                                            rowView.mItemTimes.setText(remainTimes + "/" + order.getQuantity());
                                            if (remainTimes == 0) {
                                                Intent intent = new Intent(getActivity(), CommentActivity.class);
                                                intent.putExtra("staff1", order.getStaffInfo());
                                                intent.putExtra("taskId", order.getCurrentTask().getId());
                                                startActivity(intent);
                                            } else {
                                                beginLoad();
                                            }
                                        } else {
                                            AppUtils.showToast(getActivity(), R.string.finish_service_failed);
                                        }
                                        // Dismissed after both success and failure, matching the
                                        // show before the request.
                                        mLoadingDlg.dismiss();
                                    }
                                });
                    }
                });
            }  else {
                // Neither case applies, so the payment or service button area is hidden for this
                // row.
                view.mItemExternal.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Its single callback is invoked when the profile screen returns the logout result, before the
     * stored user is reset.
     */
    public interface OnLogoutListener {
        public void onLogout();
    }
}
