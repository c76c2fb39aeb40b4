/*
 * Reads the AdInfo passed under "adInfo" and loads its image into ad_image. The image address is
 * the static host followed by the ad's relative path. It also reports resume and pause to the
 * Umeng analytics agent.
 */
package com.allavik.homemaking;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.bean.AdInfo;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.hy_android_comm.utils.WebImage;

/**
 * Shows the banner ad of the "adInfo" extra at full width.
 */
public class AdDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ad_detail);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.ad_detail_title);

        // The starting intent must carry an AdInfo under "adInfo". Without it this is null and the
        // next lines fail.
        AdInfo adInfo = getIntent().getParcelableExtra("adInfo");
        ImageView image = (ImageView) findViewById(R.id.ad_image);
        // The URL is plain concatenation, so the host and the relative path must join without a
        // separator being added.
        WebImage.getInstance(this).loadImage(AppConstants.getStaticHost() + adInfo.getImageUrl(), image);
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
}
