/*
 * Shows the current user's name and avatar and links to the edit-profile, wallet, change-password
 * and contact-management screens. It also has a logout button. Name and avatar are refreshed in
 * onResume rather than onCreate, so edits made on other screens appear when the user returns.
 * Logout removes the auto-login preference and finishes with result code 2 for the calling
 * activity to act on.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

public class MyInfoActivity extends BaseActivity {

    private ImageView mMyAvatar;
    private TextView mMyUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_myinfo);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.myinfo_title);
        mMyAvatar = (ImageView) findViewById(R.id.myAvatar);

        View view = findViewById(R.id.editInfo);
        // The activity handles all these clicks itself in onClick, switching on the view id.
        view.setOnClickListener(this);

        view = findViewById(R.id.wallet);
        view.setOnClickListener(this);

        view = findViewById(R.id.modifyPasswd);
        view.setOnClickListener(this);

        view = findViewById(R.id.manageContact);
        view.setOnClickListener(this);

        ((TextView)findViewById(R.id.tv_modifypwd)).setTextColor(ThemeManager.getInstance(this).getTitleColors());

        ((TextView)findViewById(R.id.tv_address)).setTextColor(ThemeManager.getInstance(this).getTitleColors());

        Button exitBtn = (Button) findViewById(R.id.exit_btn);
        AppUtils.setBackgroundDrawable(exitBtn, ThemeManager.getInstance(this).getButtonSelector());
        exitBtn.setOnClickListener(this);

        mMyUsername = (TextView) findViewById(R.id.username);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user is read again on every resume, so the name and avatar follow any edits.
        User user = MemberUtils.getInstance(this).getUser();
        mMyUsername.setText(user.getUsername());

        // A non-empty local portrait URI takes priority over the remote one. With neither, the
        // image view is left unchanged.
        if(user.localPortrait !=null && user.localPortrait.length() >0) {
            mMyAvatar.setImageURI(Uri.parse(user.localPortrait));
        }
        else if(user.getPortraitUrl() != null){

            // The remote portrait path is appended directly to the static host.
            WebImage.getInstance(this).loadImage(AppConstants.getStaticHost() + user.getPortraitUrl(), mMyAvatar);
        }
        MobclickAgent.onResume(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.editInfo:{
                Intent intent = new Intent(this, EditMyInfoActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.wallet:{
                Intent intent = new Intent(this, WalletActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.modifyPasswd:{
                Intent intent = new Intent(this, ModifyPasswordActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.manageContact:{
                Intent intent = new Intent(this, ContactManagerActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.exit_btn: {
                // Only the auto-login preference is removed here; no other stored user data is
                // touched in this file.
                SharedPreferencesHelper.getInstance(this).removeItem("autologin_pref");
                // Result code 2 is the only result this screen sets, so the caller must check for
                // that value.
                setResult(2);
                finish();
            }
            break;
        }
    }
}
