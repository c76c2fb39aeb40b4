package com.allavik.homemaking;

import android.os.Bundle;

import com.allavik.homemaking.server.AppServer;

/**
 * 常见问题: the server's page mobile/faq.html, shown as WebActivity shows a page.
 */
public class FaqActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("title", getString(R.string.faq_title));
        getIntent().putExtra("url", AppServer.HOST + "mobile/faq.html");
        super.onCreate(savedInstanceState);
    }
}
