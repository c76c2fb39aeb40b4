/*
 * FragmentActivity counterpart of the service base activity. It starts WorkService at creation if
 * it is not running, binds in onResume and unbinds in onPause. The connection callbacks store the
 * WorkService instance and notify subclasses through onServiceBind and onServiceUnBind.
 */
package com.allavik.homemaking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.allavik.homemaking.service.WorkService;
import com.allavik.hy_android_comm.utils.AppUtils;

/**
 * FragmentActivity that starts WorkService if needed and binds to it while resumed.
 */
public abstract class AbsServiceFragmentActivity extends FragmentActivity {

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
        // BIND_AUTO_CREATE creates the service if needed. A true result only means the request was
        // accepted, and mService arrives later in onServiceConnected.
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
            // Subclasses are notified before mService is cleared, so onServiceUnBind can still
            // reach the old service reference.
            onServiceUnBind();
            mService = null;
        }

    };
    protected abstract void  onServiceBind();
    protected abstract void onServiceUnBind();
}
