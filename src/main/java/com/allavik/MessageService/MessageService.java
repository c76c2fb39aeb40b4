/*
 * Runs a bound Android service that takes MQTT commands from other components through a Messenger
 * and drives Paho-based connections for them. The handler decodes each Message and calls connect,
 * reconnect, disconnect, subscribe, unsubscribe or publish, and each of these looks up a
 * Connection in the shared Connections registry by its client handle. Only one handle is active at
 * a time. The current handle, and a topic and client agent for each handle, are kept both in
 * memory maps and in shared preferences, so they survive a restart. Results go back as broadcasts
 * whose action ends in the client agent, while connectivity and ping-alarm receivers feed
 * MqttService.
 */
package com.allavik.MessageService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import com.allavik.MessageService.Connection.ConnectionStatus;
import com.allavik.MessageService.paho.MqttService;
import com.allavik.MessageService.paho.MqttTraceHandler;
import com.allavik.MessageService.utils.SharedPreferencesHelper;
import com.allavik.MessageService.utils.SystemFacade;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service returns START_STICKY, asks to be started again from onDestroy, and runs a daemon
 * thread that restarts DeamonService when it is not running.
 */
public class MessageService extends Service {
	
	/** Message Service Action Code */
	/** Client Action Code */
	public static final int ACTION_CONNECT = 10;
	/**
	 * Reconnect needs only PARAM_CLIENT_HANDLE and acts only on a connection that is already in
	 * the Connections registry.
	 */
	public static final int ACTION_RECONNECT = 11;
	public static final int ACTION_DISCONNECT = 12;
	/** Topics Action Code */
	public static final int ACTION_SUBSCRIBE = 13;
	public static final int ACTION_UNSUBSCRIBE = 14;
	
	public static final int ACTION_PUBLISH = 15;
	
	/**
	 * Notification codes go in the NOTIFY_CODE extra of outgoing broadcasts. broadcast sends only
	 * NOTIFY_CONNECTED, NOTIFY_SUBSCRIBED and NOTIFY_RECEIVE_MESSAGE, so other codes passed to it
	 * never leave the service.
	 */
	public static final int NOTIFY_CONNECTING = 50;
	public static final int NOTIFY_CONNECTED = 51;
	public static final int NOTIFY_CONNECTED_FAILED = 52;
	public static final int NOTIFY_CONNECTION_LOST = 53;
	public static final int NOTIFY_DISCONNECTING = 54;
	public static final int NOTIFY_DISCONNECTED = 55;
	public static final int NOTIFY_SUBSCRIBED = 56;
	public static final int NOTIFY_SUBSCRIBE_FAILED = 57;
	public static final int NOTIFY_UNSUBSCRIBED = 58;
	public static final int NOTIFY_UNSUBSCRIB_FAILED = 59;
	public static final int NOTIFY_PUBLISHED = 60;
	public static final int NOTIFY_PUBLISH_FAILED = 61;
	public static final int NOTIFY_PUBLISH_ARRIVED = 62;
	public static final int NOTIFY_RECEIVE_MESSAGE = 63;
	public static final String NOTIFY_CODE = "notify_code";
	
	/** Intent Parameters */
	public static final String PARAM_CLIENT_HANDLE = "clientHandle";
	/**
	 * Names the receiver side: broadcasts for a handle use the action MESSAGE_BROADCAST_ACTION
	 * plus "." plus this agent value.
	 */
	public static final String PARAM_CLIENT_AGENT = "clientAgent";
	public static final String PARAM_CLIENT_ID = "clientId";
	public static final String PARAM_HOST = "host";
	public static final String PARAM_PORT = "port";
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_SSL = "sslConnection";
	public static final String PARAM_TOPIC = "topic";
	public static final String PARAM_QOS = "qos";
	public static final String PARAM_RETAIN = "retain";
	public static final String PARAM_MESSAGE = "message";
	
	/**
	 * Paho reads both values in seconds. The handler replaces a missing, zero or negative value
	 * with a default.
	 */
	public static final String PARAM_TIME_OUT = "connectTimeout";
	public static final String PARAM_KEEP_ALIVE = "keepAlive";
	
	
	/** Application Components Identification */
	public static final String MESSAGE_BROADCAST_ACTION = "com.allavik.message.broadcast";
	
	
	/** Loggers */
	private static final String TAG = "MessageService";
	private static final String NOTIFY_TAG = "NOTIFY_EVENT";
	private static final Logger mLogger = LoggerFactory.getLogger(MessageService.class);
	
