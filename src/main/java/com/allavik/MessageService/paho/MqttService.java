package com.allavik.MessageService.paho;

import android.content.Context;
import android.util.Log;

import com.allavik.MessageService.Connection;
import com.allavik.MessageService.Connections;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves MessageService's MQTT clients: routes ping alarms to each client's AlarmPingSender, and
 * reconnects the clients or reports them offline when the network comes and goes.
 */
public class MqttService {
	private static final String TAG = "MqttService";

	public interface OnAlarmPingNotify {
		void onAlarmPing();
	}

	private Context mContext;
	private Map<String, OnAlarmPingNotify> mAlarmNotifies = new HashMap<String, OnAlarmPingNotify>();

	public MqttService(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public synchronized void registerAlarmReceiver(String clientId, OnAlarmPingNotify notify) {
		mAlarmNotifies.put(clientId, notify);
	}

	public synchronized void unregisterAlarmRecevier(String clientId) {
		mAlarmNotifies.remove(clientId);
	}

	/**
	 * Called when the ping alarm of clientId goes off.
	 */
	public void notifyAlarm(String clientId) {
		OnAlarmPingNotify notify;
		synchronized (this) {
			notify = mAlarmNotifies.get(clientId);
		}
		if (notify != null) {
			notify.onAlarmPing();
		}
	}

	/**
	 * The network is back: reconnects every known client that is not connected.
	 */
	public void reconnect() {
		for (Connection connection : Connections.getInstance(mContext).getConnections().values()) {
			MqttAndroidClient client = connection.getClient();
			if (client != null && !client.isConnected()) {
				traceDebug(TAG, "Reconnect client " + client.getClientId());
				client.reconnect();
			}
		}
	}

	/**
	 * The network is gone: every connected client drops its connection and reports it lost.
	 */
	public void notifyClientsOffline() {
		for (Connection connection : Connections.getInstance(mContext).getConnections().values()) {
			MqttAndroidClient client = connection.getClient();
			if (client != null && client.isConnected()) {
				traceDebug(TAG, "Client offline " + client.getClientId());
				client.offline();
			}
		}
	}

	public void traceDebug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
