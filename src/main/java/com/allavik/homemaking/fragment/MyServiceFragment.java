/*
 * Shows the signed-in member's service list, one row per message group, each row drawn from the
 * group's care order: staff name, category, date range, remaining count and avatar. Loading always
 * goes through loadData. It is started after a successful login, by beginLoad after a short delay,
 * on each resume once an earlier load has ended, and on pull-down through WrapPullPage's
 * onLoadPage callback. The progress view's visibility doubles as a loaded flag: loadData hides it
 * when any reply arrives, and onResume only reloads when it is hidden. Tapping a row opens the
 * chat for that group, signNotify reorders the held list, and an optional listener receives each
 * successful result.
 */
package com.allavik.homemaking.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.LoginActivity;
import com.allavik.homemaking.MainApplication;
import com.allavik.homemaking.R;
import com.allavik.homemaking.adapter.items.StaffItemView;
import com.allavik.homemaking.chat.ChatActivity;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.MessageGroupsV2;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.utils.WrapPullPage;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

import java.util.List;

public class MyServiceFragment extends Fragment implements View.OnClickListener, WrapPullPage.OnPullPageListener, AdapterView.OnItemClickListener {
    private View mNoLoginView;
    private View mProgressView;
    private LoadingDialog mLoadingDlg;
    private PullToRefreshListView mPullListView;
    private TextView mEmptyText;
    /**
     * Last list returned by a successful load, shared by the adapter, signNotify and the listener;
     * it stays null until the first successful reply.
     */
    private List<MessageGroupsV2> mMessageGroups;
    private ServiceAdapter mAdapter;
    private WrapPullPage mWrapList;
    /**
     * Created when the fragment is constructed; beginLoad posts its delayed load through it.
     */
    private Handler mHandler = new Handler();
    private OnServiceLoadListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fragment_service_list,null);

        mNoLoginView = v.findViewById(R.id.nologinView);
        Button loginBtn = (Button) mNoLoginView.findViewById(R.id.login_btn);
        AppUtils.setBackgroundDrawable(loginBtn, ThemeManager.getInstance(getActivity()).getButtonSelector());
        loginBtn.setOnClickListener(this);
        mProgressView = v.findViewById(R.id.progressView);
        mPullListView = (PullToRefreshListView)v.findViewById(R.id.list);
        // Only pulling down from the top is enabled; there is no pull-up gesture at the end of the
        // list.
        mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mWrapList = new WrapPullPage(getActivity(),mPullListView);
        mWrapList.setOnPullPageListener(this);

        // Built in code and left unattached; loadData sets it as the list's empty view only when a
        // successful reply holds no groups.
        mEmptyText = new TextView(getActivity());
        mEmptyText.setTextSize(13.f);
        mEmptyText.setTextColor(getResources().getColor(R.color.text));
        mEmptyText.setGravity(Gravity.CENTER);
        mEmptyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ServiceAdapter(getActivity());
        mPullListView.getRefreshableView().setAdapter(mAdapter);
        mLoadingDlg = new LoadingDialog(getActivity());
        mPullListView.getRefreshableView().setOnItemClickListener(this);

        // Without a session, the login overlay is shown and the login screen is started at once,
        // and the list loads from onActivityResult on success. With a session, beginLoad makes the
        // progress view visible before onResume runs, so the first resume does not start a second
        // request.
        if(!MemberUtils.getInstance(getActivity()).haveLogin()){
            mNoLoginView.setVisibility(View.VISIBLE);
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, LoginActivity.LOGIN_REQUEST);
        }else {
            beginLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MyService fragment");
        // GONE means an earlier loadData reply has arrived, so coming back to this page refetches
        // page 0 quietly, without the progress view or its fade.
        if(mProgressView.getVisibility()==View.GONE) {
            mAdapter.notifyDataSetChanged();
            loadData(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyService fragment");
    }

    public void beginLoad(){
        // mProgressView is null until onCreateView has run, so calls made before that do nothing.
        if(mProgressView!=null){
            mEmptyText.setText("");
            mProgressView.setVisibility(View.VISIBLE);
            // Any earlier empty-list message is cleared and the progress view shown first, then
            // the request starts 300 ms later on mHandler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData(0);
                }
            },300);
        }
    }

    public void setOnServiceLoadListener(OnServiceLoadListener l){
        mListener = l;
    }
    /**
     * getMessageGroupsV2 takes no page argument; page is only handed back to WrapPullPage when the
     * reply arrives.
     */
    private void loadData(final int page){
        MemberUtils.getInstance(getActivity()).getMessageGroupsV2(new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if(code== AppServer.REQUEST_SUCCESS){
                    // The reply replaces both mMessageGroups and the adapter's data outright.
                    mMessageGroups = (List<MessageGroupsV2>) data;
                    mAdapter.setData(mMessageGroups);
                    if(mMessageGroups==null||mMessageGroups.size()==0){
                        mEmptyText.setText(R.string.empty_service_list);
                        mPullListView.setEmptyView(mEmptyText);
                    }
                    // The cross-fade from progress view to list runs only for a load begun with
                    // the progress view shown (beginLoad or after login), and only while the
                    // fragment is still attached to an activity.
                    if(mProgressView.getVisibility()==View.VISIBLE&&getActivity()!=null) {
                        mProgressView.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out));
                        mPullListView.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_in));
                    }
                    if(mListener!=null)
                        mListener.onServiceLoad(mMessageGroups);
                }else{
                    AppUtils.showToast(getActivity(),msg);
                }
                // These two steps run for success and failure alike, so the pull state ends and
                // the progress view hides even after an error toast.
                mWrapList.onLoadPageFinished(code,page);
                mProgressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Changes the login overlay only when its visibility differs from the requested state; the
     * null check lets callers use it before the view exists.
     */
    public void setLogin(boolean isLogin){

        if(isLogin){
            if(mNoLoginView!=null&&mNoLoginView.getVisibility()==View.VISIBLE){
                mNoLoginView.setVisibility(View.GONE);
            }
        }else{
            if(mNoLoginView!=null&&mNoLoginView.getVisibility()==View.GONE){
                mNoLoginView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, LoginActivity.LOGIN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login the overlay is removed and the progress view is shown before
        // loading. As a result, loadData plays its fade, and onResume skips reloading while this
        // request is pending.
        if(requestCode==LoginActivity.LOGIN_REQUEST&&resultCode==LoginActivity.LOGIN_RESULT_SUCCESS){
            mNoLoginView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
            loadData(0);
        }
    }

    @Override
    public void onLoadPage(int page) {
        loadData(page);
    }

    class ServiceAdapter extends CustomBaseAdapter{

        public ServiceAdapter(Context context) {
            super(context);
        }

        @Override
        protected View getItemView(int position, Object data, View convertView, ViewGroup parentView) {
            StaffItemView view = null;
            if(convertView==null){
                view = new StaffItemView(mContext);
                convertView = view;
            }else{
                view = (StaffItemView)convertView;
            }
            MessageGroupsV2 group = (MessageGroupsV2) data;
            Order o = group.getCareTransInfo();
            view.mItemTitle.setText(o.getStaffInfo().getRealName());
            view.mItemType.setText(o.getCareCategoryDesc());
            // The date line is hidden when either end is missing; otherwise it shows the start,
            // the character 至, then the end.
            if(o.getDateStart()==null||o.getDateEnd()==null){
                view.mItemDate.setVisibility(View.GONE);
            }else{
                view.mItemDate.setVisibility(View.VISIBLE);
                view.mItemDate.setText(o.getDateStart()+" 至 "+o.getDateEnd());
            }
            view.mItemCount.setText(o.getRemainingQuantity()+"次");

            // The portrait path is relative and gets the static host prefixed; a null path shows
            // the default avatar without a network load.
            if(o.getStaffInfo().getPortraitUrl()!=null) {
                WebImage.getInstance(mContext).loadImage(AppConstants.getStaticHost() + o.getStaffInfo().getPortraitUrl(), R.drawable.default_avatar,view.mItemAvatar);
            }else{
                view.mItemAvatar.setImageResource(R.drawable.default_avatar);
            }
            // The red dot follows one app-wide flag, so every row shows the same state until a tap
            // hides it on that row's view.
            if(MainApplication.haveMessageNotify()){
                view.mItemDot.setVisibility(View.VISIBLE);
            }else{
                view.mItemDot.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    public interface OnServiceLoadListener{
        public void onServiceLoad(List<MessageGroupsV2> messageGroups);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Click positions include the pull list's header views while adapter indexes do not: with
        // one header, tapping the first row gives position 1 and item 0.
        MessageGroupsV2 group = (MessageGroupsV2)mAdapter.getItem(position-mPullListView.getRefreshableView().getHeaderViewsCount());
        Order order = group.getCareTransInfo();
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("staff",order.getStaffInfo());
        intent.putExtra("orderId", order.getId());
        intent.putExtra("groupId", group.getId());
        ((StaffItemView)view).mItemDot.setVisibility(View.GONE);
        startActivity(intent);

    }

    // Moves the group with the given id to the top of the list
    public void signNotify(long groupId){
        if(mMessageGroups!=null){
            MessageGroupsV2 target = null;
            // Only the first group with a matching id is moved; an unknown id, or no list yet,
            // leaves everything unchanged.
            for(MessageGroupsV2 group:mMessageGroups){
                if(group.getId()==groupId){
                    target = group;
                    break;
                }
            }
            if(target!=null){
                mMessageGroups.remove(target);
                mMessageGroups.add(0,target);
                // Handing the reordered list back to the adapter redraws the rows in their new
                // order.
                mAdapter.setData(mMessageGroups);
            }
        }
    }

}
