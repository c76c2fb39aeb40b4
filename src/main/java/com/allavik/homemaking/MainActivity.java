/*
 * Hosts the tabbed home screen. Three tabs swap fragments in the content frame; the chat tab
 * instead opens ChatActivity when logged in, or LoginActivity when not. onCreate picks the
 * starting tab from the "firstTab" extra and starts a location client. The first fixed location is
 * stored in MainApplication and resolved to a city through AppServer. onCreate also asks
 * UpdateManager whether a newer version exists. Once the base class's service binds, mMqttHandler
 * is installed so that incoming MQTT messages light the service dot, and MQTT starts if a user is
 * logged in. Logging out from MySelfFragment stops MQTT, clears notify state and logs the member
 * out.
 */
package com.allavik.homemaking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.chat.ChatActivity;
import com.allavik.homemaking.fragment.ContactUsFragment;
import com.allavik.homemaking.fragment.MySelfFragment;
import com.allavik.homemaking.fragment.MyServiceFragment;
import com.allavik.homemaking.fragment.ReserveFragment;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.server.bean.MessageGroupsV2;
import com.allavik.homemaking.service.WorkService;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.OpenGpsDialog;
import com.allavik.homemaking.widges.TutorialDialog;
import com.allavik.hy_android_comm.Update.OnCheckUpdateListener;
import com.allavik.hy_android_comm.Update.UpdateInfo;
import com.allavik.hy_android_comm.Update.UpdateManager;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.List;

public class MainActivity extends AbsServiceFragmentActivity implements View.OnClickListener, MyServiceFragment.OnServiceLoadListener, MySelfFragment.OnLogoutListener {

    private static final String TAG = MainActivity.class.getName();
    private FrameLayout mContentView;

    private View mTabMain;
    private View mTabOrders;
    private View mTabChat;
    private View mTabContact;

    /**
     * Red dot that is shown on an MQTT message or when MainApplication reports a pending
     * notification, and hidden on logout.
     */
    private ImageView mServiceDot;


    /**
     * The fragment currently shown; the handler and switchFragment compare it by reference, and
     * every switch updates it together with mCurIndex.
     */
    private Fragment mContent;
    private TextView mTitle;

    private ReserveFragment mReserveFragment;
    private MySelfFragment mMySelfFragment;
    private MyServiceFragment mMyServiceFragment;
    private ContactUsFragment mContactUsFragment;

    /**
     * Tab index: 0 is reserve, 1 is self and 3 is contact. The chat tab opens an activity and
     * never changes it. The order of the values sets the slide direction in switchFragment.
     */
    private int mCurIndex = 0;

