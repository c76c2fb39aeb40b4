/*
 * Runs a background thread that wakes every 30 seconds and, if SystemFacade finds no
 * MessageService running in this package, starts it again. onCreate starts the thread and
 * onDestroy stops it. onBind returns null, so clients can only start this service and cannot bind
 * to it.
 */
package com.allavik.MessageService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.allavik.MessageService.utils.SystemFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeamonService extends Service
{
    private static final String TAG = "DeamonService";
    private static final Logger mLogger  = LoggerFactory.getLogger(DeamonService.class);
    /**
     * Volatile so that DeamonThread, which compares itself to this field after an interrupt, sees
     * the null written by onDestroy.
     */
    private volatile DeamonThread thread;
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        thread = new DeamonThread();
        thread.start();
    }

    @Override
    public void onDestroy()
    {
        Thread stopped = thread;
        // The field is cleared before the interrupt, so the woken thread no longer finds itself
        // current and returns instead of checking again.
        thread = null;
        stopped.interrupt();
        super.onDestroy();
    }

    /**
     * Checks every 30 seconds whether MessageService is running and restarts it if not.
     */
    class DeamonThread extends Thread
    {
        @Override
        public void run()
        {
            // An interrupt cuts the 30 s wait short and the check runs; once onDestroy has let the
            // thread go, the loop ends.
            while(true) {
                try {
                    sleep(30000);
                } catch (InterruptedException e) {
                    if (thread != this) {
                        return;
                    }
                }
                if(!SystemFacade.isServiceRunning(DeamonService.this,MessageService.class.getName())){
                    loggerI(TAG,"Restart MessageService Now");
                    Intent i = new Intent(DeamonService.this, MessageService.class);
                    startService(i);
                }
            }
        }
    }
    /**
     * Logs the message to the SLF4J logger with the tag in brackets in front, and to logcat under
     * the same tag.
     */
    private void loggerI(String tag,String msg){
        mLogger.info("["+tag +"] "+msg);
        Log.i(tag,msg);
    }
}
