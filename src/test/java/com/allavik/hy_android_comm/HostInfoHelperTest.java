/*
 * Writes a HostInfo to a named file through HostInfoHelper and reads it back, and checks that
 * failing reads (a missing file, truncated JSON, unmounted storage) give the listener null. Every
 * helper call finishes later on the main looper, and await idles that looper until a listener or
 * handler sets done. The calls are therefore awaited one at a time, and the shared result slot and
 * thread field hold only the latest callback.
 */
package com.allavik.hy_android_comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allavik.hy_android_comm.host.HostInfo;
import com.allavik.hy_android_comm.host.HostInfoHelper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostInfoHelperTest {
	/**
	 * Holds either the write message's what or the HostInfo that was read, depending on the step.
	 */
	private final Object[] result = new Object[1];
	private boolean done;
	private Thread thread;

	/**
	 * Polls up to 500 times at 10 ms (about 5 s), idling the main looper so posted callbacks run,
	 * and fails if nothing set done; it then resets done for the next call.
	 */
	private void await() throws InterruptedException {
		for (int i = 0; i < 500 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(true, done);
		done = false;
	}

	private final HostInfoHelper.OnReadHostInfoListener reader = new HostInfoHelper.OnReadHostInfoListener() {
		public void onReadHostInfo(HostInfo hostInfo) {
			result[0] = hostInfo;
			// Recorded so the test can check which thread delivered the callback.
			thread = Thread.currentThread();
			done = true;
		}
	};

	@Test
	public void writtenHostFileIsReadBack() throws Exception {
		// Robolectric's shadow reports external storage as mounted for this test; 251 flips it to
		// unmounted to make a read fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostInfo info = new HostInfo();
		info.setRestHost("http://rest.example");
		info.setRestPort(8080);
		info.setMqttHost("msg.example");
		info.setMqttPort(1884);
		// The handler runs on the main looper, and a successful write is expected to send what ==
		// 1.
		HostInfoHelper.getInstance().writeHostInfo("test_host.json", info, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				result[0] = msg.what;
				done = true;
			}
		});
		await();
		assertEquals(1, result[0]);

		HostInfoHelper.getInstance().readHostInfo("test_host.json", reader);
		await();
		HostInfo read = (HostInfo) result[0];
		assertEquals("http://rest.example", read.getRestHost());
		assertEquals(8080, read.getRestPort());
		assertEquals("msg.example", read.getMqttHost());
		assertEquals(1884, read.getMqttPort());
		// setStaticHost was never called, so the read-back value is expected to be null.
		assertNull(read.getStaticHost());

		// A file that was never written is expected to give the listener null rather than no call.
		HostInfoHelper.getInstance().readHostInfo("missing.json", reader);
		await();
		assertNull(result[0]);
	}

	@Test
	public void failedReadsReachListenerOnLooperThread() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The truncated JSON is put in the "vthost" folder under getSdcardDir, where a read by
		// file name is expected to find it, so the null at 249 comes from the parse failing.
		File dir = new File(HostInfoHelper.getSdcardDir() + "/vthost");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "bad_host.json"));
		w.write("{\"restHost\":");
		w.close();
		HostInfoHelper.getInstance().readHostInfo("bad_host.json", reader);
		await();
		assertNull(result[0]);

		// With storage unmounted the read fails before any file is opened, and the listener must
		// still be called on the main looper's thread.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		HostInfoHelper.getInstance().readHostInfo("bad_host.json", reader);
		await();
		assertEquals(Looper.getMainLooper().getThread(), thread);
	}
}
