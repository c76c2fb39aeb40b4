/*
 * Holds process-wide state that the activities share: the chosen province and city, the last
 * coordinates, the selected city item, cached campaign and category lists, and a message-notify
 * flag. Province, city and the city item load lazily, so the first getter call after process start
 * reads SharedPreferences. Their setters update both the field and the stored preference so the
 * two agree. Coordinates, lists and the flag live only in static fields and are lost when the
 * process dies, so readers must handle null. onCreate initializes the map SDK before any activity
 * runs, and formatStackTrace turns a throwable into text for logs.
 */
package com.allavik.homemaking;

import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.bean.Campaign;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.utils.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class MainApplication extends Application {

    private static final String TAG = MainApplication.class.getName();
    /**
     * Null means not yet loaded from preferences; getProvince fills it on first access.
     */
    private String province;
    private String city;
    /**
     * Kept in memory only and never persisted, so it is empty again after a restart.
     */
    private String currentAddress = "";
    /**
     * Static, so every caller sees the same value; both coordinates stay null until setLatlng is
     * first called.
     */
    private static Double mLatitude;
    private static Double mLongitude;

    private static CityItem mCityItem;

    private static List<Campaign> mCampaignList;
    private static List<CareCategory> mCategoryList;

    public String getProvince() {
        // Preferences are read only on the first call. A missing value is cached as the empty
        // string, so later calls skip the lookup.
        if(province == null) {
            province = SharedPreferencesHelper.getInstance(this).getString("province_pref", "");
        }
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
        // Persisted so getProvince can restore the value after the process restarts.
        SharedPreferencesHelper.getInstance(this).setString("province_pref", province);

    }

    public String getCity() {
        if(city == null) {
            city = SharedPreferencesHelper.getInstance(this).getString("city_pref", "");
        }
        return city;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public void setCity(String city) {
        this.city = city;
        // Unlike setProvince, this also pushes the city to MemberUtils before persisting it.
        MemberUtils.getInstance(this).setUserCity(city);
        SharedPreferencesHelper.getInstance(this).setString("city_pref", city);
    }

    /** Whether the location is a real fix (GPS, network or offline), not a failure. */
    public static boolean isFix(BDLocation location) {
        // Any other location type yields false. The location must be non-null because getLocType
        // is called on it.
        return location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation
                || location.getLocType() == BDLocation.TypeOffLineLocation;
    }

    public static void setLatlng(Double latitude, Double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public static Double getLatitude() {
        return mLatitude;
    }

    public static Double getLongitude() {
        return mLongitude;
    }

    public static void setCityItem(Context context, CityItem cityItem) {

        // A null item is ignored, so the cached item and the stored preferences keep their earlier
        // values.
        if (null != cityItem) {
            mCityItem = cityItem;
            SharedPreferencesHelper.getInstance(context).setString("city_name_pref", mCityItem.getName());
            SharedPreferencesHelper.getInstance(context).setBoolean("city_covered_pref", mCityItem.getCovered());
        }

    }

    public static CityItem getCityItem(Context context) {
        // With nothing cached, a new item is rebuilt from only two preferences: the name defaults
        // to null and covered to false. Callers therefore always get a non-null item.
        if(null == mCityItem) {
            mCityItem = new CityItem();
            mCityItem.setName(SharedPreferencesHelper.getInstance(context).getString("city_name_pref", null));
            mCityItem.setCovered(SharedPreferencesHelper.getInstance(context).getBoolean("city_covered_pref", false));
        }

        return mCityItem;
    }


    public static void setCampaignList(List<Campaign> campaignList) {
        mCampaignList = campaignList;
    }

    public static List<Campaign> getCampaignList() {
        return mCampaignList;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses the application context so the SDK is not tied to any single activity.
        SDKInitializer.initialize(getApplicationContext());
    }

    public static void setCategoryList(List<CareCategory> categoryList) {
        mCategoryList = categoryList;
    }

    public static List<CareCategory> getCategoryList() {
        return mCategoryList;
    }

    public static String formatStackTrace(Throwable throwable) {
        String completeStackTrace = "";
        // A null throwable gives the empty string rather than an exception.
        if(throwable == null) {
            return completeStackTrace;
        }

        completeStackTrace = throwable.getStackTrace().toString();
        try {
            Writer stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // printStackTrace writes the full trace, including causes, into the StringWriter;
            // flushing first makes sure buffered text reaches toString.
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();
            completeStackTrace = stringWriter.toString();
            //close resource
            printWriter.close();
            stringWriter.close();
        }
        catch (Exception ex) {
            // On failure the error is only logged, and the value assigned before the try block is
            // returned.
            LogUtil.debug(TAG, "======> formatStackTrace=" + ex.toString());
        }

        return completeStackTrace;
    }

    /**
     * Static flag set by setMessageNotify and cleared by removeMessageNotify or
     * clearMessageNotify; isMessageNotify and haveMessageNotify both read it.
     */
    private static boolean mIsMessageNotify = false;

    public static void removeMessageNotify() {
        mIsMessageNotify = false;
    }

    public static void setMessageNotify() {
        mIsMessageNotify = true;
    }

    public static void clearMessageNotify() {
        mIsMessageNotify = false;
    }

    public static boolean isMessageNotify() {
        return mIsMessageNotify == true;
    }

    public static boolean haveMessageNotify() {
        return mIsMessageNotify == true;
    }
}
