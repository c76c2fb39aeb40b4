/*
 * Lets a client reach an MQTT broker through MessageService, a bound service addressed by
 * Messenger, and receives the service's answers as broadcasts. connect stores the topic and
 * callback and passes broker details to the inner connection, which binds the service and, once
 * bound, sends a connect request. The connected broadcast carries a client handle, which is stored
 * and used to subscribe to the stored topic at QoS 2. Subscribe, unsubscribe, publish and
 * disconnect each send a message carrying clientAgent and the handle, and do nothing while no
 * Messenger is bound; incoming messages are passed to the callback.
 */
package com.allavik.hy_android_comm.mqtt;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.allavik.MessageService.MessageService;
import com.allavik.MessageService.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.DeviceIdBuilder;
import com.allavik.hy_android_comm.utils.FNVHash;
import com.allavik.hy_android_comm.utils.LogUtil;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttHelper {
	private static final String CLIENT_HANDLE_PREF = "client_handle_pref";
	
	public static final int QOS_AT_MOST_ONCE = 0;
	public static final int QOS_AT_LEAST_ONCE = 1;
	public static final int QOS_EXACTLY_ONCE = 2;
	private static final boolean IS_USE_REMOTE_SERVICE = true;
	private static final String TAG = "MqttHelper";
	/**
	 * Also forms the suffix of the broadcast action this instance listens on, and is sent with
	 * every service request.
	 */
	public String mClientAgent = "NONE";
	
	private static MqttHelper mInstance;
	private static final Logger mLogger = LoggerFactory.getLogger(MqttHelper.class);
	private Context mContext;
	
	private MqttHelperCallback mMqttHelperCallback;
	/**
	 * Static, so one handle is shared by every instance; it is filled by the connected broadcast,
	 * by setClientHandle, or lazily from preferences.
	 */
	private static String mClientHandle;

	private MessageServiceConnection mMessageConn = new MessageServiceConnection();
	/**
	 * Non-null only from onServiceConnected until onServiceDisconnected or disconnect; each
	 * request method checks it.
	 */
	private Messenger mServiceMessenger;
	/**
	 * Topic given to connect; sent with the connect request and subscribed to when the connected
	 * broadcast arrives.
	 */
	private String mInitTopic;
	
	public MqttHelper() {
		
	}

	public MqttHelper(Context context, String clientAgent) {
		mContext = context.getApplicationContext();
		mClientAgent = clientAgent;
		// The action is per agent: agent "app" listens for MESSAGE_BROADCAST_ACTION followed by
		// ".app".
		mContext.registerReceiver(mMessageReceiver, new IntentFilter(MessageService.MESSAGE_BROADCAST_ACTION + "." + clientAgent));
		// Overwrites any earlier singleton, so getInstance afterward returns the most recently
		// constructed helper.
		mInstance = this;
	}
	
	
	
	/**
	 * Only the first call's context and clientAgent take effect; later arguments are ignored while
	 * an instance exists.
	 */
	public static MqttHelper getInstance(Context context, String clientAgent) {
		if(mInstance == null) {
			mInstance = new MqttHelper(context, clientAgent);
		}
		return mInstance;
	}
	
	public void setClientHandle(String clientHandle) {
		mClientHandle = clientHandle;
		SharedPreferencesHelper.getInstance(mContext).setString(CLIENT_HANDLE_PREF, clientHandle);
	}
	
	public String getClientHandle() {
		// Falls back to the value saved by setClientHandle; the handle set from the connected
		// broadcast is not written to preferences.
		if(mClientHandle == null) {
			mClientHandle = SharedPreferencesHelper.getInstance(mContext).getString(CLIENT_HANDLE_PREF, null);
		}
		return mClientHandle;
	}
	
	public void release(Context context) {
		// Call at most once per constructed instance, since unregistering a receiver that is no
		// longer registered throws IllegalArgumentException.
		mContext.unregisterReceiver(mMessageReceiver);
	}
	
	
	
	public boolean isMqttStarted() {
		return mServiceMessenger != null;
	}
	
	private void loggerE(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
		mLogger.error("[" + tag + "] ==>" + msg, e);
	}
	private void loggerI(String tag, String msg) {
		Log.i(tag, msg);
		mLogger.info("[" + tag + "] ==>" + msg);
	}
	public static String buildClientId(String deviceId) {
		BigInteger hashValue = FNVHash.fnv1a_64(deviceId.getBytes());
		String hashString = String.valueOf(hashValue);
		byte[] hashBytes = hashString.getBytes();
		// Fold the surplus leading digits into random positions and keep the last 23 bytes
		if(hashBytes.length > 23) {

			// For each surplus leading position i, its digit value (byte minus 30) is added to
			// that of a randomly chosen byte. A 25-character string, for example, runs for i = 0
			// and 1 and then keeps characters 2 to 24; because the positions are random, the same
			// input can give different ids.
			for(int i = 0; i < hashBytes.length - 23; ++i) {
				int keyNum = hashBytes[i] - 30; 
				// Math.random()*(length-1) gives 0 to length-2, and the bump when index equals i
				// reaches at most length-1, so index stays in range and never points at i itself.
				int index = (int)(Math.random()*(hashBytes.length - 1));
				if(index == i) {
					index++;
				}
				int indexNum = hashBytes[index] - 30;
				hashBytes[index] = (byte) (indexNum + keyNum + 30);
			}
			hashString = new String(hashBytes, hashBytes.length - 23, 23);
			
		}
		
		return hashString;
	}
	
	public void connect(String clientAgent, String server, int port, String username, String password, String topic, MqttHelperCallback callback) {
		
		mInitTopic = topic;

		mMqttHelperCallback = callback;
		// The hashed input is clientAgent followed by the device id, so the agent name is part of
		// the id.
		String clientId = buildClientId(clientAgent + DeviceIdBuilder.getOriginDeviceId(mContext));
		mMessageConn.connect(clientId, server, port, username, password);
		
		
	}
	
	public void subscribe(final String topic, final int qos) {	
		
		Log.i(MqttHelper.class.getName(), "Subscribe Messenger: " +mServiceMessenger);
		if((mServiceMessenger != null)) {
				Message msg = new Message();
				msg.what = MessageService.ACTION_SUBSCRIBE;
				Bundle data = new Bundle();
				// The handle is null until the connected broadcast, setClientHandle or a saved
				// preference supplies one.
				data.putString("clientHandle", getClientHandle());
				data.putString("topic", topic);
				data.putInt("qos", qos);
				data.putString("clientAgent", mClientAgent);
				msg.setData(data);
				try {
					mServiceMessenger.send(msg);
				} catch (RemoteException e) {
					loggerE(MqttHelper.class.getName(), "Subscribe Exception", e);
				}
		}
	}
	public void unsubscribe(String topic) {

		if((mServiceMessenger != null)) {			
			Message msg = new Message();
			msg.what = MessageService.ACTION_UNSUBSCRIBE;
			Bundle data = new Bundle();
			data.putString("clientHandle", getClientHandle());
			loggerI(TAG, "On Unsubscribe ClientHandle: " + getClientHandle());
			data.putString("topic", topic);
			data.putString("clientAgent", mClientAgent);
			msg.setData(data);
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				loggerE(MqttHelper.class.getName(), "Unsubscribe Exception", e);
			}
		}
	}
	public void publish(String toTopic, String msg, int qos, boolean retained) {
		
		if((mServiceMessenger != null)) {
			android.os.Message message = new android.os.Message();
			message.what = MessageService.ACTION_PUBLISH;
			Bundle data = new Bundle();
			data.putString("clientAgent", mClientAgent);
			data.putString("clientHandle", getClientHandle());
			data.putString("topic", toTopic);
			data.putString("message", msg);
			data.putInt("qos", qos);
			data.putBoolean("retain", retained);
			message.setData(data);
			try { 
				mServiceMessenger.send(message);
			} catch (RemoteException e) {
				loggerE(MqttHelper.class.getName(), "Publish Exception", e);
			}
		}
	}
	
	public void reconnect() {
		
	}
	
	public void disconnect() {
		
		//反初始化消息服务
		if((mServiceMessenger != null)) {
			android.os.Message message = new android.os.Message();
			message.what = MessageService.ACTION_DISCONNECT;
			Bundle data = new Bundle();
			data.putString("clientAgent", mClientAgent);
			data.putString("clientHandle", getClientHandle());
			message.setData(data);
			try { 
				mServiceMessenger.send(message);
			} catch (RemoteException e) {
				loggerE(MqttHelper.class.getName(), "Disconnect Exception", e);
			}
			// The disconnect request is sent first, while the Messenger is still bound.
			mContext.unbindService(mMessageConn);
			
		}
		// Clearing the Messenger makes isMqttStarted false and turns later requests into no-ops
		// until connect binds again.
		mServiceMessenger = null;
	}
	
	
	class MessageServiceConnection implements ServiceConnection {
		/**
		 * Set when connect has to bind first, so onServiceConnected knows to send the connect
		 * request; cleared once it is sent.
		 */
		private boolean mRequestConnect = false;
		private String mClientId;
		private String mHost;
		private String mUsername;
		private String mPassword;
		private int mPort;
		public void connect(String clientId, String host, int port, String username, String password) {
			mClientId = clientId;
			mHost = host;
			mPort = port;
			mUsername = username;
			mPassword = password;
			LogUtil.debug(TAG, "Client Connecting...");
			// When already bound the request goes out at once; otherwise it waits for
			// onServiceConnected.
			if(mServiceMessenger == null) {
				mRequestConnect = true;
				mContext.bindService(new Intent(mContext, MessageService.class), this, Context.BIND_AUTO_CREATE);
				
			} else {
				connectInternal();
			}
			
		}
		
		private void connectInternal() {
			LogUtil.debug(TAG, "Client Connect Internal");
			android.os.Message message = new android.os.Message();
			message.what = MessageService.ACTION_CONNECT;
			Bundle data = new Bundle();
			data.putString("clientId", mClientId);
			data.putString("host", mHost);
			data.putInt("port", mPort);
			data.putString("username", mUsername);
			data.putString("password", mPassword);
			
			data.putString("clientAgent", mClientAgent);
			data.putString("topic", mInitTopic);
			message.setData(data);
			try { 
				mServiceMessenger.send(message);
			} catch (RemoteException e) {
				LogUtil.error(TAG, "Connect Exception ", e);
			}

		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceMessenger = new Messenger(service);
			LogUtil.debug(TAG,"Mqtt Service Connected, Connect Request: " + mRequestConnect);
			if(mRequestConnect) {
				// Cleared before sending, so a later onServiceConnected after the service comes
				// back does not repeat the connect.
				mRequestConnect = false;
				connectInternal();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Runs when the service connection is lost; requests become no-ops until
			// onServiceConnected runs again.
			mServiceMessenger = null;
		}		
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {   
			// Only the connected and message-received codes are handled; any other intent is
			// ignored.
			int notifyCode = intent.getIntExtra("notify_code", -1);
        	LogUtil.debug(TAG, "onReceive: " + intent.getAction() + "; Notify code: " + notifyCode);
        	Bundle data = intent.getExtras();
        	// 客户端信息
			if(notifyCode == MessageService.NOTIFY_CONNECTED) {
				// 设置客户端句柄。
        		mClientHandle = data.getString("clientHandle");
        		// Subscribes to the topic given to connect at QoS 2 as soon as the handle is
        		// known.
        		subscribe(mInitTopic, QOS_EXACTLY_ONCE);
			} else if(notifyCode == MessageService.NOTIFY_RECEIVE_MESSAGE) {
        		// 消息接收
        		String topic = data.getString("topic");
        		String message = data.getString("message");
        		// Messages are dropped when no callback was given to connect.
        		if(mMqttHelperCallback != null) mMqttHelperCallback.messageArrived(topic, message);
        	}
			
		}

	};
}
