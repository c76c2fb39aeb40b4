/*
 * Abstract base for fragment-hosting screens that gives them a themed title bar, a back button and
 * a popup navigation menu. The subclass must set its content view before calling this onCreate,
 * since title_layout, back_btn and menu_btn are looked up right away. Clicks from the title bar
 * and the popup all go through one onClick; an overriding subclass has to call super to keep back,
 * menu and navigation working. Navigation either starts the chat screen or brings MainActivity
 * forward on a chosen tab.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.allavik.homemaking.chat.ChatActivity;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;

public abstract class BaseFragmentActivity extends AbsServiceFragmentActivity implements View.OnClickListener {

    private PopupWindow mPopMenu;
    private View mMenuView;

    private ImageButton mMenuBtn;

    /**
     * Bound to the looper of the thread that constructs the activity; only the delayed re-enable
     * of the menu button uses it.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        findViewById(R.id.title_layout).setBackgroundColor(ThemeManager.getInstance(this).getThemeColor());
        ImageButton backBtn   = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        AppUtils.setBackgroundDrawable(backBtn, ThemeManager.getInstance(this).getButtonSelector());
        mMenuBtn = (ImageButton)findViewById(R.id.menu_btn);
        mMenuBtn.setOnClickListener(this);
        AppUtils.setBackgroundDrawable(mMenuBtn, ThemeManager.getInstance(this).getButtonSelector());

        // Inflated a single time without a parent; the same view backs every showing of the popup.
        mMenuView = getLayoutInflater().inflate(R.layout.view_menu,null);
        mPopMenu = new PopupWindow(mMenuView, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With a transparent background and outside touch enabled, tapping anywhere outside the
        // popup dismisses it.
        mPopMenu.setBackgroundDrawable(new ColorDrawable(0));
        mPopMenu.setOutsideTouchable(true);
        mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // re-enable the menu button shortly after the popup closes
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMenuBtn.setEnabled(true);
                    }
                },500);

            }
        });
        View mainBtn = mMenuView.findViewById(R.id.main_btn);
        mainBtn.setOnClickListener(this);
        View orderBtn = mMenuView.findViewById(R.id.myorder_btn);
        orderBtn.setOnClickListener(this);
        View chatBtn = mMenuView.findViewById(R.id.chat_btn);
        chatBtn.setOnClickListener(this);
        View contactUsBtn = mMenuView.findViewById(R.id.contactus_btn);
        contactUsBtn.setOnClickListener(this);

    }
    /**
     * Empty service hooks; a subclass overrides them to react when the service connects or
     * disconnects.
     */
    @Override
    protected void onServiceBind() {
    }

    @Override
    protected void onServiceUnBind() {
    }
    @Override
    public void onClick(View v) {
        // Menu entries close the popup before their screen opens.
        mPopMenu.dismiss();
        // Unhandled ids, for example buttons of a subclass, only cause the dismissal above.
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.main_btn:
                reserveAction();
                break;
            case R.id.myorder_btn:
                myselfAction();
                break;
            case R.id.chat_btn:
                startActivity(new Intent(this, ChatActivity.class));
                break;
            case R.id.contactus_btn:
                contactusAction();
                break;
            case R.id.menu_btn:
                mPopMenu.showAsDropDown(mMenuBtn);
                // The button stays disabled while the popup is up, so an outside tap that hits it
                // only closes the menu; the dismiss listener turns it back on.
                mMenuBtn.setEnabled(false);
                break;
        }
    }

    /**
     * These four helpers start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes
     * activities stacked above an existing instance. They pass the tab index as "firstTab": 0
     * here, then 1, 2 and 3 for myselfAction, myserviceAction and contactusAction.
     */
    protected void reserveAction(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("firstTab", 0);
        startActivity(intent);
    }
    protected void myselfAction(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("firstTab", 1);
        startActivity(intent);
    }
    protected void myserviceAction(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("firstTab", 2);
        startActivity(intent);
    }
    protected void contactusAction(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("firstTab", 3);
        startActivity(intent);
    }
}
