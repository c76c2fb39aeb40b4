/*
 * Starts a loopback HTTP server that echoes each request's method, path, token and Content-Type
 * headers and body, then drives AsyncHttp, DeleteRequest and UpdateManager against it and checks
 * what their listeners receive. Paths starting "/none" get 204 with no body, paths ending ".json"
 * get a fixed update-info JSON, and paths starting "/missing" get the echo with status 404.
 * Listeners write into the shared result array and await drains it. Each request must therefore be
 * awaited before the next one starts.
 */
package com.allavik.hy_android_comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allavik.hy_android_comm.AsyncHttp.AsyncHttp;
import com.allavik.hy_android_comm.AsyncHttp.DeleteRequest;
import com.allavik.hy_android_comm.AsyncHttp.FileInfo;
import com.allavik.hy_android_comm.AsyncHttp.OnRequestFinishedListener;
import com.allavik.hy_android_comm.Update.OnCheckUpdateListener;
import com.allavik.hy_android_comm.Update.UpdateInfo;
import com.allavik.hy_android_comm.Update.UpdateManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTest {
	private HttpServer server;
	private String base;
	/**
	 * result[0] is the status (null while a request is pending) and result[1] the content; the
	 * listeners fill it and await reads and resets it.
	 */
	private final Object[] result = new Object[2];

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back into base at 62, so runs never depend
		// on a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().toString();
				if (path.startsWith("/none")) {
					// A length of -1 makes HttpServer send no body at all, so the 204 reply is
					// empty.
					ex.sendResponseHeaders(204, -1);
					ex.close();
					return;
				}
				// getFirst gives null for an absent header, which shows in the echo as
				// "token=null" or "type=null"; the assertions rely on that text.
				byte[] reply = path.endsWith(".json")
						? "{\"version\":7,\"versionName\":\"1.7\",\"packageUrl\":\"http://h/a.apk\"}".getBytes()
						: (ex.getRequestMethod() + " " + path + " token=" + ex.getRequestHeaders().getFirst("token")
							+ " type=" + ex.getRequestHeaders().getFirst("Content-Type") + " body="
							+ new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
				// A "/missing" path still sends the echo body with 404, so a test can check both
				// the status and the content of an error reply.
				ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	private final OnRequestFinishedListener listener = new OnRequestFinishedListener() {
		public void onRequestFinished(int statusCode, String content) {
			result[0] = statusCode;
			result[1] = content;
		}
	};

	/**
	 * Polls up to 1000 times at 10 ms (about 10 s), idling Robolectric's main looper each round so
	 * callbacks posted there can run. If no status arrives, result[0] stays null and the
	 * assertEquals fails. Resetting result[0] readies the slot for the next request; result[1] is
	 * not cleared but is overwritten by the next reply.
	 */
	private String await(int status) throws InterruptedException {
		for (int i = 0; i < 1000 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(status, result[0]);
		String content = (String) result[1];
		result[0] = null;
		return content;
	}

	@Test
	public void requestsReachServerAndListenerGetsReply() throws Exception {
		Map<String, String> header = new HashMap<String, String>();
		header.put("token", "t1");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", "张 三");

		// The URL already ends in "?", and the expected "/get?id=5" shows the params are appended
		// right after it.
		AsyncHttp.shareRequest("GET", null).request(base + "/get?", header, java.util.Collections.<String, Object>singletonMap("id", 5), listener);
		// "type=null" shows a GET is expected to send no Content-Type and no body.
		assertEquals("GET /get?id=5 token=t1 type=null body=", await(200));

		// A String body is expected to go out unchanged as application/json.
		AsyncHttp.shareRequest("POST", null).request(base + "/json", header, "{\"a\":1}", listener);
		assertEquals("POST /json token=t1 type=application/json body={\"a\":1}", await(200));

		AsyncHttp.shareRequest("POST", null).request(base + "/form", header, params, listener);
		// A map body is expected form-encoded in UTF-8 with a space as "+", unlike the DELETE
		// query at 134, where the space becomes %20.
		assertEquals("POST /form token=t1 type=application/x-www-form-urlencoded body=name=%E5%BC%A0+%E4%B8%89", await(200));

		// The temp file gets known content so the multipart body can be checked for it.
		File file = File.createTempFile("upload", ".jpg");
		FileWriter w = new FileWriter(file);
		w.write("jpeg-bytes");
		w.close();
		FileInfo info = new FileInfo();
		info.filePath = file.getPath();
		info.fileType = FileInfo.MIME_JPEG;
		Map<String, FileInfo> files = new HashMap<String, FileInfo>();
		files.put("filename", info);
		AsyncHttp.shareRequest("POST", null).postFiles(base + "/files", header, files, listener);
		String body = await(200);
		// The boundary is random, so only the Content-Type prefix is compared; the part name comes
		// from the map key, the filename from the file, and the part type from FileInfo.MIME_JPEG.
		assertTrue(body, body.startsWith("POST /files token=t1 type=multipart/form-data; boundary="));
		assertTrue(body, body.contains("name=\"filename\"; filename=\"" + file.getName() + "\"")
				&& body.contains("Content-Type: image/jpeg") && body.contains("jpeg-bytes"));

		// A 404 is expected to still reach the listener, with the server's echo as content.
		AsyncHttp.shareRequest("DELETE", null).request(base + "/missing/5", header, listener);
		assertEquals("DELETE /missing/5 token=t1 type=null body=", await(404));

		// Binding and then closing a socket yields a loopback port with no listener, so the
		// request is refused; the listener is expected to get status 0 and empty content.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		AsyncHttp.shareRequest("GET", null).request("http://127.0.0.1:" + closed.getLocalPort() + "/x", header, listener);
		assertEquals("", await(0));
	}

	@Test
	public void deleteTakesNoContentReplyAndEncodesParams() throws Exception {
		// A null header map is accepted, and the empty 204 reply is expected as an empty string.
		new DeleteRequest(null).request(base + "/none/5", null, listener);
		assertEquals("", await(204));

		new DeleteRequest(null).request(base + "/del?", null, java.util.Collections.<String, Object>singletonMap("name", "张 三&x"), listener);
		// Both the space and the "&" in the value are percent-encoded, so the "&" does not split
		// the query into two params.
		assertEquals("DELETE /del?name=%E5%BC%A0%20%E4%B8%89%26x token=null type=null body=", await(200));
	}

	@Test
	public void checkUpdateFailsOnReplyThatIsNotJson() throws Exception {
		// "/update.txt" does not end in ".json", so the server sends its plain echo text, which is
		// not JSON; the listener only sets the status, which is all await needs.
		UpdateManager.getInstance().checkUpdate(base + "/update.txt", new OnCheckUpdateListener() {
			public void onCheckUpdate(int status, UpdateInfo updateInfo) {
				result[0] = status;
			}
		});
		await(UpdateManager.CHECK_UPDATE_FAILED);
	}

	@Test
	public void checkUpdateReadsUpdateInfo() throws Exception {
		// A one-slot array lets the anonymous listener hand the UpdateInfo back to the test.
		final UpdateInfo[] info = new UpdateInfo[1];
		UpdateManager.getInstance().checkUpdate(base + "/web/pkg/android/userupdate.json", new OnCheckUpdateListener() {
			public void onCheckUpdate(int status, UpdateInfo updateInfo) {
				result[0] = status;
				info[0] = updateInfo;
			}
		});
		await(UpdateManager.CHECK_UPDATE_SUCCESS);
		// 7, "1.7" and the package URL are the values of the fixed JSON the server sends for
		// ".json" paths.
		assertEquals(7, info[0].getVersion());
		assertEquals("1.7", info[0].getVersionName());
		assertEquals("http://h/a.apk", info[0].getPackageUrl());
	}
}
