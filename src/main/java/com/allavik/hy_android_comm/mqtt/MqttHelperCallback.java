/*
 * Receives connection-loss and incoming-message events from the MQTT helper.
 */
package com.allavik.hy_android_comm.mqtt;

public interface MqttHelperCallback {
	void connectionLost();
	void messageArrived(String topic, String message);
}
