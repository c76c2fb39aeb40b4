/*
 * Base activity that starts WorkService at creation if it is not running, so the service outlives
 * each binding. It binds in onResume and unbinds in onPause. The connection callbacks store the
 * WorkService instance and tell subclasses through onServiceBind and onServiceUnBind.
 */
package com.allavik.homemaking;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.allavik.homemaking.service.WorkService;
import com.allavik.hy_android_comm.utils.AppUtils;

/**
 * Activity that starts WorkService if needed and binds to it while resumed.
 */
public abstract class AbsServiceActivity  extends Activity {

    /**
     * Static, so it is shared by every instance of every subclass and reflects the latest bind or
     * unbind from any of them.
     */
    protected static  boolean mIsBinded=false;
    protected WorkService mService=null;
    Intent serviceIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        serviceIntent = new Intent(this, WorkService.class);
        if (!AppUtils.isServiceRunning(this,WorkService.class.getName())) {
            startService(serviceIntent);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The return value only says whether the bind request was accepted. mService is set later,
        // in onServiceConnected.
        boolean ret = bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
        if (!ret) {
            mIsBinded = false;
        } else {
            mIsBinded = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the bind made in onResume.
        unbindService(mConn);
        mIsBinded = false;
    }

    ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes WorkService returns its ServiceBinder from onBind.
            mService = ((WorkService.ServiceBinder) service).getService();
            onServiceBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mService is cleared before subclasses are notified, so onServiceUnBind already sees
            // null.
            mService = null;
            onServiceUnBind();
        }

    };
    protected abstract void  onServiceBind();
    protected abstract void onServiceUnBind();
}
