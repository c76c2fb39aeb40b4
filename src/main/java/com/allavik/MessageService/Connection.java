/*
 * Keeps the settings and state of one MQTT connection. createConnection builds the server URI and
 * the handle from host, port and SSL flag. The MqttAndroidClient is built later, in
 * setMqttService, because its ping sender needs the service. The status changes only through
 * changeConnectionStatus, and isConnected and isConnectedOrConnecting read that field, not the
 * client's own state.
 */
package com.allavik.MessageService;

import android.content.Context;
import android.util.Log;

import com.allavik.MessageService.paho.AlarmPingSender;
import com.allavik.MessageService.paho.MqttAndroidClient;
import com.allavik.MessageService.paho.MqttService;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * One MQTT connection of MessageService: its server, client id, options, status and client.
 */
public class Connection {
	private static final String TAG = "Connection";

	public enum ConnectionStatus {
		CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
	}

	/**
	 * Key of this connection in Connections: the server URI followed directly by the client id.
	 */
	private String mClientHandle;
	private String mClientId;
	private String mServerUri;
	private Context mContext;
	private MqttAndroidClient mClient;
	private MqttConnectOptions mConnectOptions;
	/**
	 * Stays NONE until a caller reports a state through changeConnectionStatus.
	 */
	private ConnectionStatus mStatus = ConnectionStatus.NONE;

	private Connection(String clientHandle, String clientId, String serverUri, Context context) {
		mClientHandle = clientHandle;
		mClientId = clientId;
		mServerUri = serverUri;
		mContext = context;
	}

	/**
	 * tcp://host:port, or ssl://, for a host given with or without a scheme such as "http://".
	 */
	private static String getServerUri(String host, int port, boolean ssl) {
		return (ssl ? "ssl://" : "tcp://") + host.replaceFirst("^[a-zA-Z]+://", "") + ":" + port;
	}

	public static String getHandle(String clientId, String host, int port, boolean ssl) {
		return getServerUri(host, port, ssl) + clientId;
	}

	public static Connection createConnection(String clientId, String host, int port, Context context, boolean ssl) {
		return new Connection(getHandle(clientId, host, port, ssl), clientId, getServerUri(host, port, ssl), context);
	}

	public String handle() {
		return mClientHandle;
	}

	public MqttAndroidClient getClient() {
		return mClient;
	}

	/**
	 * Creates the client on first use, pinging through the service's alarms.
	 */
	public void setMqttService(MqttService service) {
		// Only the first call builds a client; later calls keep it and ignore their service
		// argument.
		if (mClient == null) {
			try {
				// Persistence lives under the app's private directory "MqttConnection". If the
				// constructor throws, mClient stays null, getClient returns null, and
				// MqttService's loops skip this connection.
				mClient = new MqttAndroidClient(mServerUri, mClientId,
						new MqttDefaultFilePersistence(mContext.getDir("MqttConnection", Context.MODE_PRIVATE).getAbsolutePath()),
						new AlarmPingSender(service));
			} catch (MqttException e) {
				Log.e(TAG, "Create client failed: " + mServerUri, e);
			}
		}
	}

	public void addConnectionOptions(MqttConnectOptions connectOptions) {
		mConnectOptions = connectOptions;
	}

	public MqttConnectOptions getConnectionOptions() {
		return mConnectOptions;
	}

	public void changeConnectionStatus(ConnectionStatus status) {
		mStatus = status;
	}

	public boolean isConnected() {
		return mStatus == ConnectionStatus.CONNECTED;
	}

	public boolean isConnectedOrConnecting() {
		return mStatus == ConnectionStatus.CONNECTED || mStatus == ConnectionStatus.CONNECTING;
	}
}
