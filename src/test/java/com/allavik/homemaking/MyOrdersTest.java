package com.allavik.homemaking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.bean.Campaign;
import com.allavik.homemaking.adapter.items.OrderItemView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.start();
		TestSupport.bindWorkService();
	}

	/** The home screen as the splash leaves it, switched to the my-orders tab. */
	static MainActivity openMyOrders() {
		AppServer.getInstance(RuntimeEnvironment.getApplication()).getAllCampaign((c, m, d) -> MainApplication.setCampaignList((List<Campaign>) d));
		TestSupport.waitFor(() -> MainApplication.getCampaignList() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_grzx).performClick();
		return main;
	}

	static ListView list(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
	}

	@Test
	public void ordersOfTheUserShowWithHeader() {
		TestSupport.login(server, "13800000001");
		MainActivity main = openMyOrders();
		TestSupport.waitFor(() -> list(main).getAdapter().getCount() > 3);
		assertEquals("张三", ((TextView) main.findViewById(R.id.myName)).getText().toString());
	}
}
