/*
 * Keeps the signed-in user for the whole process and sends every request the app makes to its
 * server. A single instance shares static state: the application context, a cached User that is
 * filled lazily from shared preferences, and a cached AccountInfo. Each endpoint method builds a
 * URL from AppServer.HOST and hands it to one of the request helpers. Those helpers add the same
 * headers and wrap the caller's listener in OnRequest, which turns a failed response body into a
 * message. Most endpoint methods add a second listener that, on success, swaps the raw JSON string
 * for parsed Gson objects before passing it on. getInstance must run once before anything else,
 * because every preference and device-id call reads mContext.
 */
package com.allavik.homemaking.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.provider.Contact;
import com.allavik.homemaking.provider.VoiceCacheHelper;
import com.allavik.homemaking.server.bean.AccountInfo;
import com.allavik.homemaking.server.bean.MessageGroupsV2;
import com.allavik.homemaking.server.bean.MessageRecord;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.server.bean.PaymentInfo;
import com.allavik.homemaking.server.bean.SendMessageResult;
import com.allavik.homemaking.server.bean.ServiceMessage;
import com.allavik.homemaking.server.bean.Task;
import com.allavik.homemaking.server.bean.UnreadMessage;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.service.MessageEntity;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.AsyncHttp.AsyncHttp;
import com.allavik.hy_android_comm.AsyncHttp.FileInfo;
import com.allavik.hy_android_comm.AsyncHttp.OnRequestFinishedListener;
import com.allavik.hy_android_comm.DeviceIdBuilder;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry no fields of their own; all state is static, so every caller of getInstance
 * works on the same user cache and the same preferences.
 */
public class MemberUtils {
    private static final String  TAG = MemberUtils.class.getName();

    /**
     * Set once, on the first getInstance call with a context. A NullPointerException follows if a
     * preference or request method runs before that.
     */
    private static Context mContext;
    private static MemberUtils mInstance;
    /**
     * Null means either not yet loaded or nobody logged in. getUser and haveLogin reload it from
     * preferences whenever it is null, so a missing saved user is looked up again on every call.
     */
    private static User mUser;
    /**
     * Filled only by getUserAccount, from a successful response. Later non-forced calls answer
     * from it without a request.
     */
    private static AccountInfo mAccountInfo;
    /**
     * Preference keys for each persisted User field, written by writeUserToPref and read back by
     * readUserFromPref. Changing a key's text makes data already saved under the old key
     * unreachable.
     */
    public static final String USER_ID_PREF = "id_pref";
    public static final String USER_GUID_PREF = "guid_pref";
    public static final String USER_NAME_PREF = "name_pref";
    public static final String USER_PASSWORD_PREF = "password_pref";
    public static final String USER_PORTRAITURL_PREF = "portraitUrl_pref";
    public static final String USER_REALNAME_PREF = "realname_pref";
    public static final String USER_MOBILEPHONE_PREF = "mobilephone_pref";
    public static final String USER_EMAIL_PREF = "email_pref";
    public static final String USER_TOKEN_PREF = "token_pref";
    public static final String USER_AGE_PREF = "age_pref";
    public static final String USER_GENDER_PREF = "gener_pref";
    public static final String USER_BIRTHDAY_PREF = "birthday_pref";
    public static final String USER_USERAGENT_PREF = "useragent_pref";
    public static final String USER_LOCALPORTRAIT_PREF = "localportrait_pref";


