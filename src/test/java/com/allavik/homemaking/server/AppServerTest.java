/*
 * Builds AppServer afresh against the shared server and checks that the catalogue requests come
 * back as typed beans. These requests are campaigns, care categories, cities and a paged staff
 * search. Each request goes through MemberUtilsTest.call, whose third slot holds the callback's
 * data.
 */
package com.allavik.homemaking.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allavik.homemaking.server.bean.Campaign;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.server.bean.Staff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.ReplacementServer;

/**
 * Catalogue job against the replacement backend: campaigns, categories, cities and a paged staff
 * search come back from AppServer as beans.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

    @SuppressWarnings("unchecked")
    @Test
    public void catalogueAndStaffSearchComeBackAsBeans() throws Exception {
        // The shared server must be running before the singleton is rebuilt.
        ReplacementServer.shared();
        // Clearing the static instance makes getInstance build a new AppServer with this test's
        // application context.
        Field f = AppServer.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        final AppServer server = AppServer.getInstance(RuntimeEnvironment.getApplication());

        // call returns {status, message, data}, so index 2 is the bean list.
        List<Campaign> campaigns = (List<Campaign>) MemberUtilsTest.call(l -> server.getAllCampaign(l))[2];
        assertEquals(9, campaigns.size());
        assertEquals("保姆", campaigns.get(0).getCareCategory().getDescription());

        List<CareCategory> categories = (List<CareCategory>) MemberUtilsTest.call(l -> server.getAllCategories(l))[2];
        assertTrue(categories.size() >= 14);
        assertEquals(Integer.valueOf(11), categories.get(0).getId());

        List<CityItem> cities = (List<CityItem>) MemberUtilsTest.call(l -> server.getAllCity(l))[2];
        assertEquals("SH", cities.get(0).getInitials());
        assertTrue(cities.get(0).getCovered());

        // keyword mode goes through the "//rest/..." path; ten hourly staff in 上海 fill page 0 only
        List<Staff> page0 = (List<Staff>) MemberUtilsTest.call(l -> server.searchStaffByCategoryAndKeywords(23, "上海", "", 0, l))[2];
        List<Staff> page1 = (List<Staff>) MemberUtilsTest.call(l -> server.searchStaffByCategoryAndKeywords(23, "上海", "", 1, l))[2];
        assertEquals(10, page0.size());
        assertEquals(0, page1.size());
        assertEquals("王芳", page0.get(0).getRealName());
        assertEquals("准时", page0.get(0).getTags()[0]);
    }
}
