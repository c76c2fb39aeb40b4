package com.allavik.homemaking;

import android.os.Bundle;

import com.allavik.homemaking.server.AppServer;

/**
 * 公告: the server's page mobile/announcement.html, shown as WebActivity shows a page.
 */
public class AnnoucementActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("title", getString(R.string.annoucement_title));
        getIntent().putExtra("url", AppServer.HOST + "mobile/announcement.html");
        super.onCreate(savedInstanceState);
    }
}
