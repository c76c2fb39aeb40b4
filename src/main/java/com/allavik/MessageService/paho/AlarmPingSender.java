/*
 * Drives MQTT keep-alive pings for one Paho ClientComms through wakeup alarms. init must run
 * before start, because start and stop read the client id through comms. start registers this
 * object with MqttService under that id, builds the broadcast PendingIntent and sets the first
 * alarm one keep-alive interval ahead. When the service passes the alarm to onAlarmPing, comms
 * decides whether a ping is due, and a partial wake lock is held until that ping's token
 * completes. stop cancels the alarm and unregisters.
 */
package com.allavik.MessageService.paho;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Default ping sender implementation on Android. It is based on AlarmManager.
 *
 * <p>This class implements the {@link MqttPingSender} interface allowing applications to send ping
 * packet to server every keep alive interval.
 * </p>
 *
 * @see MqttPingSender
 */
public class AlarmPingSender implements MqttPingSender,MqttService.OnAlarmPingNotify {
	 public static final String TAG = "AlarmPingSender";

    private ClientComms comms;
    private MqttService service;
    private PendingIntent pendingIntent;
    /**
     * Set only at the end of start. stop unregisters only while it is true, so a second stop does
     * not unregister again.
     */
    private volatile boolean hasStarted = false;
    private WakeLock wakelock;
    /**
     * Built in init from the client id and used to name the wake lock and label log lines.
     */
    private String wakeLockTag ;

    /**
     * Only the service is checked here, because comms arrives later through init.
     */
    public AlarmPingSender(MqttService service) {
        if (service == null) {
            throw new IllegalArgumentException(
                    "Neither service nor client can be null.");
        }
        this.service = service;
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
        // For example, client id "abc" gives the tag "MqttService.client.abc".
        this.wakeLockTag = "MqttService.client." + comms.getClient().getClientId();
    }

    @Override
    public void start() {
       // Every client uses this same action, but its client id's hash as request code, so each
       // client has its own PendingIntent and alarm carrying its own clientId extra.
       String action = "MqttService.pingSender.";
        Log.d(TAG, "Register alarmreceiver to MqttService " + action);
       service.registerAlarmReceiver(comms.getClient().getClientId(), this);
        Intent intent = new Intent(action);
        intent.putExtra("clientId", comms.getClient().getClientId());
        // With FLAG_UPDATE_CURRENT, calling start again for the same client reuses the existing
        // PendingIntent and only replaces its extras.
        pendingIntent = PendingIntent.getBroadcast(service.getContext(), comms.getClient().getClientId().hashCode(),intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // For example, a keep-alive of 60000 ms sets the first alarm 60 s from now.
        schedule(comms.getKeepAlive());
        hasStarted = true;
    }

    @Override
    public void stop() {
       AlarmManager alarmManager = (AlarmManager)service.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.d(TAG, "Unregister alarmreceiver to MqttService "+comms.getClient().getClientId());
        if (hasStarted) {
            hasStarted = false;
            service.unregisterAlarmRecevier(comms.getClient().getClientId());
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // Uses wall-clock time because the alarm is RTC-based: now 1,000,000 plus a delay of
        // 30,000 gives an alarm at 1,030,000.
        long nextAlarmInMilliseconds = System.currentTimeMillis()
                + delayInMilliseconds;
        Log.d(TAG, "Schedule next alarm at " + nextAlarmInMilliseconds);
        AlarmManager alarmManager = (AlarmManager) service.getContext()
                .getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device. A set alarm fires once, so each later ping needs another
        // schedule call.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds,
                pendingIntent);

    }

    /**
     * Sends a ping if needed, holding a partial wake lock until it completes.
     */
    @Override
    public void onAlarmPing() {
        Log.d(TAG, "Check time :" + System.currentTimeMillis());
        // A non-null token means a ping was sent. With null, nothing is acquired and the method
        // ends.
        IMqttToken token = comms.checkForActivity();
        if(token!=null) {
            // The wake lock is created on the first ping and reused on later ones.
            if (this.wakelock == null) {
                PowerManager pm = (PowerManager)service.getContext().getSystemService(Context.POWER_SERVICE);

                this.wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.wakeLockTag);
            }  wakelock.acquire();
            // The lock is released whether the ping succeeds or fails. The isHeld check skips the
            // release when the lock is no longer held.
            token.setActionCallback(new IMqttActionListener() {
                @Override public void onSuccess(IMqttToken asyncActionToken)
                {
                    Log.d(TAG, "Success. Release lock("+wakeLockTag+"):"+System.currentTimeMillis());
                    if (wakelock != null && wakelock.isHeld())
                        wakelock.release();
                }
                @Override public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.d(TAG, "Failure. Release lock("+wakeLockTag+"):"+System.currentTimeMillis());
                    if (wakelock != null && wakelock.isHeld())
                        wakelock.release();
                }
            });
        }

    }
}