    /**
     * Creates the instance on first use. It converts the context to the application context, so
     * the static field does not keep an activity alive. Only the first context is kept; contexts
     * passed on later calls are ignored.
     */
    public static MemberUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MemberUtils();
        }
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        return mInstance;
    }

    /**
     * Writes every User field under its key, one helper call each. The password goes through
     * encryptPassword, so the plain text is never stored. A null user throws on getId, so callers
     * must pass a real user.
     */
    private void writeUserToPref(User user) {
        SharedPreferencesHelper.getInstance(mContext).setLong(USER_ID_PREF, user.getId());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_GUID_PREF, user.getGuid());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_NAME_PREF, user.getUsername());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_PASSWORD_PREF, encryptPassword(user.getPassword()));
        SharedPreferencesHelper.getInstance(mContext).setString(USER_PORTRAITURL_PREF, user.getPortraitUrl());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_REALNAME_PREF, user.getRealName());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_MOBILEPHONE_PREF, user.getMobilePhone());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_EMAIL_PREF, user.getEmail());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_TOKEN_PREF, user.getToken());
        SharedPreferencesHelper.getInstance(mContext).setInt(USER_AGE_PREF, user.getAge());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_GENDER_PREF, user.getGender());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_BIRTHDAY_PREF, user.getBirthday());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_USERAGENT_PREF, user.getUserAgent());
        SharedPreferencesHelper.getInstance(mContext).setString(USER_LOCALPORTRAIT_PREF, user.localPortrait);
    }

    /**
     * Rebuilds the User from preferences, using an id of 0 as "nothing saved". The default for a
     * missing id is 0, so a fresh install, or one after resetUser, returns null. Missing string
     * fields come back as "" and age as 0. The stored password is decrypted on the way in.
     */
    private User readUserFromPref() {
        User user = new User();
        long uid = SharedPreferencesHelper.getInstance(mContext).getLong(USER_ID_PREF, 0);
        if (uid == 0) {
            user = null;
        }
        else {
            user.setId(uid);
            user.setGuid(SharedPreferencesHelper.getInstance(mContext).getString(USER_GUID_PREF, ""));
            user.setUsername(SharedPreferencesHelper.getInstance(mContext).getString(USER_NAME_PREF, ""));
            user.setPassword(decryptPassword(SharedPreferencesHelper.getInstance(mContext).getString(USER_PASSWORD_PREF, "")));
            user.setPortraitUrl(SharedPreferencesHelper.getInstance(mContext).getString(USER_PORTRAITURL_PREF, ""));
            user.setRealName(SharedPreferencesHelper.getInstance(mContext).getString(USER_REALNAME_PREF, ""));
            user.setMobilePhone(SharedPreferencesHelper.getInstance(mContext).getString(USER_MOBILEPHONE_PREF, ""));
            user.setEmail(SharedPreferencesHelper.getInstance(mContext).getString(USER_EMAIL_PREF, ""));
            user.setToken(SharedPreferencesHelper.getInstance(mContext).getString(USER_TOKEN_PREF, ""));
            user.setAge(SharedPreferencesHelper.getInstance(mContext).getInt(USER_AGE_PREF, 0));
            user.setGender(SharedPreferencesHelper.getInstance(mContext).getString(USER_GENDER_PREF, ""));
            user.setBirthday(SharedPreferencesHelper.getInstance(mContext).getString(USER_BIRTHDAY_PREF, ""));
            user.setUserAgent(SharedPreferencesHelper.getInstance(mContext).getString(USER_USERAGENT_PREF, ""));
            user.localPortrait = SharedPreferencesHelper.getInstance(mContext).getString(USER_LOCALPORTRAIT_PREF, "");
        }

        return user;
    }

    /**
     * The password as kept in preferences: AES under a key made for this install and kept in its own
     * private file, the IV first, in Base64.
     */
    public String encryptPassword(String password) {
        // A user without a password stores null rather than ciphertext, and readUserFromPref then
        // decrypts null.
        if (password == null) {
            return null;
        }
        try {
            // A fresh random 16-byte IV (one AES block) on every call, so the same password
            // encrypts to different text on each save.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey(), new IvParameterSpec(iv));
            // PKCS5 padding rounds the UTF-8 bytes up to the next multiple of 16. For example, a
            // 5-byte password gives 16 cipher bytes, 32 bytes with the IV, and 44 Base64
            // characters.
            byte[] data = cipher.doFinal(password.getBytes("utf-8"));
            // The IV goes first and the ciphertext after it; decryptPassword depends on this
            // layout, reading the first 16 bytes as the IV.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses encryptPassword. A value that is not in that form, as earlier versions stored it, is
     * returned as it is.
     */
    public String decryptPassword(String stored) {
        try {
            // Splits the bytes the same way encryptPassword joined them: bytes 0 to 15 are the IV
            // and the rest is ciphertext.
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "utf-8");
        } catch (Exception e) {
            return stored;
        }
    }

    /**
     * Loads the AES key from its own private preferences file and creates one on first use. The
     * key comes from the default AES KeyGenerator and is stored in Base64. commit writes it
     * synchronously, so the key is on disk before any ciphertext made with it is saved. If this
     * file is lost, stored passwords no longer decrypt, and decryptPassword returns the stored
     * text as it is.
     */
    private SecretKeySpec passwordKey() throws Exception {
        SharedPreferences pref = mContext.getSharedPreferences("password_key_pref", Context.MODE_PRIVATE);
        String key = pref.getString("key", null);
        if (key == null) {
            key = Base64.encodeToString(KeyGenerator.getInstance("AES").generateKey().getEncoded(), Base64.NO_WRAP);
            pref.edit().putString("key", key).commit();
        }
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }

    /**
     * Clears the cache and only the id, name and password keys. The other fields stay in
     * preferences, but with the id gone readUserFromPref returns null, so haveLogin reports false.
     */
    public void resetUser() {
        mUser = null;
        SharedPreferencesHelper.getInstance(mContext).removeItem(USER_ID_PREF);
        SharedPreferencesHelper.getInstance(mContext).removeItem(USER_NAME_PREF);
        SharedPreferencesHelper.getInstance(mContext).removeItem(USER_PASSWORD_PREF);
    }

    /**
     * Replaces the cached user and persists it, so the memory copy and the preferences stay in
     * step.
     */
    public void saveUser(User user) {
        mUser = user;
        writeUserToPref(user);
    }

    /**
     * May return null when nothing is saved. Most endpoint methods below dereference the result
     * directly, so they may only be called while logged in.
     */
    public User getUser() {
        if (mUser == null) {
            mUser = readUserFromPref();
        }

        return mUser;
    }

    /**
     * Shares the lazy load with getUser, so the first check after process start also fills the
     * cache.
     */
    public boolean haveLogin() {
        if (mUser == null) {
            mUser = readUserFromPref();
        }
        return (mUser != null);
    }

    /**
     * GET with the common headers. The token header is added only when a user is loaded, so
     * requests made before login go out without it. A null listener is allowed, because OnRequest
     * checks for it.
     */
    public void sendRequest(String url, final OnAppRequestFinished listener) {
        Map<String, String> header = new HashMap<String, String>();
        if (haveLogin()) {
            header.put("token", getUser().getToken());
        }
        header.put("userAgent", "android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));
        AsyncHttp.shareRequest("GET", null).request(url, header, new OnRequest(listener));
    }

    /**
     * POST with the same headers as sendRequest. Several callers pass a null content for requests
     * that carry all their data in the query string.
     */
    public void postRequest(String url, String content, final OnAppRequestFinished listener) {
        Map<String, String> header = new HashMap<String, String>();
        if (haveLogin()) {
            header.put("token", getUser().getToken());
        }
        header.put("userAgent", "android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));
        AsyncHttp.shareRequest("POST", null).request(url, header, content, new OnRequest(listener));
    }

    /**
     * Multipart upload with the common headers; the map's keys name the form parts.
     */
    public void postFiles(String url, Map<String, FileInfo> fileInfos, final OnAppRequestFinished listener) {
        Map<String, String> header = new HashMap<String, String>();
        if (haveLogin()) {
            header.put("token", getUser().getToken());
        }
        header.put("userAgent", "android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));
        AsyncHttp.shareRequest("POST", null).postFiles(url, header, fileInfos, new OnRequest(listener));
    }

    /**
     * Unlike the other helpers, the listener is passed straight through without OnRequest, so it
     * receives the status code and the downloaded file path, with no message extraction.
     */
    public void downloadRequest(String url, String localPath, OnRequestFinishedListener listener) {
        Map<String, String> header = new HashMap<String, String>();
        if (haveLogin()) {
            header.put("token", getUser().getToken());
        }
        header.put("userAgent", "android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));
        AsyncHttp.shareRequest("GET", null).download(url, localPath, header, false, listener);
    }

    /**
     * DELETE with the common headers; the response is treated the same way as in sendRequest.
     */
    public void deleteRequest(String url, final OnAppRequestFinished listener) {
        Map<String, String> header = new HashMap<String, String>();
        if (haveLogin()) {
            header.put("token", getUser().getToken());
        }
        header.put("userAgent", "android");
        header.put("deviceToken", DeviceIdBuilder.getDeviceId(mContext));
        AsyncHttp.shareRequest("DELETE", null).request(url, header, new OnRequest(listener));
    }

    /**
     * Sends the credentials in the JSON body, and the device token and app version in the query
     * string, both appended without URL encoding.
     */
    public void login(String username, final String password, String deviceToken, final OnAppRequestFinished listener) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("username", username);
            jobj.put("password", password);
        } catch (JSONException e) {
            // put only fails here in unusual cases. The body is then sent with whatever fields
            // were added before the failure.
            e.printStackTrace();
        }

        String version = AppUtils.getVersionName(mContext);
        String url = AppServer.HOST + "rest/user/login?userAgent=android&deviceToken="+deviceToken+"&clientVersion="+version;
        postRequest(url, jobj.toString(), new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                // On success the response becomes the cached user. The typed password replaces
                // whatever the response carried, so preferences always hold the password that
                // worked. Account info is then force-refreshed with no listener, and an analytics
                // event is logged with the username.
                if (code == AppServer.REQUEST_SUCCESS) {
                    String jsonStr = (String)data;
                    Gson gson = new Gson();
                    User user = gson.fromJson(jsonStr, User.class);
                    // The listener receives the parsed User rather than the JSON string. On
                    // failure it still receives the raw body, with the message taken from
                    // OnRequest.
                    data = user;
                    user.setPassword(password);
                    saveUser(user);
                    getUserAccount(true, null);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("username", user.getUsername());
                    MobclickAgent.onEvent(mContext, "onLogin", map);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * The invite code is added to the query only when it is non-null. The body is the Gson form of
     * a new User that has only these fields set.
     */
    public void register(String username, String phone, final String password, String deviceToken, String inviteCode, final OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/user/register?userAgent=android&deviceToken="+deviceToken+"&clientVersion="+AppUtils.getVersionName(mContext);
        if (inviteCode != null) {
            url += "&inviteCode=" + inviteCode;
        }
        User user = new User();
        user.setUsername(username);
        user.setMobilePhone(phone);
        user.setPassword(password);
        user.setUserAgent("android");
        user.setDeviceToken(deviceToken);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(user, User.class);
        postRequest(url, jsonStr, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                // Same success handling as login, storing the typed password, but with no account
                // refresh and no analytics event.
                if (code == AppServer.REQUEST_SUCCESS) {
                    String jsonStr = (String)data;
                    Gson gson = new Gson();
                    User user = gson.fromJson(jsonStr, User.class);
                    user.setPassword(password);
                    data = user;
                    saveUser(user);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Tells the server only. The GET has a null listener, and the local user stays saved until
     * resetUser is called.
     */
    public void logout() {
        String url = AppServer.HOST + "rest/user/logout";
        sendRequest(url, null);
    }

    /**
     * Edits a copy so that the cached user stays unchanged if the server rejects the update. Only
     * on success does the copy become the cached and persisted user. Requires a logged-in user.
     */
    public void updateUserInfo(String realname, String gender, String birthday, String phone, String email, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/user/update";
        final User user = getUser().copy();
        user.setRealName(realname);
        user.setGender(gender);
        user.setBirthday(birthday);
        user.setMobilePhone(phone);
        user.setEmail(email);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(user);
        postRequest(url, jsonStr, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    saveUser(user);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * The body pairs the current username with both passwords. The stored password is not updated
     * here, and the listener receives the raw response.
     */
    public void modifyPassword(String newPassword, String oldPassword, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/user/updatepasswd";
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("username", getUser().getUsername());
            jobj.put("currentPassword", oldPassword);
            jobj.put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(url, jobj.toString(), listener);
    }

    /**
     * The username is URL-encoded because it forms a path segment. On success the userContactList
     * array is parsed into a List of Contact. If the body is not that JSON, the listener gets the
     * success code with the raw string, so it must check the type.
     */
    public void getContact(OnAppRequestFinished listener) {
        String url = "";
        String username = getUser().getUsername();
        try {
            username = URLEncoder.encode(username, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = AppServer.HOST + "rest/user/" + username + "/contact";
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    try {
                        JSONObject jobj = new JSONObject((String)data);
                        String dataStr = jobj.getJSONArray("userContactList").toString();
                        Gson gson = new Gson();
                        data = gson.fromJson(dataStr, new TypeToken<List<Contact>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Builds the body from five named Contact fields only, so any other Contact field, including
     * an id, is never sent.
     */
    public void addContact(Contact contact, OnAppRequestFinished listener) {
        String url = "";
        String username = getUser().getUsername();
        try {
            username = URLEncoder.encode(username, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = AppServer.HOST + "rest/user/" + username + "/contact";

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("name", contact.getName());
            jobj.put("phone", contact.getPhone());
            jobj.put("province", contact.getProvince());
            jobj.put("city", contact.getCity());
            jobj.put("address", contact.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(url, jobj.toString(), listener);
    }

    /**
     * Same URL and verb as addContact; only the body differs, holding every field Gson serializes
     * from the contact.
     */
    public void modifyContact(Contact contact, OnAppRequestFinished listener) {
        String url = "";
        String username = getUser().getUsername();
        try {
            username = URLEncoder.encode(username, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = AppServer.HOST + "rest/user/" + username + "/contact";

        Gson gson = new Gson();
        String jsonStr = gson.toJson(contact);
        postRequest(url, jsonStr, listener);
    }

    /**
     * The contact id is appended to the path as given, without encoding.
     */
    public void deleteContact(String id, OnAppRequestFinished listener) {
        String url = "";
        String username = getUser().getUsername();
        try {
            username = URLEncoder.encode(getUser().getUsername(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = AppServer.HOST + "rest/user/" + username + "/contact/" + id;
        deleteRequest(url, listener);
    }

    /**
     * Pages through the current user's orders, identified by numeric id. The careTransList field
     * of the response is parsed into a List of Order.
     */
    public void getMyAllOrders(int page, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/list?page=" + page + "&customerId=" + getUser().getId();
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    try {
                        JSONObject jobj = new JSONObject((String)data);
                        String dataStr = jobj.getString("careTransList");
                        Gson gson = new Gson();
                        data = gson.fromJson(dataStr, new TypeToken<List<Order>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * orderData must already be the JSON body; it is posted unchanged, and the listener receives
     * the raw response.
     */
    public void reserve(String orderData, final OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/create";
        postRequest(url, orderData, listener);
    }

    /**
     * Unlike the list calls, the whole response body is the Order object.
     */
    public void getOrderDetail(long orderId, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/" + orderId;
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, Order.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Same parse pattern as the order list, but it reads careTaskList into a List of Task.
     */
    public void getTaskList(long orderId, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/task?careTransId=" + orderId;
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    try {
                        JSONObject jobj = new JSONObject((String)data);
                        String dataStr = jobj.getString("careTaskList");
                        Gson gson = new Gson();
                        data = gson.fromJson(dataStr, new TypeToken<List<Task>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Same endpoint and parsing as getMyAllOrders, narrowed by the fixed status filter added to
     * the query.
     */
    public void getMyService(int page, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/list?page=" + page + "&customerId=" + getUser().getId() + "&status=10,20";
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    try {
                        JSONObject jobj = new JSONObject((String)data);
                        String dataStr = jobj.getString("careTransList");
                        Gson gson = new Gson();
                        data = gson.fromJson(dataStr, new TypeToken<List<Order>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Sends one file part, keyed and named "filename", to the user's portrait path. The listener
     * receives the raw response.
     */
    public void uploadAvatar(String path, String mimeType, OnAppRequestFinished listener) {
        String url = "";
        String username = getUser().getUsername();
        try {
            username = URLEncoder.encode(username, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = AppServer.HOST + "rest/user/" + username + "/portrait";

        FileInfo finfo = new FileInfo();
        finfo.fileName = "filename";
        finfo.filePath = path;
        finfo.fileType = mimeType;
        Map<String, FileInfo> files = new HashMap<String, FileInfo>();
        files.put(finfo.fileName, finfo);

        postFiles(url, files, listener);
    }

    /**
     * Same single-part upload as uploadAvatar, but to the message image endpoint, which needs no
     * username.
     */
    public void uploadPicture(String path, String mimeType, OnAppRequestFinished listener) {
        String url = "";

        url = AppServer.HOST + "rest/message/image";

        FileInfo finfo = new FileInfo();
        finfo.fileName = "filename";
        finfo.filePath = path;
        finfo.fileType = mimeType;
        Map<String, FileInfo> files = new HashMap<String, FileInfo>();
        files.put(finfo.fileName, finfo);

        postFiles(url, files, listener);
    }

    /**
     * Both usernames are URL-encoded. toDate is appended unencoded and only when non-null. The
     * messageList field is parsed into a List of MessageRecord.
     */
    public void getMessageRecord(String toId, long orderId, String toDate, OnAppRequestFinished listener) {
        String url = "";
        String username = getUser().getUsername();
        try {
            username = URLEncoder.encode(getUser().getUsername(), "utf-8");
            toId = URLEncoder.encode(toId, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = AppServer.HOST + "rest/message/list?username=" + username + "&otherUsername=" + toId + "&orderId=" + orderId;
        if (toDate != null) {
            url += "&toDate=" + toDate;
        }
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    try {
                        JSONObject jobj = new JSONObject((String)data);
                        String dataStr = jobj.getString("messageList");
                        Gson gson = new Gson();
                        data = gson.fromJson(dataStr, new TypeToken<List<MessageRecord>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Inside the callback, data is the callback's own parameter, the response, and not the
     * outgoing body. On success it becomes a SendMessageResult.
     */
    public void sendMessage(String data, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/message/send";
        postRequest(url, data, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, SendMessageResult.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * dateFlag goes into the query unencoded. The whole success body is parsed as an
     * UnreadMessage.
     */
    public void getUnreadMessage(String dateFlag, OnAppRequestFinished listener) {
        String username = getUser().getUsername();
        try {
            username = URLEncoder.encode(username, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = AppServer.HOST + "rest/message/summary?username=" + username + "&fromDate=" + dateFlag;
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, UnreadMessage.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Posts an action on a task. It carries the fixed action type, the current user as sender, the
     * given username as receiver, the caller's action code, and the task id as target.
     */
    public void signConfirmTo(String username, String taskId, int action, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/task/action";

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", AppConstants.TYPE_ACTION);
            jobj.put("from", getUser().getUsername());
            jobj.put("to", username);
            jobj.put("action", action);
            jobj.put("targetId", taskId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(url, jobj.toString(), listener);
    }

    /**
     * The POST has no body; the id travels only in the query string. A null Long is concatenated
     * as the text "null".
     */
    public void completeCurrentTask(Long careTransId, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/task/completecurrent?careTransId=" + careTransId;
        postRequest(url, null, listener);
    }

    /**
     * submittedBy is the current username here, while feedback sends the real name instead.
     */
    public void comment(String staffId, String careTaskId, int rate, String comment, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/care/task/feedback";

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("careTaskId", careTaskId);
            jobj.put("staffId", staffId);
            jobj.put("rate", rate);
            jobj.put("comments", comment);
            jobj.put("submittedBy", getUser().getUsername());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(url, jobj.toString(), listener);
    }

    /**
     * Sends the user's real name as submittedBy, so a user who never set one sends "" or null.
     */
    public void feedback(String comment, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/about/feedback";

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("comments", comment);
            jobj.put("submittedBy", getUser().getRealName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(url, jobj.toString(), listener);
    }

    /**
     * Builds the query from whichever dates are present. prevToDate only gives "?fromDate=p", both
     * give "?fromDate=p&toDate=n", and nextFromDate only gives "?toDate=n". With neither, the URL
     * ends in a bare "?".
     */
    public void getMessageRecordV2(Long groupId, String prevToDate, String nextFromDate, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/message/v2/group/" + groupId + "?";
        if (prevToDate != null) {
            url += "fromDate=" + prevToDate;
            if (nextFromDate != null) {
                url += "&toDate=" + nextFromDate;
            }
        }
        else if (nextFromDate != null) {
            url += "toDate=" + nextFromDate;
        }

        sendRequest(url, new OnAppRequestFinished(){
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    try {
                        JSONObject jobj = new JSONObject((String)data);
                        String dataStr = jobj.getString("messageList");
                        Gson gson = new Gson();
                        // On success messageList is parsed into a List of MessageEntity, not the
                        // MessageRecord used by the first-version call.
                        data = gson.fromJson(dataStr, new TypeToken<List<MessageEntity>>(){}.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * When nobody is logged in, it returns without calling the listener at all, so callers waiting
     * on a callback get none.
     */
    public void getMessageGroupsV2(final OnAppRequestFinished listener) {
        if (getUser() == null) {
            return;
        }
        String url = AppServer.HOST + "rest/message/v2/groups?userId=" + getUser().getId();
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    // The whole success body is a JSON array, parsed directly into a List of
                    // MessageGroupsV2.
                    data = gson.fromJson((String)data, new TypeToken<List<MessageGroupsV2>>(){}.getType());
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * The userId parameter already opens the query, so each date is joined with "&". The branches
     * otherwise match getMessageRecordV2: fromDate only when prevDate is set, and toDate whenever
     * nextDate is set.
     */
    public void getServiceMessage(String prevDate, String nextDate, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/message/v2/service?userId=" + getUser().getId();
        if (prevDate != null) {
            url += "&fromDate=" + prevDate;
            if (nextDate != null) {
                url += "&toDate=" + nextDate;
            }
        }
        else if (nextDate != null) {
            url += "&toDate=" + nextDate;
        }
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, ServiceMessage.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * The same single-part upload as uploadPicture, aimed at the V2 image endpoint.
     */
    public void uploadMessageImageV2(String path, String mimeType, OnAppRequestFinished listener) {
        String url = "";

        url = AppServer.HOST + "rest/message/v2/image";

        FileInfo finfo = new FileInfo();
        finfo.fileName = "filename";
        finfo.filePath = path;
        finfo.fileType = mimeType;
        Map<String, FileInfo> files = new HashMap<String, FileInfo>();
        files.put(finfo.fileName, finfo);

        postFiles(url, files, listener);
    }

    /**
     * The form part is keyed "filename" while the FileInfo itself is named "voice" and typed
     * audio/amr. Only the map key decides the part name given to postFiles.
     */
    public void uploadMessageVoiceV2(String voiceFilePath, final OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/message/v2/voice";
        FileInfo finfo = new FileInfo();
        finfo.fileName = "voice";
        finfo.filePath = voiceFilePath;
        finfo.fileType = "audio/amr";
        Map<String, FileInfo> files = new HashMap<String, FileInfo>();
        files.put("filename", finfo);

        postFiles(url, files, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                // On success the listener receives only the Long id from the response. If the id
                // cannot be read, the code is turned into REQUEST_FAILED with a fixed message, so
                // a success code always comes with an id.
                if (code == AppServer.REQUEST_SUCCESS) {
                    try {
                        JSONObject jobj = new JSONObject((String) data);
                        data = jobj.getLong("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        code = AppServer.REQUEST_FAILED;
                        msg = "语音数据获取失败";
                    }
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Downloads into the voice cache as cache dir, voice id, a timestamp to the second, then .amr;
     * for example id 42 gives "<cacheDir>42<yyyyMMdd_HHmmss>.amr". The cache dir is joined
     * directly, so it must end with a separator. Each fetch gets a new file unless two fall within
     * the same second.
     */
    public void getMessageAudioV2(Long voiceId, final OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/message/v2/voice/" + voiceId;
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String localPath = VoiceCacheHelper.getCacheDir();
        localPath += voiceId + sdf.format(new Date(System.currentTimeMillis())) + ".amr";
        downloadRequest(url, localPath, new OnRequestFinishedListener() {
            @Override
            public void onRequestFinished(int code, String filePath) {
                // Adapts the downloader's callback: the message is always null, and the file path
                // arrives as data.
                if (listener != null) {
                    listener.onAppRequestFinished(code, null, filePath);
                }
            }
        });
    }

    /**
     * The V2 form of sendMessage: the same shadowed data parameter and the same SendMessageResult
     * parse, on the V2 send path.
     */
    public void sendMessageV2(String data, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/message/v2/send";
        postRequest(url, data, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, SendMessageResult.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Identifies the user by numeric id instead of the encoded username used by getUnreadMessage.
     * dateFlag is still appended unencoded.
     */
    public void getUnreadMessageV2(String dateFlag, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/message/v2/summary?userId=" + getUser().getId() + "&fromDate=" + dateFlag;
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, UnreadMessage.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * The city is URL-encoded into the query and posted with no body and no listener, so the
     * result is never seen.
     */
    public void setUserCity(String city) {
        try {
            city = URLEncoder.encode(city, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = AppServer.HOST + "rest/user/loccity?city=" + city;
        postRequest(url, null, null);
    }

    /**
     * Asks the server to prepare payment for an order. A successful body is parsed into a
     * PaymentInfo for the caller to complete.
     */
    public void prePaymentForTrans(Long careTransId, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/payment/prepay/trans?careTransId=" + careTransId;
        postRequest(url, null, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, PaymentInfo.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * The Double is concatenated with Java's default text form, so 50 gives "amount=50.0" and ten
     * million gives "amount=1.0E7".
     */
    public void prePaymentForRecharge(Double amount, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/payment/prepay/recharge?amount=" + amount;
        postRequest(url, null, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, PaymentInfo.class);
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Marks the payment complete by the id in the path. The POST has no body, and the listener
     * receives the raw response.
     */
    public void finishPayment(Long paymentId, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/payment/" + paymentId + "/complete";
        postRequest(url, null, listener);
    }

    /**
     * Requests the account when isForce is true or nothing is cached. Otherwise it answers at once
     * from the cache, on the caller's thread, with a success code and a null message. login calls
     * it with true and no listener just to refresh the cache.
     */
    public void getUserAccount(boolean isForce, final OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/account/user";

        if (isForce || mAccountInfo == null) {
            sendRequest(url, new OnAppRequestFinished() {
                @Override
                public void onAppRequestFinished(int code, String msg, Object data) {
                    if (code == AppServer.REQUEST_SUCCESS) {
                        Gson gson = new Gson();
                        // The cache is replaced only on success, so a failed refresh leaves the
                        // previous AccountInfo for later non-forced calls.
                        mAccountInfo = gson.fromJson((String) data, AccountInfo.class);
                        data = mAccountInfo;
                    }

                    if (listener != null) {
                        listener.onAppRequestFinished(code, msg, data);
                    }
                }
            });
        }
        else {
            listener.onAppRequestFinished(AppServer.REQUEST_SUCCESS, null, mAccountInfo);
        }
    }

    /**
     * The PaymentInfo is serialized whole with Gson as the body; the listener receives the raw
     * response.
     */
    public void accountPayment(PaymentInfo payment, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/payment/account";
        Gson gson = new Gson();
        postRequest(url, gson.toJson(payment), listener);
    }

    /**
     * Sent as a GET with the amount in the query, formatted the same way as in
     * prePaymentForRecharge.
     */
    public void accountRecharge(Double money, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/account/recharge?amount=" + money;
        sendRequest(url, listener);
    }

    /**
     * Page size is fixed at 50. The whole success body is a JSON array parsed into a List of
     * PaymentInfo.
     */
    public void getPaymentStream(int page, OnAppRequestFinished listener) {
        String url = AppServer.HOST + "rest/payment/payment_stream?page=" + page + "&pageSize=50";
        sendRequest(url, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String msg, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    Gson gson = new Gson();
                    data = gson.fromJson((String)data, new TypeToken<List<PaymentInfo>>(){}.getType());
                }

                if (listener != null) {
                    listener.onAppRequestFinished(code, msg, data);
                }
            }
        });
    }

    /**
     * Adapts AsyncHttp's callback to OnAppRequestFinished. The caller's listener always receives
     * the raw body as data, and endpoint wrappers replace it with parsed objects afterwards.
     */
    class OnRequest implements OnRequestFinishedListener {
        private OnAppRequestFinished mListener;

        public OnRequest(OnAppRequestFinished listener) {
            mListener = listener;
        }

        @Override
        public void onRequestFinished(int code, String jsonStr) {
            // The fixed default text is kept even on success, so msg is meaningful only when the
            // code signals failure.
            String msg="访问服务器出错";
            if (code != AppServer.REQUEST_SUCCESS) {
                // On failure the message becomes the description field of the error body. If the
                // body is not JSON or has no such field, the default text stays.
                try {
                    JSONObject jobj = new JSONObject(jsonStr);
                    msg = jobj.getString("description");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mListener!=null) {
                mListener.onAppRequestFinished(code, msg, jsonStr);
            }
        }
    }
}
