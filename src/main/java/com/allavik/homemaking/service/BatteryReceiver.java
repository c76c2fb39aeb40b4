/*
 * Acts as a service watchdog: on every broadcast it receives, it checks whether WorkService and
 * MessageService are running, starts whichever is not, and logs the restart to both the app log
 * and SLF4J.
 */
package com.allavik.homemaking.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allavik.MessageService.MessageService;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.LogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatteryReceiver extends BroadcastReceiver {

    private static final Logger mLogger = LoggerFactory.getLogger(BatteryReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The two services are checked independently, so one being down never skips the check of
        // the other.
        if(!AppUtils.isServiceRunning(context, WorkService.class.getName())) {
            LogUtil.debug("BatteryReceiver", "WorkService may be crashed! Begin to restart now");
            mLogger.debug("WorkService may be crashed! Begin to restart now");
            context.startService(new Intent(context, WorkService.class));
        }
        if(!AppUtils.isServiceRunning(context, MessageService.class.getName())) {
            LogUtil.debug("BatteryReceiver", "MessageService may be crashed! Begin to restart now");
            mLogger.debug("MessageService may be crashed! Begin to restart now");
            context.startService(new Intent(context, MessageService.class));
        }
    }

}
