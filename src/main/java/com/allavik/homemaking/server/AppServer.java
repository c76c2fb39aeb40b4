/*
 * Wraps the backend's REST endpoints so screens can call them with one method each and get parsed
 * results back through an OnAppRequestFinished callback. Each endpoint method builds a URL by
 * appending a path and query to HOST, then hands it to sendRequest, which adds the userAgent and
 * deviceToken headers and sends a GET through AsyncHttp. OnRequest receives the raw reply, pulls a
 * "description" message out of failed replies, logs the body and passes status, message and raw
 * string on. The endpoint's own anonymous listener then swaps the raw string for Gson-built beans
 * when the status is 200 and forwards the result to the caller's listener. getInstance must run
 * before any request, because every request reads the shared static context to get the device id.
 */
package com.allavik.homemaking.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allavik.homemaking.server.bean.AdInfo;
import com.allavik.homemaking.server.bean.Campaign;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.server.bean.FindPasswordResult;
import com.allavik.homemaking.server.bean.Review;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.server.bean.StaffIntro;
import com.allavik.homemaking.server.bean.WorkingHour;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.hy_android_comm.AsyncHttp.AsyncHttp;
import com.allavik.hy_android_comm.AsyncHttp.FileInfo;
import com.allavik.hy_android_comm.AsyncHttp.OnRequestFinishedListener;
import com.allavik.hy_android_comm.DeviceIdBuilder;
import com.allavik.hy_android_comm.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    /**
     * Lazily created by getInstance and then shared by every caller.
     */
    private static AppServer mInstance = null;
    private static final String TAG = AppServer.class.getName();

    /**
     * Call this once before any request method; sendRequest, postRequest and postFiles read
     * mContext to build the deviceToken header.
     */
    public static AppServer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppServer();
            // Only the first call's context is kept, as its application context; later ones are
            // ignored.
            mContext = context.getApplicationContext();
        }
        return mInstance;
    }

    // error code
    public static final int REQUEST_SUCCESS = 200;
    public static final int REQUEST_FAILED = -1;

    /**
     * Built once at class load from AppConstants, ending in "/" so endpoint paths start without a
     * slash, e.g. HOST + "rest/campaign/all". It is not final, and endpoint methods read it at
     * call time, so reassigning it redirects later requests.
     */
    public static String HOST = AppConstants.REST_HOST + ":" + AppConstants.REST_PORT + "/";

    /**
     * Static and set only by the first getInstance call; it holds an application context, not an
     * activity.
     */
    private static Context mContext;

    /**
     * Sends a GET with fixed userAgent "android" and the device id as deviceToken; the reply
     * reaches the listener through OnRequest, with the raw body as data.
     */
    public void sendRequest(String url, OnAppRequestFinished listener){
        Map<String, String> header = new HashMap<String, String>();
        header.put("userAgent","android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));

        AsyncHttp.shareRequest("GET", null).request(url, header, new OnRequest(listener));
    }

    /**
     * Same headers as sendRequest, but as a POST whose body is the given parameter string, passed
     * through unchanged to AsyncHttp.
     */
    public void postRequest(String url, String parameter, OnAppRequestFinished listener) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("userAgent","android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));

        AsyncHttp.shareRequest("POST", null).request(url, header, parameter, new OnRequest(listener));
    }

    /**
     * POST variant that passes the files map unchanged to AsyncHttp.postFiles, with the same two
     * headers as the other requests.
     */
    public void postFiles(String url, Map<String, FileInfo> files, OnAppRequestFinished listener) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("userAgent","android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));

        AsyncHttp.shareRequest("POST", null).postFiles(url, header, files, new OnRequest(listener));
    }

    /**
     * Inner adapter from AsyncHttp's callback to OnAppRequestFinished; one is created per request
     * and holds only that request's listener.
     */
    class OnRequest implements OnRequestFinishedListener {
        private OnAppRequestFinished mListener;

        public OnRequest(OnAppRequestFinished listener){
            mListener = listener;
        }

        @Override
        public void onRequestFinished(int status, String jsonStr) {
            // Default message kept on success and on any failure whose body is not JSON with a
            // "description" field. Callers should therefore test status, not msg, to tell success
            // from failure.
            String msg = "访问服务器出错";

            if (status != REQUEST_SUCCESS) {
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    // getString throws JSONException when "description" is absent; the catch below
                    // then leaves the default message in place.
                    msg = object.getString("description");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Logs every raw response body, successful or not.
            LogUtil.info(TAG, "===>" + jsonStr);

            // data is always the raw response string here; the endpoint wrappers below replace it
            // with parsed beans only when the status is 200.
            if(mListener != null) mListener.onAppRequestFinished(status, msg, jsonStr);
        }
    }

    /**
     * Searches staff near a point with a fixed page size of 10. Doubles print through string
     * concatenation, so lat 31.2 becomes "&lat=31.2". On 200 the reply must be an object holding a
     * "staffList" array, and data becomes List<Staff>. On other statuses data stays the raw
     * string.
     */
    public void searchStaffByLocation(int category, double lat, double lng, int page, OnAppRequestFinished listener) {
        String url = HOST + "rest/search/staff"
                + "?category=" + category
                + "&lat=" + lat
                + "&lng=" + lng
                + "&page=" + page
                + "&pageSize=" + 10;

        // The callback's data parameter is reassigned in place, so the caller's listener receives
        // either the parsed list or the untouched raw string.
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        // getJSONArray throws JSONException if "staffList" is missing or not an
                        // array; the catch then delivers an empty list instead of the raw body.
                        String json = object.getJSONArray("staffList").toString();
                        Gson gson = new Gson();
                        // The TypeToken subclass keeps the List<Staff> generic type at runtime, so
                        // Gson builds Staff objects rather than generic maps.
                        data = gson.fromJson(json, new TypeToken<List<Staff>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = new ArrayList<Staff>();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Keyword search in a city, page size 10. Unlike the V2 variants, there is no default for a
     * null city here.
     */
    public void searchStaffByKeywords(int category, String city, String keywords, int page, OnAppRequestFinished listener) {
        try {
            // URLEncoder applies form encoding, so a space becomes "+" and non-ASCII text becomes
            // percent-escaped UTF-8 bytes. UTF-8 is a charset every Java runtime must support, so
            // the catch is not reached in practice.
            city = URLEncoder.encode(city, "utf-8");
            keywords = URLEncoder.encode(keywords, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = HOST + "rest/search/staff"
                + "?category=" + category
                + "&city=" + city
                + "&keyword=" + keywords
                + "&page=" + page
                + "&pageSize=" + 10;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        String json = object.getJSONArray("staffList").toString();
                        Gson gson = new Gson();
                        data = gson.fromJson(json, new TypeToken<List<Staff>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = new ArrayList<Staff>();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * staffId is inserted into the path without encoding. On 200 the whole body is parsed as a
     * single WorkingHour object.
     */
    public void getNurseWorkingHour(String staffId, OnAppRequestFinished listener) {
        String url = HOST + "rest/staff/" + staffId + "/workinghour";

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String) data, WorkingHour.class);
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Same pattern as getNurseWorkingHour, with the body parsed as a single StaffIntro object.
     */
    public void getNurseIntro(String staffId, OnAppRequestFinished listener) {
        String url = HOST + "rest/staff/" + staffId + "/intro";

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String) data, StaffIntro.class);
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Fetches one page of feedback for a staff member; no pageSize is sent.
     */
    public void getNurseEvaluate(String staffId, int page, OnAppRequestFinished listener) {
        String url = HOST + "rest/care/task/feedback?staffId=" + staffId + "&page=" + page;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        // Reads the "taskFeedbackList" array from the reply object.
                        String json = object.getJSONArray("taskFeedbackList").toString();
                        Gson gson = new Gson();
                        // If the reply lacks a "taskFeedbackList" array, the catch below leaves
                        // data as the raw string rather than an empty list, so listeners must
                        // check its type.
                        data = gson.fromJson(json, new TypeToken<List<Review>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * username is form-encoded into a path segment. On 200 the body is parsed as a
     * FindPasswordResult.
     */
    public void forgetPassword(String username, final OnAppRequestFinished listener) {
        try {
            username = URLEncoder.encode(username, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = HOST + "rest/user/" + username + "/forgetpassword";

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String) data, FindPasswordResult.class);
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Loads the city list; on 200 the reply must be an object whose "cityList" value Gson can read
     * as List<CityItem>.
     */
    public void getAllCity(final OnAppRequestFinished listener) {
        String url = HOST + "rest/address/cities";

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS)
                {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        // The value is read with getString and then parsed by Gson, unlike the
                        // staff searches, which use getJSONArray.
                        String json = object.getString("cityList");
                        Gson gson = new Gson();
                        data = gson.fromJson(json, new TypeToken<List<CityItem>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing "cityList" gives an empty list rather than the raw string.
                        data = new ArrayList<CityItem>();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Converts coordinates to a city. The boxed Doubles are concatenated directly, so a null
     * coordinate appears in the URL as the text "null". On 200 the body is parsed as one CityItem.
     */
    public void getCityName(Double lat, Double lng, final OnAppRequestFinished listener) {
        String url = HOST + "rest/address/converttocity?lat=" + lat + "&lng=" + lng;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, CityItem.class);
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * The reply must be a top-level JSON array of campaigns, with no wrapping object; there is no
     * JSONException handling here.
     */
    public void getAllCampaign(final OnAppRequestFinished listener) {
        String url = HOST + "rest/campaign/all";

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String) data, new TypeToken<List<Campaign>>(){}.getType());
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Reads the "careCategoryList" array into List<CareCategory>.
     */
    public void getAllCategories(final OnAppRequestFinished listener) {
        String url = HOST + "rest/carecategory/all";

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        JSONArray jsonArray = object.getJSONArray("careCategoryList");
                        Gson gson = new Gson();
                        data = gson.fromJson(jsonArray.toString(), new TypeToken<List<CareCategory>>(){}.getType());
                    } catch (JSONException e) {
                        // On a missing or non-array field, nothing replaces data, so the listener
                        // gets the raw string with status 200.
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Like searchStaffByLocation, but on the v2 endpoint and filtered by campaignId instead of
     * category.
     */
    public void searchStaffByLocationV2(int campaignId, double lat, double lng, int page, OnAppRequestFinished listener) {
        String url = HOST + "rest/search/staff/v2"
                + "?campaignId=" + campaignId
                + "&lat=" + lat
                + "&lng=" + lng
                + "&page=" + page
                + "&pageSize=" + 10;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        String json = object.getJSONArray("staffList").toString();
                        Gson gson = new Gson();
                        data = gson.fromJson(json, new TypeToken<List<Staff>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = new ArrayList<Staff>();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    public void searchStaffByKeywordsV2(int campaignId, String city, String keywords, int page, OnAppRequestFinished listener) {
                // A null city is replaced with a fixed default city name before encoding; keywords
                // gets no such default.
                if (city == null) city = "上海";
        try {
            city = URLEncoder.encode(city, "utf-8");
            keywords = URLEncoder.encode(keywords, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = HOST + "rest/search/staff/v2"
                + "?campaignId=" + campaignId
                + "&city=" + city
                + "&keyword=" + keywords
                + "&page=" + page
                + "&pageSize=" + 10;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        String json = object.getJSONArray("staffList").toString();
                        Gson gson = new Gson();
                        data = gson.fromJson(json, new TypeToken<List<Staff>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = new ArrayList<Staff>();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Location search on the category v2 endpoint; the category value is sent as "careCategory".
     */
    public void searchStaffByCategoryAndLocation(int category, double lat, double lng, int page, OnAppRequestFinished listener) {
        String url = HOST + "rest/search/staff/category/v2"
                   + "?careCategory=" + category
                   + "&lat=" + lat
                   + "&lng=" + lng
                   + "&page=" + page
                   + "&pageSize=" + 10;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        String json = object.getJSONArray("staffList").toString();
                        Gson gson = new Gson();
                        data = gson.fromJson(json, new TypeToken<List<Staff>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = new ArrayList<Staff>();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    public void searchStaffByCategoryAndKeywords(int category, String city, String keywords, int page, OnAppRequestFinished listener) {
        // Same null-city default as searchStaffByKeywordsV2, applied before encoding.
        if (city == null) city = "上海";
        try {
            city = URLEncoder.encode(city, "utf-8");
            keywords = URLEncoder.encode(keywords, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = HOST + "rest/search/staff/category/v2"
                + "?careCategory=" + category
                + "&city=" + city
                + "&keyword=" + keywords
                + "&page=" + page
                + "&pageSize=" + 10;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        String json = object.getJSONArray("staffList").toString();
                        Gson gson = new Gson();
                        data = gson.fromJson(json, new TypeToken<List<Staff>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = new ArrayList<Staff>();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * The reply must be a top-level JSON array, parsed into List<AdInfo>.
     */
    public void getAdBanner(final OnAppRequestFinished listener) {
        String url = HOST + "rest/ad/banner";

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String) data, new TypeToken<List<AdInfo>>(){}.getType());
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * categoryId is concatenated into the path, so a null id becomes the text "null". The reply
     * carries a list, but only its first element is delivered.
     */
    public void getCareCategory(Long categoryId, final OnAppRequestFinished listener) {
        String url = HOST + "rest/carecategory/" + categoryId;

        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == REQUEST_SUCCESS) {
                    try {
                        JSONObject object = new JSONObject((String)data);
                        JSONArray jsonArray = object.getJSONArray("careCategoryList");
                        Gson gson = new Gson();
                        List<CareCategory> categories = gson.fromJson(jsonArray.toString(), new TypeToken<List<CareCategory>>() {
                        }.getType());
                        // For example, a list of three categories delivers the first one, and an
                        // empty list delivers null with status 200, so listeners must handle null
                        // data.
                        if (categories.size() > 0)
                            data = categories.get(0);
                        else
                            data = null;
                    } catch (JSONException e) {
                        // If "careCategoryList" is missing or not an array, data stays the raw
                        // string.
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onAppRequestFinished(status, msg, data);
                }
            }
        });
    }

    /**
     * Computed once during static initialisation. HOST is declared earlier in the class, so it is
     * already set at that point, but a later reassignment of HOST does not change this value.
     */
    public static final String ALIPAY_NOTIFY_URL = HOST + "rest/payment/alipay_notify";
}