	/**
	 * Caches of the topic and client agent for each client handle. getTopic and getClientAgent
	 * fill them lazily from preferences, and they are mirrored there by the add and remove
	 * methods.
	 */
	private Map<String, String> topicMaps = new HashMap<String, String>();
	private Map<String, String> agentMaps = new HashMap<String, String>();
	
	/**
	 * The one active client handle. connectionConn and subscribe refuse any other handle. It stays
	 * null until set or loaded from the "HANDLE_PREF" preferences.
	 */
	private String mCurrentHandle;
	
	private NetworkConnectionIntentReceiver networkConnectionMonitor;
	private AlarmReceiver alarmReceiver;
	private BackgroundDataPreferenceReceiver backgroundDataPreferenceMonitor;
	/**
	 * Changes only below API 14, where the background data receiver is registered. Otherwise it
	 * stays true, and isOnline always includes it in its test.
	 */
	private volatile boolean backgroundDataEnabled = true;
	
	private MqttService mMqttService;
	private DeamonThread mDeamonThread;
	
	// Handler used to post delayed reconnects.
	private Handler mHandler = new Handler();
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the service, so every
	 * client action runs there one at a time, in arrival order. Unknown msg.what values are logged
	 * and ignored.
	 */
	private Handler mServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle data = msg.getData();
    		loggerI(TAG, "Service Handler Action:" + msg.what);
    		String clientId, clientHandle, clientAgent, username, password;
    		String host,  topic;
    		int port, qos;
    		boolean retain = false, sslConnection = false;
    		
    		int timeOut, keepAlive;
    		String message;
    		
