package com.allavik.MessageService.paho;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Keeps arrived messages per client handle. The id returned by storeArrived is what discardArrived
 * later expects, together with the same handle.
 */
public interface MessageStore {
	/**
	 * Implemented by objects used to hold arrived messages as they are processed.
	 */
	interface StoredMessage {
		/** 
		 * @return the body (payload) of the message
		 */
		MqttMessage getMessage();
		
		/** 
		 * @return the client handle to which the message arrived
		 */
		String getClientHandle();
		
		/** 
		 * @return the topic on which the message arrived
		 */
		String getTopic();
		
		/**
		 * @return the ID assigned when the message was stored
		 */
		String getMessageId();
	}

	/**
	 * Add a message to the store
	 * @param clientHandle
	 * @param topic
	 * @param message
	 * @return the message Id
	 */
	String storeArrived(String clientHandle, String topic, MqttMessage message); 
	/**
	 * Get all arrived messages
	 * @param clientHandle
	 * @return All the arrived messages
	 */
	Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);
	
	/**
	 * Remove all messages from the store
	 * @param clientHandle
	 */
	void clearArrivedMessages(String clientHandle);
	
	/**
	 * Delete a message
	 * @param clientHandle
	 * @param id
	 * @return whether the message was successfully deleted
	 */
	boolean discardArrived(String clientHandle, String id);
}
