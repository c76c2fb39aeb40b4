/*
 * Shows the installed version name. When the check button is tapped, it asks UpdateManager about
 * the update URL. If the server's version code is higher than the installed one, a dialog offers
 * to download the package; otherwise a no-update toast appears. A progress bar stays visible while
 * the check runs.
 */
package com.allavik.homemaking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.Update.OnCheckUpdateListener;
import com.allavik.hy_android_comm.Update.UpdateInfo;
import com.allavik.hy_android_comm.Update.UpdateManager;
import com.allavik.hy_android_comm.utils.AppUtils;

/**
 * Shows the app version and lets the user check for updates.
 */
public class AboutActivity extends BaseActivity  {

    /**
     * Shown when a check starts and hidden when the update callback arrives.
     */
    private ProgressBar mProgressBar ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about) ;
        super.onCreate(savedInstanceState);
        TextView vName = (TextView) findViewById(R.id.version_name);

        try {
            // The text is prefixed with "v", so versionName 1.2.0 shows as "v1.2.0". If the
            // package lookup fails, the text from the layout stays.
            vName.setText("v"+this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName  );

        } catch (PackageManager.NameNotFoundException e) {

        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar) ;
        Button btn = (Button) findViewById(R.id.check_btn) ;
        // The button background comes from the current theme's selector.
        AppUtils.setBackgroundDrawable(btn,ThemeManager.getInstance(this).getButtonSelector());;

        // The activity itself is the listener, so taps reach onClick below.
        btn.setOnClickListener(this);
    }



    private void checkUpdate(){

        mProgressBar.setVisibility(View.VISIBLE);
        UpdateManager.getInstance().checkUpdate(AppConstants.UPDATE_URL, new OnCheckUpdateListener() {
            @Override
            public void onCheckUpdate(int code, final UpdateInfo updateInfo) {
                // Only code 1 leads to a version comparison. Any other code only hides the
                // progress bar.
                if(code == 1){
                    try {
                        int installedVersionCode =AboutActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        // Compares integer version codes, not names. With 5 installed, a server
                        // value of 6 opens the dialog, while 5 or lower shows the no-update toast.
                        if (updateInfo.getVersion() > installedVersionCode) {
                            final String pkgUrl = updateInfo.getPackageUrl();
                            AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(AboutActivity.this, R.style.AlertDialogCustom))
                                    .setTitle("版本更新")
                                    .setMessage("发现新版本:v" + updateInfo.getVersionName() + ", 是否更新？")
                                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The download title is a fixed prefix followed by the
                                            // server's version name.
                                            UpdateManager.getInstance().download(AboutActivity.this, pkgUrl, "90000员工版v" + updateInfo.getVersionName(), "");
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }).create();
                            // TYPE_APPLICATION shows the dialog in this activity's window, which
                            // needs no system-alert-window permission.
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                            alert.show();
                        }  else {
                            AppUtils.showToast(AboutActivity.this, R.string.no_update);
                        }



                    }catch(PackageManager.NameNotFoundException e){
                            e.printStackTrace();
                    }
                }
                // Runs for every result code, including after a failed package lookup.
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }


   @Override
    public void onClick(View v) {
       // Every click goes to BaseActivity first, and then check_btn is handled here.
       super.onClick(v) ;
        switch (v.getId()){
            case R.id.check_btn:
                checkUpdate();
                break ;

        }
    }

}
