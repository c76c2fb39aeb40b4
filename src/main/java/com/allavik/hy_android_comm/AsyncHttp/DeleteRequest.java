/*
 * Performs HTTP DELETE with Apache HttpClient and reports the status code and body to a listener.
 * request builds the final URL and either queues action 1 with url, header, mainThread and
 * listener, or starts a RequestTask with the same four values; onHandle and
 * RequestTask.doInBackground unpack them in that order and both call httpRequest. The mainThread
 * flag then decides whether the listener runs at once on the worker thread or later on the
 * Handler's thread or in onPostExecute. JSON bodies, file posts and multipart requests only log a
 * message.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.allavik.hy_android_comm.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DeleteRequest extends BaseRequest {
    private static final String TAG = DeleteRequest.class.getName();

    public DeleteRequest(OperalQueue queue) {
        super(queue);
    }

    /**
     * Invoked for queued work; only action 1 is handled and any other action is ignored. The
     * params order must match the mQueue.add calls in request.
     */
    @Override
    public void onHandle(int action, Object... params) {
        switch (action) {
            case 1:
                String url = (String) params[0];
                final Map<String, String> header = (Map<String, String>) params[1];
                boolean mainThread = (Boolean) params[2];
                final OnRequestFinishedListener listener = (OnRequestFinishedListener) params[3];
                final Map<String, Object> result = httpRequest(url, header);
                // true defers the listener to mHandler's thread; result is final so the Runnable
                // can read it.
                if (mainThread) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onRequestFinished((Integer) result.get("statusCode"), (String) result.get("content"));
                        }
                    });
                } else {
                    if (listener != null)
                        listener.onRequestFinished((Integer) result.get("statusCode"), (String) result.get("content"));
                }
                break;
        }
    }

    /**
     * Always returns a map with statusCode (Integer) and content (String). Failures are only
     * logged, leaving statusCode 0 and content holding any lines read before the error.
     */
    private Map<String, Object> httpRequest(String url, Map<String, String> header) {
        LogUtil.debug(TAG, "Request url =====>  " + url);
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        // A new client per call; its connection manager is shut down in finally so sockets are
        // released even after an exception.
        HttpClient httpClient = new DefaultHttpClient(httpParams);

        StringBuilder data = new StringBuilder();
        HttpDelete httpDelete = new HttpDelete(url);

        int statusCode = 0;

        if (header != null) {
            Set<String> keys = header.keySet();
            for (String key : keys) {
                httpDelete.addHeader(key, header.get(key));
            }
        }

        try {
            HttpResponse response = httpClient.execute(httpDelete);
            // A response without an entity is read as an empty stream, giving empty content.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0])));
            String line = reader.readLine();
            // readLine drops line breaks, so a body "a\nb" is stored as "ab".
            while (line != null) {
                data.append(line);
                line = reader.readLine();
            }
            // Read only after the body is fully consumed, so a failure while reading leaves
            // statusCode at 0 even if the server answered.
            statusCode = response.getStatusLine().getStatusCode();
            LogUtil.debug(TAG, "Response statusCode:" + statusCode + "; data =======>  " + data.toString());
            reader.close();
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("statusCode", statusCode);
        result.put("content", data.toString());

        return result;
    }

    @Override
    public void request(String url, Map<String, String> header, boolean mainThread, OnRequestFinishedListener listener) {
        // No query parameters here; the builder only copies url before it is logged and
        // dispatched.
        StringBuilder requestUrl = new StringBuilder(url);
        String sUrl = requestUrl.toString();
        LogUtil.debug(TAG, "Request url =====>  " + sUrl);
        // With a queue the work is handed off as action 1 for onHandle; otherwise a fresh
        // RequestTask is started, since an AsyncTask instance can run only once.
        if (mNeedQueue) {
            mQueue.add(1, sUrl, header, mainThread, listener);
        } else {
            new RequestTask().execute(sUrl, header, mainThread, listener);
        }
    }

    /**
     * Raw AsyncTask carrying the request: doInBackground performs the DELETE and onPostExecute
     * delivers the result on the UI thread when mainThread was true.
     */
    class RequestTask extends AsyncTask {
        /**
         * Set in doInBackground and read later in onPostExecute, so one task instance serves
         * exactly one request.
         */
        private OnRequestFinishedListener mRequestListener;

        @Override
        protected Object doInBackground(Object[] objects) {
            String url = (String) objects[0];
            Map<String, String> header = (Map<String, String>) objects[1];
            boolean mainThread = (Boolean) objects[2];
            mRequestListener = (OnRequestFinishedListener) objects[3];

            Map<String, Object> result = httpRequest(url, header);
            // For false the listener is called on the background thread and null is returned,
            // which stops onPostExecute from calling it a second time.
            if (!mainThread) {
                if (mRequestListener != null) {
                    mRequestListener.onRequestFinished((Integer) result.get("statusCode"), (String) result.get("content"));
                }
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Map<String, Object> result = (Map<String, Object>) o;
            if (result != null && mRequestListener != null) {
                mRequestListener.onRequestFinished((Integer) result.get("statusCode"), (String) result.get("content"));
            }
        }
    }

    @Override
    public void request(String url, Map<String, String> header, Map<String, Object> param, boolean mainThread, OnRequestFinishedListener listener) {
        StringBuilder requestUrl = new StringBuilder(url);
        // Pairs are appended straight after url, in the map's iteration order, with no "?" and each
        // value percent-encoded. For example, url "x?" with {a=1, b=2} gives "x?a=1&b=2". An empty
        // map leaves url unchanged.
        if (param != null) {
            Set<String> keys = param.keySet();
            int i = 0;
            for (String key : keys) {
                if (i == 0) {
                    requestUrl.append(key + "=" + Uri.encode(String.valueOf(param.get(key))));
                } else {
                    requestUrl.append("&" + key + "=" + Uri.encode(String.valueOf(param.get(key))));
                }
                i++;
            }
        }
        String sUrl = requestUrl.toString();
        LogUtil.debug(TAG, "Request url =====>  " + sUrl);
        if (mNeedQueue) {
            mQueue.add(1, sUrl, header, mainThread, listener);
        } else {
            new RequestTask().execute(sUrl, header, mainThread, listener);
        }
    }

    @Override
    public void request(String url, Map<String, String> header, String json, boolean mainThread, OnRequestFinishedListener listener) {
        LogUtil.info(TAG, "Param json is not support");
    }

    @Override
    public void postFiles(String url, Map<String, String> header, Map<String, FileInfo> files, boolean mainThread, OnRequestFinishedListener listener) {
        LogUtil.info(TAG, "Post files is not support");
    }

    @Override
    public void multiRequest(String url, Map<String, String> header, Map<String, Object> param, Map<String, FileInfo> files, boolean mainThread, OnRequestFinishedListener listener) {
        LogUtil.info(TAG, "Multi request is not support");
    }

}