        	switch (msg.what) {
        		/** 
        		 * Connect action
        		 * Require parameters:
        		 * PARAM_CLIENT_ID;
        		 * PARAM_CLIENT_AGENT
        		 * PARAM_HOST;
        		 * PARAM_PORT;
        		 * PARAM_USERNAME;
        		 * PARAM_PASSWORD;
        		 */
        		case ACTION_CONNECT:
        			/** Get all of the parameters */
        			clientAgent = data.getString(PARAM_CLIENT_AGENT);
        			clientId = data.getString(PARAM_CLIENT_ID);
        			host = data.getString(PARAM_HOST);
        			port = data.getInt(PARAM_PORT);
        			username = data.getString(PARAM_USERNAME);
        			password = data.getString(PARAM_PASSWORD);
        			topic = data.getString(PARAM_TOPIC);
        			sslConnection = data.getBoolean(PARAM_SSL, false);
        			
        			// A value of -1 marks a missing entry. For example, an absent connectTimeout
        			// gives -1, so 30 is used. A keepAlive of 0 also falls back to
        			// MqttConstants.defaultKeepAlive.
        			timeOut = data.getInt(PARAM_TIME_OUT, -1);
        			keepAlive = data.getInt(PARAM_KEEP_ALIVE, -1);
        			timeOut = (timeOut > 0) ? timeOut : 30;
        			keepAlive = (keepAlive > 0) ? keepAlive : MqttConstants.defaultKeepAlive;
        			
        			// topic may be null here. In that case connectAdvance keeps whatever topic is
        			// already stored for the handle.
        			connectAdvance(clientAgent, clientId, host, port, username, password, sslConnection, timeOut, keepAlive, topic);
        			break;
        			
        		case ACTION_RECONNECT:
        			clientHandle = data.getString(PARAM_CLIENT_HANDLE);
        			
        			reconnect(clientHandle);
        			break;
        			
        		/** 
        		 * Disconnect action
        		 * Require parameters:
        		 * PARAM_CLIENT_HANDLE;
        		 */
        		case ACTION_DISCONNECT:
        			// Disconnect also erases the stored agent and topic for this handle, so a
        			// later restore of it will not subscribe again.
        			clientHandle = data.getString(PARAM_CLIENT_HANDLE);
        			disconnect(clientHandle);
        			break;
        			
        		case ACTION_SUBSCRIBE:
        			clientAgent = data.getString(PARAM_CLIENT_AGENT);
        			clientHandle = data.getString(PARAM_CLIENT_HANDLE);
        			topic = data.getString(PARAM_TOPIC);
        			// If the sender gives no qos, MqttConstants.defaultQos is used. The value is
        			// passed to Paho as is.
        			qos = data.getInt(PARAM_QOS, MqttConstants.defaultQos);
        			subscribe(clientAgent, clientHandle, topic, qos);
        			break;
        			
        		case ACTION_UNSUBSCRIBE:
        			clientHandle = data.getString(PARAM_CLIENT_HANDLE);
        			topic = data.getString(PARAM_TOPIC);
        			unsubscribe(clientHandle, topic);
        			break;
        			
        		case ACTION_PUBLISH:
        			clientAgent = data.getString(PARAM_CLIENT_AGENT);
        			clientHandle = data.getString(PARAM_CLIENT_HANDLE);
        			topic = data.getString(PARAM_TOPIC);
        			qos = data.getInt(PARAM_QOS, MqttConstants.defaultQos);
        			// retain defaults to false. message is sent as the bytes of this string, so a
        			// missing message reaches msg.getBytes as null.
        			retain = data.getBoolean(PARAM_RETAIN, false);
        			message = data.getString(PARAM_MESSAGE);
        			
        			publish(clientAgent, clientHandle, topic, message, qos, retain);
        			break;
        	}
        }
    };
    
    /**
     * onBind returns this Messenger's binder, so bound clients talk to the service only by sending
     * Messages to mServiceHandler.
     */
    private Messenger mServiceMessenger = new Messenger(mServiceHandler);
    
    /**
     * Routes Paho trace output to both the SLF4J logger and logcat. Error traces go through
     * loggerI and are therefore logged at info level, and only exceptions use the error level.
     */
    private MqttTraceHandler mPahoTraceCallback = new MqttTraceHandler() {

		@Override
		public void traceDebug(String tag, String message) {
			loggerI(tag, message);
		}

		@Override
		public void traceError(String tag, String message) {
			loggerI(tag, message);
		}

		@Override
		public void traceException(String tag, String message, Exception e) {
			loggerE(tag, message, e);
		}
    	
    };
	
    @Override  
    public void onCreate() {
    	loggerI(TAG, "onCreate");
        super.onCreate();
        
        // Created before the receivers are registered, because their onReceive methods call into
        // mMqttService.
        mMqttService = new MqttService(this);
        
        registerBroadcastReceivers();
        
        // Tries to reopen each stored connection that is not connected. connectionConn proceeds
        // only for the one equal to the current handle, so the others are logged as inactive and
        // left alone.
        if (Connections.getInstance(this).getConnections().size() > 0) {
        	for (String clientHandle : Connections.getInstance(this).getConnections().keySet()) {
        		Connection connection = Connections.getInstance(this).getConnection(clientHandle);
        		if (connection != null && !connection.isConnected()) {
        			loggerI(TAG, "Persist Connection Connecting...");
        			connectionConn(clientHandle, connection);
        		}
        	}
        }
        
        (mDeamonThread = new DeamonThread()).start();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	loggerI(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // itself is not read.
        return START_STICKY;
    }  
  
    @Override  
    public void onDestroy() {
    	loggerI(TAG, "On Destroy");
    	// Receivers are unregistered first so no callback reaches a dying service. The interrupt
    	// ends the daemon thread's sleep, and its run method returns. startService then asks for a
    	// fresh instance of this service.
    	unregisterBroadcastReceivers();
    	mDeamonThread.interrupt();
    	
    	Intent intent = new Intent(this, MessageService.class);
    	startService(intent);
        super.onDestroy();  
    
    }  
    
    @Override  
    public IBinder onBind(Intent intent) {  
    	return mServiceMessenger.getBinder();  
    }  
  
	/**
	 * A null exception is allowed and gives a plain error line, which is how the invalid-handle
	 * paths call it.
	 */
	private void loggerE(String tag, String message, Exception e) {
		if (e != null) {
			mLogger.error("[" + tag + "] " + message, e);
			Log.e(tag, message, e);
		} else {
			mLogger.error("[" + tag + "] " + message);
			Log.e(tag, message);
		}
	}
	
	private void loggerI(String tag, String message) {
		mLogger.info("[" + tag + "] " + message);
		Log.i(tag, message);
	}
	
	/**
	 * Writes to both memory and the "HANDLE_PREF" preferences, so getCurrentHandle still finds the
	 * value after the process restarts.
	 */
	private void setCurrentHandle(String handle) {
		mCurrentHandle = handle;
		SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
				.getInstance(this, "HANDLE_PREF");
		sharedHelper.setString("currentHandle", handle);
	}
	
	
	/**
	 * Reads preferences only while the field is null. If nothing was ever stored, it returns null,
	 * and every later call reads preferences again.
	 */
	public String getCurrentHandle() {
		if (mCurrentHandle == null) {
			SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
					.getInstance(this, "HANDLE_PREF");
			mCurrentHandle = sharedHelper.getString("currentHandle", null);
		}
		return mCurrentHandle;
	}
	
	private void addTopic(String clientHandle, String topic) {
		SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
				.getInstance(this, "TOPIC_PREF");
		sharedHelper.setString(clientHandle, topic);
		topicMaps.put(clientHandle, topic);
	}
	
	/**
	 * Returns "" rather than null when nothing is stored. An empty result is not cached, so the
	 * next call reads preferences again.
	 */
	private String getTopic(String clientHandle) {
		String topic = topicMaps.get(clientHandle);
		if (topic == null) {
			SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
					.getInstance(this, "TOPIC_PREF");
			topic = sharedHelper.getString(clientHandle, "");
			if (topic.length() > 0) {
				topicMaps.put(clientHandle, topic);
			}
		}
		
		return topic;
	}
	
	/**
	 * Clears both stores. After this, getTopic returns "", and connect success skips its automatic
	 * subscribe.
	 */
	private void removeTopic(String clientHandle) {
		SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
				.getInstance(this, "TOPIC_PREF");
		sharedHelper.removeItem(clientHandle);
		if (topicMaps.containsKey(clientHandle)) {
			topicMaps.remove(clientHandle);
		}
	}
	
	public void addClientAgent(String clientHandle, String agent) {
		SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
				.getInstance(this, "AGENT_PREF");
		sharedHelper.setString(clientHandle, agent);
		agentMaps.put(clientHandle, agent);
	}
	
	/**
	 * Works the same way as getTopic. It returns "" for an unknown handle, and the connection
	 * callbacks then use that as the agent suffix.
	 */
	public String getClientAgent(String clientHandle) {
		String agent = agentMaps.get(clientHandle);
		if (agent == null) {
			SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
					.getInstance(this, "AGENT_PREF");
			agent = sharedHelper.getString(clientHandle, "");
			if (agent.length() > 0) {
				agentMaps.put(clientHandle, agent);
			}
		}
		return agent;
	}
	
	public void removeAgent(String clientHandle) {
		SharedPreferencesHelper sharedHelper = SharedPreferencesHelper
				.getInstance(this, "AGENT_PREF");
		sharedHelper.removeItem(clientHandle);
		if (agentMaps.containsKey(clientHandle)) {
			agentMaps.remove(clientHandle);
		}
	}
	
	/**
	 * The handle comes from clientId, host, port and the ssl flag. If a different handle is
	 * current, its connection is disconnected and removed from the registry before the new handle
	 * takes over. Then one of three cases runs: no registry entry builds a new Connection, an idle
	 * entry goes to reconnect, and a connected or connecting entry is left as is.
	 */
	private void connectAdvance(String clientAgent, String clientId, String host, int port, 
			String username, String password, boolean sslConnection, int connectTimeOut, int keepAlive, String topic) {
		loggerI(TAG, "====== connectAdvance =======");
		String clientHandle = Connection.getHandle(clientId, host, port, sslConnection);
		if (getCurrentHandle() != null && !getCurrentHandle().equals(clientHandle)) {
			Connection tempCon = Connections.getInstance(this).getConnection(getCurrentHandle());
			if (tempCon != null) {
				try {
					// Uses the blocking-style disconnect with no listener. A failure is only
					// printed, and the old connection is removed from the registry either way.
					tempCon.getClient().disconnect();
				} catch (MqttException e) {
					e.printStackTrace();
				}
				Connections.getInstance(this).removeConnection(tempCon);
			}
		}
		setCurrentHandle(clientHandle);
		if (topic != null) {
			addTopic(clientHandle, topic);
		}
		addClientAgent(clientHandle, clientAgent);
		
		Connection connectionOld = Connections.getInstance(this).getConnection(clientHandle);
		if (connectionOld == null) {
			loggerI(TAG, "Didn't find connection with handle: " + clientHandle);
			final Connection connection = Connection.createConnection(clientId, host, port, this, sslConnection);
			MqttConnectOptions connOpt = new MqttConnectOptions();
			// Clean session false asks the broker to keep this client ID's subscriptions and
			// queued QoS 1 and 2 messages between connections.
			connOpt.setCleanSession(false);
			connOpt.setConnectionTimeout(connectTimeOut);
			connOpt.setKeepAliveInterval(keepAlive);
			connOpt.setUserName(username);
			// The username is set even when it is null. The password is set only when present,
			// because toCharArray needs a non-null string.
			if (password != null) {
				connOpt.setPassword(password.toCharArray());
			}
			connection.addConnectionOptions(connOpt);

			// The connection enters the registry before connecting, so reconnect, disconnect and
			// publish can find it by handle while the connect is still pending.
			Connections.getInstance(this).addConnection(connection);
			connectionConn(clientHandle, connection);
		} else if (!connectionOld.isConnectedOrConnecting()) {
			reconnect(clientHandle);
		} else {
			loggerI(TAG, "Already Connected Or Connecting!");
		}
	}
	
	/**
	 * Synchronized on the service so that calls from onCreate, the handler and reconnect cannot
	 * start two connects at once. The early returns skip connections that are already connected or
	 * connecting, and handles that are not current. It installs the callbacks and tracing, then
	 * starts an asynchronous connect.
	 */
	private synchronized void connectionConn(String clientHandle, final Connection connection) {
		if (connection == null || connection.isConnectedOrConnecting()) {
			return;
		}
		/** check the connection is current connection */
		if (getCurrentHandle() == null || !clientHandle.equals(getCurrentHandle())) {
			loggerI(TAG, "[ConnectionConn] ClientHandle : " + clientHandle + " is nonactived");
			return;
		}
		
		loggerI(TAG, "====== connectionConn =======");

		// Read once and captured by the callbacks below, so every broadcast from this client uses
		// the agent stored at the moment the connect began.
		final String clientAgent = getClientAgent(clientHandle);
		final String topic = getTopic(clientHandle);
		
		if (clientAgent == null || clientAgent.length() == 0
				|| topic == null || topic.length() == 0) {
			loggerI(TAG, "ClientHandle Or ClientAgent is null, So cancel the connect");
		}
		
		connection.setMqttService(mMqttService);
		// Marking CONNECTING before the connect starts makes a second call return at the guard
		// above while this one is still pending.
		connection.changeConnectionStatus(ConnectionStatus.CONNECTING);
		
		connection.getClient().setCallback(new MqttCallback() {  
            @Override  
            public void connectionLost(Throwable cause) {// 连接丢失后，一般在这里面进行  
                // A non-null cause means the loss was unexpected. After 3000 ms on mHandler, the
                // connection is put back into the registry if something removed it, and the client
                // reconnects. A null cause only marks the connection DISCONNECTED.
                if (cause != null) {
                	loggerE(TAG, "======> Connection Lost Exception ", new Exception(cause));
                	mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (Connections.getInstance(MessageService.this).getConnection(clientHandle) == null) {
			            		Connections.getInstance(MessageService.this).addConnection(connection);
			            	}
							connection.getClient().reconnect();
						}
					}, 3000);
                	
                } else {
                	loggerI(TAG, "======> Connection Lost With No Exception ");
                	connection.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                }
            }  
  
            @Override  
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {// subscribe后得到的消息会执行到这里面  
            	// The payload is decoded with the platform default charset, and the result is sent
            	// to the agent as NOTIFY_RECEIVE_MESSAGE with its topic.
            	String msg = new String(mqttMessage.getPayload());
            	loggerI(TAG, msg);
            	Bundle data = new Bundle();
            	data.putString(PARAM_MESSAGE, msg);
            	data.putString(PARAM_TOPIC, topic);
            	broadcast(clientAgent, NOTIFY_RECEIVE_MESSAGE, data);
            }  
  
            @Override  
            public void deliveryComplete(IMqttDeliveryToken token) {  
               // 发布信息成功后，执行这里  
            	String msg = "";
            	try {
            		// If the token cannot give its message, msg stays "" and the notification
            		// still goes out. Only the first topic of the token is reported.
            		msg = new String(token.getMessage().getPayload());
            		loggerI(TAG, "Publish Arrived : [ " + msg + " ]");
            	} catch (MqttException e) {
            		loggerE(TAG, "MqttDeliveryToken GetMessage Exception", e);
            	}
            	Bundle data = new Bundle();
            	data.putString(PARAM_TOPIC, token.getTopics()[0]);
            	data.putString(PARAM_MESSAGE, msg);
            	broadcast(clientAgent, NOTIFY_PUBLISH_ARRIVED, data);
            }  
        });
		
		connection.getClient().setTraceCallback(mPahoTraceCallback);
		connection.getClient().setTraceEnabled(true);
		
		try {
			MqttConnectOptions connOpt = connection.getConnectionOptions();
			
			// The null user context means the listener identifies the client only through the
			// captured clientHandle and connection.
			connection.getClient().connect(connOpt, null, new IMqttActionListener() {
				
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					// The topic is read again here rather than taken from the capture, so a topic
					// stored while the connect was pending is the one subscribed.
					String topic = getTopic(clientHandle);
					loggerI(TAG, "======> Connected! The client: " + clientHandle + " With Topic: " + topic);
					
					// A disconnect during the pending connect removes the entry, and this puts it
					// back so later actions can find the now-connected client.
					if (Connections.getInstance(MessageService.this).getConnection(clientHandle) == null) {
	            		Connections.getInstance(MessageService.this).addConnection(connection);
	            	}
					connection.changeConnectionStatus(ConnectionStatus.CONNECTED);
					
					Bundle data = new Bundle();
					data.putString(PARAM_CLIENT_HANDLE, clientHandle);
					broadcast(clientAgent, NOTIFY_CONNECTED, data);
					
					// getTopic returns "" when no topic was stored
					if (topic != null && topic.length() > 0) {
						// The automatic subscribe always uses QoS 2. It goes through subscribe,
						// which checks the current handle again.
						subscribe(clientAgent, clientHandle, topic, 2);
					}
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					loggerI(TAG, "======> Connect Failed! The client: " + clientHandle);
					broadcast(clientAgent, NOTIFY_CONNECTED_FAILED, null);
					
					// Resetting to DISCONNECTED lets a later connectionConn pass its guard and try
					// again.
					connection.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
				}
			});
			
		} catch (MqttException e) {
			loggerE(TAG, "Connect MqttException Occured", e);
			connection.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
		} 
	}
	
	/**
	 * If the connection has a client, that client's own reconnect is used. Otherwise it falls back
	 * to the full connect path, which still requires this handle to be current.
	 */
	private void reconnect(String clientHandle) {
		Connection connection = Connections.getInstance(this).getConnection(clientHandle);
		if (connection == null) {
			loggerE(clientHandle, "======> Reconnect With unvalible Handle: " + clientHandle, null);
			return;
		}
		
		loggerI(TAG, "Reconnect Client: " + clientHandle);
		if (connection.getClient() != null) {
			connection.getClient().reconnect();
		} else {
			connectionConn(clientHandle, connection);
		}
	}
	
	/**
	 * The status becomes DISCONNECTING, the stored agent and topic are erased, and an asynchronous
	 * disconnect starts. The registry entry is removed right away without waiting. The listener
	 * still updates the status of the Connection object that it holds.
	 */
	private void disconnect(String clientHandle) {
		final Connection connection = Connections.getInstance(this).getConnection(clientHandle);
		if (connection == null) {
			loggerE(TAG, "Disconnect With unvalible Handle: " + clientHandle, null);
			return;
		}
		
		connection.changeConnectionStatus(ConnectionStatus.DISCONNECTING);
		
		removeAgent(clientHandle);
		removeTopic(clientHandle);
		loggerI(TAG, "======> Disconnected the client: " + clientHandle);
		try {
			connection.getClient().disconnect(null, new IMqttActionListener() {
				
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					connection.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					connection.changeConnectionStatus(ConnectionStatus.ERROR);
				}
			});
		} catch (MqttException e) {
			loggerE(TAG, "Failed to disconnect the client with the handle " + clientHandle, e);
		} 
		
		Connections.getInstance(this).removeConnection(connection);
		
	}
	
	/**
	 * Requires a registry entry and the current handle. Results go to the given clientAgent, so a
	 * sender's agent can differ from the stored one.
	 */
	private void subscribe(String clientAgent, String clientHandle, final String topic, int qos) {
		Connection connection = Connections.getInstance(this).getConnection(clientHandle);
		if (connection == null) {
			loggerI(TAG, "Subscribe With unvalible Handle: " + clientHandle);
			return;
		}
		
		/** check the connection is current connection */
		if (getCurrentHandle() == null || !clientHandle.equals(getCurrentHandle())) {
			loggerI(TAG, "[Subscribe] ClientHandle : " + clientHandle + " is nonactived");
			return;
		}
		
		try {
			// The asynchronous subscribe reports through the listener. Only failures that happen
			// while the request is being issued land in the catch block.
			connection.getClient().subscribe(topic, qos, null, new IMqttActionListener() {
				
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					loggerI(TAG, "======> Subscribe Success! Topic:" + topic + " And client: " + clientHandle);
					Bundle data = new Bundle();
					data.putString(PARAM_TOPIC, topic);
					data.putString(PARAM_CLIENT_HANDLE, clientHandle);
					broadcast(clientAgent, NOTIFY_SUBSCRIBED, data);
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					Bundle data = new Bundle();
					data.putString(PARAM_TOPIC, topic);
					broadcast(clientAgent, NOTIFY_SUBSCRIBE_FAILED, data);
				}
			});
			
		} catch (MqttException e) {
			loggerE(TAG, "Failed to subscribe to" + topic + " the client with the handle " + clientHandle, e);
		} 
	}
	
	/**
	 * Unlike subscribe, there is no current-handle check. There is also no listener, so only
	 * exceptions thrown while the request is issued get logged.
	 */
	private void unsubscribe(String clientHandle, String topic) {
		Connection connection = Connections.getInstance(this).getConnection(clientHandle);
		if (connection == null) {
			loggerE(TAG, "Unsubscribe With unvalible Handle: " + clientHandle, null);
			return;
		}
		
		try {
			connection.getClient().unsubscribe(topic);
			loggerI(TAG, "======> unSubscribe the topic: " + topic 
					+ "; With Client: " + clientHandle);
		} catch (MqttException e) {
			loggerE(TAG, "Failed to unsubscribe to" + topic + " the client with the handle " + clientHandle, e);
		} 
	}
	
	/**
	 * The message string is sent as bytes in the platform default charset. A successful send
	 * triggers nothing here, and delivery is reported later by deliveryComplete on the client
	 * callback.
	 */
	private void publish(String clientAgent, final String clientHandle, final String topic, final String msg, final int qos, final boolean retained) {
		Connection connection = Connections.getInstance(this).getConnection(clientHandle);
		if (connection == null) {
			loggerI(TAG, "Publish With unvalible Handle: " + clientHandle);
			return;
		}
		
		try {
			connection.getClient().publish(topic, msg.getBytes(), qos, retained, null, new IMqttActionListener() {
				
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					Bundle data = new Bundle();
					data.putString(PARAM_MESSAGE, msg);
					data.putString(PARAM_TOPIC, topic);
					broadcast(clientAgent, NOTIFY_PUBLISH_FAILED, data);
				}
			});
		} catch (MqttException e) {
			loggerE(TAG, "Failed to publish a messged from the client with the handle " + clientHandle, e);
		} 
	}
	
	/**
	 * The action is MESSAGE_BROADCAST_ACTION plus "." plus the agent. For example, the agent
	 * "chat" gives "com.allavik.message.broadcast.chat", so each agent registers for its own
	 * suffix. The extras hold NOTIFY_CODE and any data entries. Codes outside the three listed are
	 * dropped without a broadcast.
	 */
	private void broadcast(String clientAgent, int notify, Bundle data) {
		if (notify == NOTIFY_CONNECTED
				|| notify == NOTIFY_RECEIVE_MESSAGE
				|| notify == NOTIFY_SUBSCRIBED
				) {
			Intent intent = new Intent(MESSAGE_BROADCAST_ACTION + "." + clientAgent);
			intent.putExtra(NOTIFY_CODE, notify);
			if (data != null) {
				intent.putExtras(data);
			}
			
			loggerI(TAG, "Send broadcast action: " + MESSAGE_BROADCAST_ACTION + "." + clientAgent
					+ " with notify: " + notify);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * The null checks keep a second call from registering any receiver twice. The fields are
	 * cleared again on unregister.
	 */
	private void registerBroadcastReceivers() {
		if (networkConnectionMonitor == null){
			networkConnectionMonitor = new NetworkConnectionIntentReceiver();
			registerReceiver(networkConnectionMonitor, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}

		if (alarmReceiver == null) {
			alarmReceiver = new AlarmReceiver();
			// AlarmReceiver acts only on intents that carry a non-empty "clientId" extra.
			registerReceiver(alarmReceiver, new IntentFilter(
					"MqttService.pingSender."));
		}

		// Before API 14 the background data setting is watched as well
		if (Build.VERSION.SDK_INT < 14) {
			// The setting is read once at start, so the receiver can later act only when it
			// actually changes.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			backgroundDataEnabled = cm.getBackgroundDataSetting();

			if (backgroundDataPreferenceMonitor == null) {
				backgroundDataPreferenceMonitor = new BackgroundDataPreferenceReceiver();
			    registerReceiver(backgroundDataPreferenceMonitor,
			    		new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)
			    	);
			}
		}
	}
	
	/**
	 * Unregisters the broadcast receivers - called when the service is destroyed
	 */
	private void unregisterBroadcastReceivers() {
		// Each receiver is unregistered only if it was registered, since unregistering an unknown
		// receiver throws.
		if (networkConnectionMonitor != null) {
		    unregisterReceiver(networkConnectionMonitor);
		    networkConnectionMonitor = null;
		}
		
		if (alarmReceiver != null) {
			unregisterReceiver(alarmReceiver);
			alarmReceiver = null;
		}
		
		if (Build.VERSION.SDK_INT < 14) {
			if (backgroundDataPreferenceMonitor != null) {
			    unregisterReceiver(backgroundDataPreferenceMonitor);
			}
		}
	}
	
	/** Receiver to detect background data setting changes */
	private class BackgroundDataPreferenceReceiver extends BroadcastReceiver {

		/**
		 * Calls reconnect only on a change from disabled to enabled. Every disabled report marks
		 * clients offline, and the flag also feeds isOnline.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm.getBackgroundDataSetting()) {
				if (!backgroundDataEnabled) {
					backgroundDataEnabled = true;
					mMqttService.reconnect(); // we have the data, let's try to reconnect
				}
			} else {
				backgroundDataEnabled = false;
				mMqttService.notifyClientsOffline(); // we can't do any work, no background data		
			}
		}
	}
	
	/** Receiver to detect network connection changes */
	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

		/**
		 * A partial wake lock keeps the CPU running through reconnect or notifyClientsOffline and
		 * is released right after. isOnline decides which of the two runs.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			mMqttService.traceDebug(TAG, "Internal network status receive.");
			// we protect against the phone switching off
			// by requesting a wake lock - we request the minimum possible wake
			// lock - just enough to keep the CPU running until we've finished
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
			wl.acquire();

			if (isOnline()) {	
				mMqttService.reconnect();
			} else {
				mMqttService.notifyClientsOffline();
			}

			wl.release();
		}
	}
	
    class AlarmReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Forwards the alarm to mMqttService.notifyAlarm under the given client ID. A missing
        	// or empty ID is ignored.
        	String clientId = intent.getStringExtra("clientId");
        	if (clientId != null && clientId.length() > 0) {
        		loggerI(TAG, "Alarm Ping Sender: " + clientId);
        		mMqttService.notifyAlarm(clientId);
        	}
        }
    }
		
	/**
	 * @return whether the android service can be regarded as online
	 */
	public boolean isOnline() {
		// Online requires an active network that is available and connected, and background data
		// still enabled. A missing ConnectivityManager or missing network info counts as offline.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() && backgroundDataEnabled) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every 30 seconds, checks through SystemFacade whether DeamonService is running and starts it
	 * if not. An interrupt during sleep ends the loop. An interrupt that arrives during the check
	 * leaves the flag set, so the next sleep throws at once and the thread still stops.
	 */
	class DeamonThread extends Thread {
		
		@Override
		public void run() {
			while (true) {
				if (!SystemFacade.isServiceRunning(MessageService.this, DeamonService.class.getName())) {
					loggerI(TAG, "Restart DeamonService Now");
					Intent intent = new Intent(MessageService.this, DeamonService.class);
					startService(intent);
				}
				try {
					sleep(30000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
