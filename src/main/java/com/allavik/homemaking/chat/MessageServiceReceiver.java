/*
 * Receives broadcasts from the MQTT message service and handles two notify codes. On subscription
 * it stores the reported client handle on the "User" MqttHelper. On a received message it parses
 * the JSON into a MessageEntity and stores it for the logged-in user. Voice messages first fetch
 * their audio through MemberUtils and are written, with a voice cache entry, only after that
 * request succeeds; all other types are written at once. Both paths then tell WorkService and call
 * notification, which either beeps while the app is in the foreground or posts a system
 * notification that opens ChatActivity.
 */
package com.allavik.homemaking.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.gson.Gson;
import com.allavik.MessageService.MessageService;
import com.allavik.homemaking.R;
import com.allavik.homemaking.provider.MessageHelper;
import com.allavik.homemaking.provider.VoiceCacheHelper;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.service.MessageEntity;
import com.allavik.homemaking.service.WorkService;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.hy_android_comm.chat.BeepHelper;
import com.allavik.hy_android_comm.compatibility.Compatibility;
import com.allavik.hy_android_comm.mqtt.MqttHelper;
import com.allavik.hy_android_comm.utils.LogUtil;

public class MessageServiceReceiver  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The default of -1 matches neither handled code, so an intent without "notify_code" is
		// ignored.
		int notifyCode = intent.getIntExtra("notify_code", -1);
		Bundle data = intent.getExtras();
		if(notifyCode == MessageService.NOTIFY_SUBSCRIBED){
			String clientHandle = data.getString("clientHandle");		
			MqttHelper mqttHelper = MqttHelper.getInstance(context, "User");
			mqttHelper.setClientHandle(clientHandle);
			LogUtil.debug("MessageServiceReceiver", "On Subscribed ClientHandle: " + clientHandle);
		} else if(notifyCode == MessageService.NOTIFY_RECEIVE_MESSAGE){
			String topic = data.getString("topic");
			String message = data.getString("message");
			onReceiveMessage(context, message);
		}
		
	}
	
	/**
	 * Parses the JSON payload with Gson and routes it by message type; a message that arrives
	 * while no user is logged in is dropped without being stored or announced.
	 */
	public void onReceiveMessage(final Context context, String message){
		Gson gson = new Gson();
		final MessageEntity messageEntity = gson.fromJson(message, MessageEntity.class);
		final User myUser = MemberUtils.getInstance(context).getUser();
		
		if(myUser == null){
			return;
		}
		
		// A voice message is stored only after its audio has been fetched. If the request does not
		// return REQUEST_SUCCESS, nothing is written and no alert is shown.
		if(messageEntity.getMessageType() == AppConstants.TYPE_MESSAGE_VOICE){
			// 获取语音内容
			MemberUtils.getInstance(context).getMessageAudioV2(messageEntity.getMessageVoiceId(), 
					new OnAppRequestFinished(){

						@Override
						public void onAppRequestFinished(int resultCode, String message, Object responseData) {
							if (resultCode == AppServer.REQUEST_SUCCESS) {
								String fileName = (String) responseData;
								MessageHelper msgHelper = MessageHelper.getInstance(context);
								msgHelper.writeMessage(messageEntity, myUser.getId());
								// Links the fetched file name to the user, the target group and
								// the voice id, together with the voice length from the message.
								VoiceCacheHelper.getInstance(context).addVoiceInfo(myUser.getId(), 
										messageEntity.getToGroupId(), 
										messageEntity.getMessageVoiceId(), 
										fileName, 
										messageEntity.getMessageVoiceLength());
								
								// Same order as the non-voice branch: write the message, notify
								// WorkService, then show the alert.
								WorkService.newMessageNotify(messageEntity);
								MessageServiceReceiver.this.notification(context, messageEntity);
							}
						} 
				
			});
		} else {
			MessageHelper msgHelper = MessageHelper.getInstance(context);
			msgHelper.writeMessage(messageEntity, myUser.getId());                        
			
			WorkService.newMessageNotify(messageEntity);
			MessageServiceReceiver.this.notification(context, messageEntity);
		}
	}

	
	/**
	 * Shows the user-facing alert for one stored message. When WorkService reports a foreground
	 * run, only the receive beep plays and no notification is posted.
	 */
	private void notification(Context context, MessageEntity messageEntity) {
		int type = messageEntity.getMessageType();		
		if(WorkService.isForegroundRun()){
			BeepHelper beepHelper = BeepHelper.getInstance(context);
			beepHelper.playRecvBeep();
			return;
		}

		// Text messages show their content, while image, voice and sign-in/sign-out actions show
		// fixed bracketed labels. Any other type or action leaves the text empty.
		String notifyMessage = "";
		if(type == AppConstants.TYPE_MESSAGE_TEXT){
			notifyMessage = messageEntity.getContentText();
		} else if(type == AppConstants.TYPE_MESSAGE_IMAGE){
			notifyMessage = "[图片]";
		} else if(type == AppConstants.TYPE_MESSAGE_VOICE){
			notifyMessage = "[语音]";
		} else if(type == AppConstants.TYPE_ACTION){
			if(messageEntity.getAction() == AppConstants.ACTION_SIGN_IN){
				notifyMessage = "[签到]";
			} else if(messageEntity.getAction() == AppConstants.ACTION_SIGN_OUT){
				notifyMessage = "[签退]";
			}
		}
		
        // Tapping opens ChatActivity. The intent carries the launcher action and category, and the
        // flags set at 119 (NEW_TASK, CLEAR_TOP, RESET_TASK_IF_NEEDED) are the ones it ends up
        // with.
        Intent notificationIntent = new Intent(context, ChatActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
        		Intent.FLAG_ACTIVITY_CLEAR_TOP | 
        		Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message
        // notification, updating it each time instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification messageNotification = Compatibility.createMessageNotification(context, 
        		1, 
        		context.getString(R.string.chat_title), 
        		notifyMessage, 
        		BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher) , 
        		contentIntent);
        
        // The fixed id 10 makes each new message replace the previous notification rather than
        // stack beside it.
        notificationManager.notify(10, messageNotification);
	}
	
	
	
}
