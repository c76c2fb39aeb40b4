/*
 * Reads and writes a HostInfo object as UTF-8 JSON in a vthost folder on external storage, each on
 * its own background thread. Reads hand their result to a listener through a Handler made when the
 * helper is built, so the listener runs on that constructing thread's Looper. Writes report to a
 * Handler the caller supplies, with message what 1 on success and 0 on failure. Both first check
 * that storage is mounted, since getSdcardDir, which builds their paths, returns null otherwise.
 */
package com.allavik.hy_android_comm.host;

import android.os.Environment;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class HostInfoHelper {
	/**
	 * Created lazily by getInstance without synchronization; the public constructor also allows
	 * separate instances, each with its own Handler.
	 */
	private static HostInfoHelper mInstance;
	/**
	 * new Handler() binds to the Looper of the thread running the constructor, so the helper must
	 * be built on a thread that has one, such as the main thread.
	 */
	private Handler mHandler = new Handler();
	public interface OnReadHostInfoListener {
		void onReadHostInfo(HostInfo hostInfo);
	}
	public HostInfoHelper() {}
	public static HostInfoHelper getInstance() {
		if(mInstance == null) {
			mInstance = new HostInfoHelper();
		}
		return mInstance;
	}
	
	/**
	 * The listener gets null when the card is unmounted, the file is missing, or reading or parsing
	 * fails.
	 */
	public void readHostInfo(final String fileName, final OnReadHostInfoListener listener)  {
		new Thread() {
			public void run() {
				if(!checkSDCard()) {
					if(listener != null) mHandler.post(new Runnable() {
						public void run() {
							listener.onReadHostInfo(null);
						}
					});
					return;
				}
				// For example, fileName "a.json" resolves to the storage root followed by
				// /vthost/a.json.
				File hostFile = new File(getSdcardDir() + "/vthost/" + fileName);
				if(hostFile.exists()) {
					StringBuilder builder = new StringBuilder();
					try {
						InputStreamReader reader = new InputStreamReader(new FileInputStream(hostFile), "utf-8");
						char[] buf = new char[1024];
						int len = 0;
						try {
							// Copies in 1024-char chunks until read returns -1; the close in
							// finally runs even if a read throws, and that exception then reaches
							// the IOException catch.
							while((len = reader.read(buf)) != -1) {
								builder.append(buf, 0, len);
							}
						} finally {
							reader.close();
						}
						// With no listener the file is still read but never parsed.
						if(listener != null) {
							Gson gson = new Gson();
							final HostInfo hostInfo = gson.fromJson(builder.toString(), HostInfo.class);
							mHandler.post(new Runnable() {
								public void run() {
									listener.onReadHostInfo(hostInfo);
								}
							});
							
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						if(listener != null) 
							{
							mHandler.post(new Runnable() {
								public void run() {
									listener.onReadHostInfo(null);
								}
							});
							
							}
					} catch (IOException | JsonSyntaxException e) {
						e.printStackTrace();
						if(listener != null) 
							{
							mHandler.post(new Runnable() {
								public void run() {
									listener.onReadHostInfo(null);
								}
							});
							
							}
					}
				} else {
					if(listener != null) 
						{
						mHandler.post(new Runnable() {
							public void run() {
								listener.onReadHostInfo(null);
							}
						});
						
						}
				}
				
			}
		}.start();
	}
	
	public void writeHostInfo(final String fileName, final HostInfo hostInfo, final Handler handler) {
		new Thread() {
			public void run() {
				if(!checkSDCard()) {
					// handler is used without a null check, so callers must pass one; what 0 here
					// means storage was not mounted.
					handler.sendEmptyMessage(0);
					return;
				}
				File hostPath = new File(getSdcardDir() + "/vthost/");
				File hostFile = new File(getSdcardDir() + "/vthost/" + fileName);
				Gson gson = new Gson();
				String json = gson.toJson(hostInfo);
				// The result of mkdirs is ignored, so a folder that could not be made shows up as
				// the FileNotFoundException below.
				if(!hostPath.exists()) {
					hostPath.mkdirs();
				}
				// The old file is removed before writing, so it is already gone if the write that
				// follows fails.
				if(hostFile.exists()) {
					hostFile.delete();
				}
				try {
					FileOutputStream fos = new FileOutputStream(hostFile);
					try {
						fos.write(json.getBytes("utf-8"));
					} finally {
						fos.close();
					}
					handler.sendEmptyMessage(1);
				} catch (FileNotFoundException e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	public static String getSdcardDir() {
		String sdpath = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist)
		{                
			sdpath = Environment.getExternalStorageDirectory().toString();
		}
		return sdpath;
	}
	
	public static boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