    /**
     * Created during field initialisation on the main thread, so messages run on the UI thread. It
     * is attached to the service in onServiceBind and detached in onPause.
     */
    private Handler mMqttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == WorkService.MQTT_RECEIVED) {

                int messageType = msg.arg1;
                // Read from the message bundle under "groupId". The dot is shown for every MQTT
                // message, whatever group it belongs to.
                long groupId = msg.getData().getLong("groupId");
                // 主要消息提示红点
                mServiceDot.setVisibility(View.VISIBLE);
                if(mContent == mMyServiceFragment) {
                    mMyServiceFragment.signNotify(groupId);
                }
            }
        }
    };

    /**
     * Polls every 1000 ms until a fixed location arrives, then is stopped by the listener.
     */
    private LocationClient mLocClient;
    BDLocationListener mLocListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Null or unfixed results are ignored, so the client keeps polling until a fix comes
            // in.
            if(bdLocation != null && MainApplication.isFix(bdLocation)) {
                // Coordinates are stored before the city lookup, so they are kept even if that
                // request fails.
                MainApplication.setLatlng(bdLocation.getLatitude(), bdLocation.getLongitude());
                AppServer.getInstance(MainActivity.this).getCityName(
                        bdLocation.getLatitude(),
                        bdLocation.getLongitude(), new OnAppRequestFinished() {
                            @Override
                            public void onAppRequestFinished(int code, String description, Object data) {
                                if(code == AppServer.REQUEST_SUCCESS) {
                                    final CityItem city = (CityItem) data;
                                    // A null city is ignored; otherwise it is stored on
                                    // MainApplication and its name is set on the application
                                    // instance.
                                    if(city != null) {
                                        if(MainActivity.this != null) {
                                            MainApplication.setCityItem(MainActivity.this, city);
                                        }
                                        MainApplication application = (MainApplication)getApplication();
                                        application.setCity(city.getName());
                                    }
                                }
                            }
                        });
                // Stopped right after the request is sent, not in its callback, so one fix
                // triggers exactly one city lookup.
                mLocClient.stop();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        findViewById(R.id.title_layout).setBackgroundColor(ThemeManager.getInstance(this).getThemeColor());
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.tab_ksyy);
        findViewById(R.id.back_btn).setVisibility(View.GONE);
        findViewById(R.id.menu_btn).setVisibility(View.GONE);


        mTabMain = findViewById(R.id.tab_ksyy);
        mTabMain.setOnClickListener(this);
        mTabOrders = findViewById(R.id.tab_grzx);
        mTabOrders.setOnClickListener(this);

        mTabChat = findViewById(R.id.tab_wdfw);
        mTabChat.setOnClickListener(this);

        mTabContact = findViewById(R.id.tab_lxwm);
        mTabContact.setOnClickListener(this);

        AppUtils.setBackgroundDrawable(mTabMain.findViewById(R.id.iv_main), ThemeManager.getInstance(this).getTabMainDrawable());
        AppUtils.setBackgroundDrawable(mTabOrders.findViewById(R.id.iv_orders), ThemeManager.getInstance(this).getTabOrdersDrawable());
        AppUtils.setBackgroundDrawable(mTabChat.findViewById(R.id.iv_chat), ThemeManager.getInstance(this).getTabChatDrawable());
        AppUtils.setBackgroundDrawable(mTabContact.findViewById(R.id.iv_contact), ThemeManager.getInstance(this).getTabContactDrawable());

        ((TextView)mTabMain.findViewById(R.id.tv_main)).setTextColor(ThemeManager.getInstance(this).getTabTextColors());
        ((TextView)mTabOrders.findViewById(R.id.tv_orders)).setTextColor(ThemeManager.getInstance(this).getTabTextColors());
        ((TextView)mTabChat.findViewById(R.id.tv_chat)).setTextColor(ThemeManager.getInstance(this).getTabTextColors());
        ((TextView)mTabContact.findViewById(R.id.tv_contactus)).setTextColor(ThemeManager.getInstance(this).getTabTextColors());

        mServiceDot = (ImageView) findViewById(R.id.dot);
        findViewById(R.id.tab_lxwm).setOnClickListener(this);

        mContentView = (FrameLayout) findViewById(R.id.content);

        mTabMain.setSelected(true);

        mReserveFragment = new ReserveFragment();
        mMySelfFragment = new MySelfFragment();
        mMyServiceFragment = new MyServiceFragment();
        mContactUsFragment = new ContactUsFragment();

        mMyServiceFragment.setOnServiceLoadListener(this);
        mMySelfFragment.setOnLogoutListener(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Defaults to 0. Only 0, 1 and 3 match a case; each case sets the tab selection, adds that
        // fragment and sets mContent, mCurIndex and the title together.
        int firstTab = getIntent().getIntExtra("firstTab", 0);

        switch (firstTab) {
            case 0: {
                mTabMain.setSelected(true);
                mTabOrders.setSelected(false);
                mTabChat.setSelected(false);
                mTabContact.setSelected(false);
                // Only the starting fragment is added here; later tabs are added on first switch
                // and then hidden and shown.
                transaction.add(R.id.content, mReserveFragment).commit();
                mTitle.setText(R.string.tab_ksyy);
                mContent = mReserveFragment;
                mCurIndex = 0;

                if(TutorialDialog.isShowIndexTutorials(this)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 100);
                }

            } break;

            case 1: {
                mTabMain.setSelected(false);
                mTabOrders.setSelected(true);
                mTabChat.setSelected(false);
                mTabContact.setSelected(false);
                transaction.add(R.id.content, mMySelfFragment).commit();
                mTitle.setText(R.string.tab_grzx);
                mContent = mMySelfFragment;
                mCurIndex = 1;
            } break;

            case 3: {
                mTabMain.setSelected(false);
                mTabOrders.setSelected(false);
                mTabChat.setSelected(false);
                mTabContact.setSelected(true);
                transaction.add(R.id.content, mContactUsFragment).commit();
                mTitle.setText(R.string.tab_lxwm);
                mContent = mContactUsFragment;
                mCurIndex = 3;
            } break;
        }

        // The GPS prompt is only advisory; location tracking below starts whether or not GPS is
        // on.
        if(!AppUtils.isOpenGPS(this)) {
            OpenGpsDialog.showDialog(this);
        }

        // 开启定位
        mLocClient = new LocationClient(this);     //声明LocationClient类
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Requests Baidu's BD-09 latitude and longitude coordinates, the form passed on to
        // setLatlng and getCityName.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.registerLocationListener(mLocListener);    //注册监听函数
        mLocClient.start();




        // On status 1 the server's version is compared with the installed versionCode. The prompt
        // appears only when the server's version is strictly greater: installed 12 and server 13
        // prompts, while 12 against 12 does nothing.
        UpdateManager.getInstance().checkUpdate(AppConstants.UPDATE_URL, new OnCheckUpdateListener() {
            @Override
            public void onCheckUpdate(int status, UpdateInfo updateInfo) {
                if (status == 1) {
                    try {
                        int nowVersion = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
                        if (updateInfo.getVersion() > nowVersion) {
                            final String pkgUrl = updateInfo.getPackageUrl();
                            AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(getApplicationContext(), R.style.AlertDialogCustom)).setTitle("版本更新").setMessage("发现新版本:v" + updateInfo.getVersionName() + ", 是否更新？")
                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download uses the package URL captured before the dialog
                                    // was built, with a name that appends the new versionName.
                                    UpdateManager.getInstance().download(getApplicationContext(), pkgUrl, "95002v" + updateInfo.getVersionName(), "");
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();

                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                            alert.show();
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package info can't be read, the stack trace is printed and no
                        // update prompt is shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dot is refreshed here only once the service is bound; before that, onServiceBind
        // sets it.
        if(mService != null) {
            if(MainApplication.isMessageNotify()) {
                // 主要消息提示红点
                mServiceDot.setVisibility(View.VISIBLE);
            }
            else {
                mServiceDot.setVisibility(View.GONE);
            }
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mService != null) {
            // Both handlers are detached while paused; mMqttHandler is attached again only in
            // onServiceBind.
            mService.setMqttHandler(null);
            mService.setUnreadMessageHandler(null);
        }
        MobclickAgent.onPause(this);
    }

    private void refreshServiceNotify() {
    }

    @Override
    protected void onServiceBind() {
        if(MainApplication.isMessageNotify()) {
            // 主要消息提示红点
            mServiceDot.setVisibility(View.VISIBLE);
        }
        else {
            mServiceDot.setVisibility(View.GONE);
        }
        // From here on, MQTT_RECEIVED messages from the service reach mMqttHandler.
        mService.setMqttHandler(mMqttHandler);

        // MQTT is started on bind only for a logged-in member; LoginActivity starts it after a
        // later login.
        if(MemberUtils.getInstance(this).haveLogin()) {
            mService.startMqtt();
        }

        if(mContent == mMyServiceFragment) {
            refreshServiceNotify();
        }
    }

    @Override
    protected void onServiceUnBind() {
    }

    /**
     * The slide direction follows the tab indices: to > from slides left, to < from slides right,
     * and equal indices get no custom animation. Going from tab 0 to tab 3 slides left. The old
     * fragment is hidden, not removed, so each tab keeps its state between visits.
     */
    private void switchFragment(int from, int to, Fragment content, Fragment to_fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(to > from) {
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }
        else if(to < from) {
            transaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        }

        // Switching to the fragment already shown commits nothing, even though a transaction was
        // begun.
        if(mContent != to_fragment) {
            mContent = to_fragment;
            if(!to_fragment.isAdded()) {
                // commitAllowingStateLoss lets a tab switch commit even after state has been
                // saved, instead of throwing.
                transaction.hide(content).add(R.id.content, to_fragment).commitAllowingStateLoss();
            }
            else {
                transaction.hide(content).show(to_fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_ksyy: {
                mTabMain.setSelected(true);
                mTabOrders.setSelected(false);
                mTabChat.setSelected(false);
                mTabContact.setSelected(false);
                mTitle.setText(R.string.tab_ksyy);
                // Selection and title are updated on every click; the fragment switch happens only
                // when the index changes.
                if(mCurIndex != 0) {
                    switchFragment(mCurIndex, 0, mContent, mReserveFragment);
                    mCurIndex = 0;
                }
            } break;

            case R.id.tab_grzx: {
                mTabMain.setSelected(false);
                mTabOrders.setSelected(true);
                mTabChat.setSelected(false);
                mTabContact.setSelected(false);
                mTitle.setText(R.string.tab_grzx);
                if(mCurIndex != 1) {
                    switchFragment(mCurIndex, 1, mContent, mMySelfFragment);
                    mCurIndex = 1;

                    // Login state is passed to MySelfFragment each time its tab is entered, and
                    // loading starts only for a logged-in member.
                    if(MemberUtils.getInstance(this).haveLogin()) {
                        mMySelfFragment.setLogin(true);
                        mMySelfFragment.beginLoad();
                    }
                    else {
                        mMySelfFragment.setLogin(false);
                    }
                }
            } break;

            case R.id.tab_wdfw: {
                // This tab leaves the selection, title and mCurIndex unchanged, since it opens a
                // separate activity.
                if(MemberUtils.getInstance(this).haveLogin()) {
                    Intent intent = new Intent(this, ChatActivity.class);
                    startActivity(intent);
                }
                else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
            } break;

            case R.id.tab_lxwm: {
                mTabMain.setSelected(false);
                mTabOrders.setSelected(false);
                mTabChat.setSelected(false);
                mTabContact.setSelected(true);
                mTitle.setText(R.string.tab_lxwm);
                if(mCurIndex != 3) {
                    switchFragment(mCurIndex, 3, mContent, mContactUsFragment);
                    mCurIndex = 3;
                }
            } break;

            case R.id.city_btn: {
                startActivity(new Intent(this, CityPickActivity.class));
            } break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so this activity and its
        // fragments stay alive.
        moveTaskToBack(true);
    }

    private boolean isQuit = false;
    private Handler mHandler = new Handler();

    /**
     * Shows the exit hint, then posts a reset of isQuit to false after 3000 ms on mHandler.
     */
    private void quit() {
        AppUtils.showToast(this, "再按一次退出程序");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isQuit = false;
            }
        }, 3000);
    }

    @Override
    public void onServiceLoad(List<MessageGroupsV2> data) {
        refreshServiceNotify();
    }

    @Override
    public void onLogout() {
        if(mService != null) {
            mService.stopMqtt();
            MainApplication.clearMessageNotify();
            mService.clearMessageSynced();
        }
        MemberUtils.getInstance(this).logout();
        mServiceDot.setVisibility(View.GONE);
    }
}
