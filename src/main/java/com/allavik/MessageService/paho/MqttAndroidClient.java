package com.allavik.MessageService.paho;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPingSender;

/**
 * MqttAsyncClient of one MessageService connection, with trace output and an offline notice.
 */
public class MqttAndroidClient extends MqttAsyncClient {
	private static final String TAG = "MqttAndroidClient";
	private MqttCallback mCallback;
	private MqttTraceHandler mTraceHandler;
	private boolean mTraceEnabled = false;

	public MqttAndroidClient(String serverURI, String clientId, MqttClientPersistence persistence,
			MqttPingSender pingSender) throws MqttException {
		super(serverURI, clientId, persistence, pingSender);
	}

	@Override
	public void setCallback(MqttCallback callback) {
		mCallback = callback;
		super.setCallback(callback);
	}

	public void setTraceCallback(MqttTraceHandler traceHandler) {
		mTraceHandler = traceHandler;
	}

	public void setTraceEnabled(boolean traceEnabled) {
		mTraceEnabled = traceEnabled;
	}

	/**
	 * Connects again with the last options; a failure is traced, not thrown.
	 */
	@Override
	public void reconnect() {
		try {
			super.reconnect();
		} catch (MqttException e) {
			traceException("Reconnect failed", e);
		}
	}

	/**
	 * Drops the connection without waiting for the server and reports it lost to the callback.
	 */
	void offline() {
		try {
			disconnectForcibly(0, 0, false);
		} catch (MqttException e) {
			traceException("Disconnect failed", e);
		}
		if (mCallback != null) {
			mCallback.connectionLost(new Exception("Network offline"));
		}
	}

	private void traceException(String message, Exception e) {
		if (mTraceEnabled && mTraceHandler != null) {
			mTraceHandler.traceException(TAG, message, e);
		} else {
			Log.e(TAG, message, e);
		}
	}
}
