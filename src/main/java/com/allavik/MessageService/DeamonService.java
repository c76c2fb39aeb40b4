package com.allavik.MessageService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.allavik.MessageService.utils.SystemFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watchdog that restarts MessageService whenever a periodic check finds it is not running.
 */
public class DeamonService extends Service
{
    private static final String TAG = "DeamonService";
    private static final Logger mLogger  = LoggerFactory.getLogger(DeamonService.class);
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        DeamonThread thread = new DeamonThread();
        thread.start();
    }

    /**
     * Checks every 30 seconds whether MessageService is running and restarts it if not.
     */
    class DeamonThread extends Thread
    {
        @Override
        public void run()
        {
            // The loop never exits. An interrupt only cuts the 30 s wait short, and the check
            // still runs.
            while(true) {
                try {
                    sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Matches on the full class name within this app's package.
                if(!SystemFacade.isServiceRunning(DeamonService.this,MessageService.class.getName())){
                    loggerI(TAG,"Restart MessageService Now");
                    Intent i = new Intent(DeamonService.this, MessageService.class);
                    startService(i);
                }
            }
        }
    }
    private void loggerI(String tag,String msg){
        mLogger.info("["+tag +"] "+msg);
        Log.i(tag,msg);
    }
}
