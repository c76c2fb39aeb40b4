/*
 * A background service that ties together device location, login, contact and message sync, and
 * MQTT push messaging for the logged-in user. onCreate builds the MQTT helper, starts location,
 * registers the time-tick watchdog, and connects MQTT only if a login is already saved;
 * onStartCommand then hooks up network monitoring. Server calls answer in callbacks that write to
 * local helpers or post Messages to the static handler set through setMqttHandler, which
 * newMessageNotify shares. The static instance lets isForegroundRun answer without binding.
 */
package com.allavik.homemaking.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.allavik.homemaking.MainApplication;
import com.allavik.homemaking.provider.Contact;
import com.allavik.homemaking.provider.ContactHelper;
import com.allavik.homemaking.provider.MessageHelper;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.server.bean.SendMessageResult;
import com.allavik.homemaking.server.bean.UnreadMessage;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.NetworkMonitor;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.DeviceIdBuilder;
import com.allavik.hy_android_comm.chat.BeepHelper;
import com.allavik.hy_android_comm.mqtt.MqttHelper;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.LogUtil;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WorkService extends Service implements BDLocationListener, NetworkMonitor.OnNetworkChangedListener {

    private static final String TAG = WorkService.class.getName();

    /**
     * MQTT_RECEIVED is the what value of the Messages this class posts, both for unread groups and
     * for new messages.
     */
    public static final int MQTT_RECEIVED = 100;
    public static final int MESSAGE_NOTIFY = 10;
    public static final int UNREAD_MESSAGE = 101;

    private LocationClient mLocClient;
    private GeoCoder mGeoSearch;
    private BDLocation mLocation;
    /**
     * mInstance is set in onCreate and nulled in onDestroy, so isForegroundRun returns false once
     * the service is gone. mMqttHandler is static so newMessageNotify can post without an
     * instance; onDestroy does not clear it.
     */
    private static WorkService mInstance;
    private static Handler mMqttHandler;

    private Handler mUnreadHandler;

    private MqttHelper mMqttHelper;
    private boolean mIsMessageSync = false;
    /**
     * Once cancelAutoLogin sets it, nothing resets it, so every later autoLogin success in this
     * service instance is ignored, including the MQTT start and the syncs.
     */
    private boolean mCancelAutoLogin = false;

    /**
     * Prefix of the MQTT client id; startMqtt appends the user id, so user 42 gives client id
     * user42.
     */
    private static final String MQTT_CLIENT_ID = "user";

    private NotificationManager mNM;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }


    @Override
    public void onNetworkConnected() {
        LogUtil.debug(TAG, "onNetworkConnected");
    }

    @Override
    public void onNetworkDisconnected() {
        LogUtil.debug(TAG, "onNetworkDisconnected");
    }

    public class ServiceBinder extends Binder {
        public WorkService getService() {
            return WorkService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        mMqttHelper = new MqttHelper(this, "User");
        startLocation();

        SystemReceiver.getInstance(this).registerSelf();
        // startMqtt reads the stored user's id and username, so it connects here only when a login
        // is already saved; otherwise a successful autoLogin starts it.
        if(MemberUtils.getInstance(this).haveLogin()) {
            startMqtt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set up here rather than in onCreate, so this runs on every startService call, not once.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NetworkMonitor.getInstance(this).register(this);

        NetworkMonitor.getInstance(this).start();
        // Asks the system to recreate the service after it is killed and to redeliver the last
        // start intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.debug(TAG, "On Destroy");
        NetworkMonitor.getInstance(this).unregister(this);
        NetworkMonitor.getInstance(this).stop();

        if(mMqttHelper != null) {
            mMqttHelper.release(this);
        }
        // mLocClient and mGeoSearch are created in startLocation, which onCreate always calls.
        mLocClient.stop();
        mLocClient.unRegisterLocationListener(this);
        mGeoSearch.destroy();
        mInstance = null;
    }

    public void autoLogin() {
        LogUtil.info(TAG, "AutoLogin");
        // Credentials come from shared preferences, and the stored password is decrypted before
        // login; missing preferences give empty strings, which are still sent.
        String username = SharedPreferencesHelper.getInstance(this).getString("name_pref", "");
        String password = MemberUtils.getInstance(this).decryptPassword(SharedPreferencesHelper.getInstance(this).getString("password_pref", ""));
        MemberUtils.getInstance(this).login(username,
                password,
                DeviceIdBuilder.getDeviceId(this),
                new OnAppRequestFinished() {
                    @Override
                    public void onAppRequestFinished(int status, String msg, Object data) {
                        // Runs only on HTTP 200 and only if cancelAutoLogin has not been called;
                        // on a failed login this callback does nothing.
                        if(status == HttpURLConnection.HTTP_OK && !mCancelAutoLogin) {
                            User user = (User) data;
                            // Saved first, because startMqtt and syncContact read the user back
                            // through MemberUtils.getUser.
                            MemberUtils.getInstance(WorkService.this).saveUser(user);

                            if(!isMqttStart()) {
                                startMqtt();
                            }

                            syncContact();
                            getUnreadMessage();
                        }
                    }
                });
    }

    public void setUnreadMessageHandler(Handler handler) {
        mUnreadHandler = handler;
    }

    public void getUnreadMessage() {
        // The stored date is passed as the start point for unread messages; if none is stored, the
        // current time in yyyyMMddHHmm is used, so 14:05 ends in 1405.
        String lastDate = SharedPreferencesHelper.getInstance(this).getString("last_message_date_pref", "");

        if(lastDate.length() == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            lastDate = sdf.format(new Date(System.currentTimeMillis()));
        }

        MemberUtils.getInstance(this).getUnreadMessageV2(lastDate, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if(status == HttpURLConnection.HTTP_OK) {
                    UnreadMessage unreadMessage = (UnreadMessage)data;

                    // A null or empty group list means there is nothing to notify, so neither the
                    // app flag nor the handler is touched.
                    if(unreadMessage.getOrderMessageGroups() == null || unreadMessage.getOrderMessageGroups().size() <= 0) {
                        return;
                    }

                    // Each group sets the app-wide notify flag and, if a handler is set, posts its
                    // own MQTT_RECEIVED Message with only groupId in its bundle, so three groups
                    // post three Messages.
                    for(UnreadMessage.OrderMessageGroups group : unreadMessage.getOrderMessageGroups()) {
                        MainApplication.setMessageNotify();

                        if(mMqttHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("groupId", group.getId());
                            Message message = mMqttHandler.obtainMessage(MQTT_RECEIVED);
                            message.setData(bundle);
                            message.sendToTarget();
                        }
                    }
                }
            }
        });
    }

    public void cancelAutoLogin() {
        mCancelAutoLogin = true;
    }

    public void syncContact() {
        MemberUtils.getInstance(this).getContact(new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if(status == HttpURLConnection.HTTP_OK) {
                    List<Contact> contactsList = (List<Contact>)data;
                    if(WorkService.this != null) {
                        // Replaces local contacts wholesale: the store is cleared and rewritten
                        // with the server list for the current user, while an empty list leaves
                        // the local contacts untouched.
                        if(contactsList.size() > 0) {
                            ContactHelper.getInstance(WorkService.this).clear();
                            ContactHelper.getInstance(WorkService.this).writeContact(contactsList,
                                    MemberUtils.getInstance(WorkService.this).getUser().getId(),
                                    new ContactHelper.OnWriteContactListener() {
                                        @Override
                                        public void onWriteContactFinished() {

                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    public void startLocation() {
        // The geocoder gets its listener before the location client starts, so the reverse-geocode
        // requests from onReceiveLocation always have a receiver.
        mGeoSearch = GeoCoder.newInstance();
        mGeoSearch.setOnGetGeoCodeResultListener(mGeoListener);

        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        // GPS on, Baidu bd09ll latitude/longitude coordinates, and a scan every 1000 ms until
        // onReceiveLocation stops the client.
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    public void setMqttHandler(Handler handler) {
        mMqttHandler = handler;
    }

    public boolean isMqttStart() {
        return mMqttHelper.isMqttStarted();
    }

    public void startMqtt() {
        // Requires a stored user with an id and username. The client id is the prefix plus the id,
        // and the subscribed topic is user/<id>, so user 42 connects as user42 on user/42, with no
        // password.
        String username = MemberUtils.getInstance(this).getUser().getUsername();
        long userid = MemberUtils.getInstance(this).getUser().getId();

        mMqttHelper.connect(MQTT_CLIENT_ID + userid,
                AppConstants.MQTT_HOST, AppConstants.MQTT_PORT,
                username, null,
                "user/" + userid, null);

        // Makes sure the beep helper is set up before messages arrive
        BeepHelper.getInstance(this);
    }

    public void stopMqtt() {
        // Unsubscribes from the same user/<id> topic that startMqtt used before disconnecting, so
        // a user must still be stored when this is called.
        long userid = MemberUtils.getInstance(this).getUser().getId();
        mMqttHelper.unsubscribe("user/" + userid);
        mMqttHelper.disconnect();
    }

    public interface OnSendMessageFinished {
        void onSendMessageSuccess(MessageEntity messageEntity);
        void onSendMessageFailed(MessageEntity messageEntity);
    }

    /**
     * Builds a MessageEntity for the current user and sends it as JSON through the HTTP API; on
     * HTTP 200 it stores the message locally with the server's id and date. params are read by
     * position: text uses params[0], image uses params[0] as the thumbnail URL and params[1] as
     * the full URL, and voice uses params[0] as the voice id and params[2] as the length. Other
     * types set no content.
     */
    public void mqttSendMessage(int type, long groupId, long sendTimestamp, OnSendMessageFinished listener, String ...params) {
        final User user = MemberUtils.getInstance(this).getUser();
        final MessageEntity message = new MessageEntity();
        message.setMessageType(type);
        message.setFromUserId(user.getId());
        message.setFromDisplayName(user.getRealName());
        message.setToGroupId(groupId);
        switch (type) {
            case AppConstants.TYPE_MESSAGE_TEXT:
                message.setContentText(params[0]);
                break;
            case AppConstants.TYPE_MESSAGE_IMAGE:
                message.setContentImageThumbUrl(params[0]);
                message.setContentImageUrl(params[1]);
                break;
            case AppConstants.TYPE_MESSAGE_VOICE:
                // Parsed from strings, so non-numeric params throw NumberFormatException before
                // anything is sent.
                message.setMessageVoiceId(Long.valueOf(params[0]));
                message.setMessageVoiceLength(Integer.valueOf(params[2]));
                break;
        }

        // The local time is only kept until success, when the server's created date overwrites it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        message.setCreatedDate(sdf.format(new Date(System.currentTimeMillis())));
        message.setClientTimpstamp(sendTimestamp);

        Gson gson = new Gson();
        String json = gson.toJson(message);
        final long userid = user.getId();
        MemberUtils.getInstance(this).sendMessageV2(json, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if(status == HttpURLConnection.HTTP_OK) {
                    SendMessageResult result = (SendMessageResult) data;
                    message.setCreatedDate(result.getCreatedDate());
                    message.setId(result.getId());
                    MessageHelper.getInstance(WorkService.this).writeMessage(message, userid);
                    if(listener != null)
                        listener.onSendMessageSuccess(message);
                } else {
                    if(listener != null)
                        listener.onSendMessageFailed(message);
                }
                BeepHelper.getInstance(WorkService.this).playSendBeep();
            }
        });
    }

    public boolean isMessageSynced() {
        return mIsMessageSync;
    }

    public void setMessageSynced() {
        mIsMessageSync = true;
    }

    public void clearMessageSynced() {
        mIsMessageSync = false;
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // A failed fix is skipped and the client keeps scanning for a valid one.
        if (!MainApplication.isFix(bdLocation)) {
            return;
        }
        // Two lookups run for the same fix: the reverse geocode fills province, address and a
        // fallback city name through mGeoListener, while the app server lookup stores the city
        // item and the city name.
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.location(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
        mGeoSearch.reverseGeoCode(option);

        AppServer.getInstance(this).getCityName(bdLocation.getLatitude(),
                bdLocation.getLongitude(),
                new OnAppRequestFinished() {
                    @Override
                    public void onAppRequestFinished(int status, String msg, Object data) {
                        if(status == HttpURLConnection.HTTP_OK) {
                            CityItem cityItem = (CityItem) data;
                            if(cityItem != null) {
                                MainApplication.setCityItem(WorkService.this, cityItem);
                                MainApplication mainApplication = (MainApplication) getApplication();
                                mainApplication.setCity(cityItem.getName());
                            }
                        }
                    }
                });

        // Stops after the first valid fix; another fix needs startLocation again.
        mLocClient.stop();
    }

    OnGetGeoCoderResultListener mGeoListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {

            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                MainApplication mainApplication = (MainApplication)getApplication();
                mainApplication.setProvince(result.getAddressDetail().province);
                // District, street and street number are joined with no separator.
                mainApplication.setCurrentAddress(result.getAddressDetail().district
                        + result.getAddressDetail().street
                        + result.getAddressDetail().streetNumber);

                LogUtil.debug(TAG, "====> Current province: " + result.getAddressDetail().province + "; City: " + result.getAddressDetail().city);
                CityItem cityItem = MainApplication.getCityItem(WorkService.this);
                // Fills a name only when the stored city item has none, cutting everything from
                // the first 市 onward.
                if(cityItem.getName() == null) {
                    String cityName = result.getAddressDetail().city;
                    if(cityName.contains("市")) {
                        int index = cityName.indexOf("市");
                        cityName = cityName.substring(0, index);
                    }
                    cityItem.setName(cityName);
                }
            }
        }
    };

    public static boolean isForegroundRun() {
        // False when no instance exists; otherwise true unless AppUtils reports the app as in the
        // background.
        return mInstance != null ?  !AppUtils.isBackground(mInstance) : false;
    }

    /**
     * Posts an MQTT_RECEIVED Message with arg1 set to the message type, the entity as obj and its
     * groupId in the bundle. It then sets the app-wide notify flag even when no handler is
     * registered.
     */
    public static void newMessageNotify(MessageEntity messageEntity) {
        long groupId = messageEntity.getToGroupId();
        if(mMqttHandler != null) {
            Message msg = mMqttHandler.obtainMessage(WorkService.MQTT_RECEIVED,
                    messageEntity.getMessageType(), 0, messageEntity);
            Bundle bundle = new Bundle();
            bundle.putLong("groupId", groupId);
            msg.setData(bundle);
            msg.sendToTarget();
        }

        MainApplication.setMessageNotify();
    }
}
