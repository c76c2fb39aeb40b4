/*
 * Runs a watchdog for WorkService and MessageService, driven by the once-a-minute time-tick
 * broadcast, which this receiver registers for itself at runtime. One instance is kept in a static
 * field and holds the application context, so registerSelf and unregisterSelf act on that shared
 * receiver. unregisterSelf must follow registerSelf, because unregistering a receiver that is not
 * registered throws IllegalArgumentException.
 */
package com.allavik.homemaking.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.allavik.MessageService.MessageService;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.LogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemReceiver extends BroadcastReceiver {

    private static final Logger mLogger = LoggerFactory.getLogger(SystemReceiver.class);

    private Context mContext;

    private static SystemReceiver mInstance;
    /**
     * Creates the instance lazily on the first call; later calls ignore their context argument and
     * return that first instance.
     */
    public static SystemReceiver getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new SystemReceiver(context);
        }
        return mInstance;
    }

    public SystemReceiver(Context context) {
        // Keeps the application context rather than the caller's, so the static instance holds no
        // Activity or Service.
        mContext = context.getApplicationContext();
    }

    public void registerSelf() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregisterSelf() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the time-tick action is handled; it arrives about once a minute, which sets how
        // quickly a stopped service is restarted.
        if(action.equals(Intent.ACTION_TIME_TICK)) {
            if(!AppUtils.isServiceRunning(context, WorkService.class.getName())) {
                LogUtil.debug(SystemReceiver.class.getName(), "WorkService may be crashed! Begin to restart now");
                mLogger.debug("WorkService may be crashed! Begin to restart now");
                context.startService(new Intent(context, WorkService.class));
            } else {
                LogUtil.debug(SystemReceiver.class.getName(), "WorkService is Running");
            }

            if(!AppUtils.isServiceRunning(context, MessageService.class.getName())) {
                LogUtil.debug(SystemReceiver.class.getName(), "MessageService may be crashed! Begin to restart now");
                mLogger.debug("MessageService may be crashed! Begin to restart now");
                context.startService(new Intent(context, MessageService.class));
            } else {
                LogUtil.debug(SystemReceiver.class.getName(), "MessageService is Running");
            }
        }
    }
}
