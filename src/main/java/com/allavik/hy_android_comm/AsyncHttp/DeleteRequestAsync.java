/*
 * Sends HTTP DELETE requests through Apache HttpClient for the RequestAsync contract and hands the
 * status code and body to OnRequestFinishedListener; AsyncHttp.shareRequest returns one shared
 * instance for "DELETE". Both request overloads build a URL, then either push action 1 with url,
 * header, mainThread and listener onto the queue, read back in that order by onHandle, or run a
 * RequestTask that reads the same four values. Either path ends in httpRequest. JSON, file and
 * multipart calls and download do nothing beyond logging or returning.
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

public class DeleteRequestAsync extends BaseRequestAsync {
    private static final String TAG = DeleteRequestAsync.class.getName();

    public DeleteRequestAsync(OperalQueue queue) {
        super(queue);
    }

    /**
     * Queue callback: handles action 1 only, running the DELETE synchronously on the thread that
     * calls onHandle.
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
                // When true the listener runs later on mHandler's Looper thread; when false it
                // runs immediately on this thread.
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
     * Builds a fresh client limited by REQUEST_TIMEOUT and SO_TIMEOUT, adds headers, executes, and
     * always returns statusCode and content. Errors are logged, not thrown: for an unreachable
     * host the result is statusCode 0 with empty content.
     */
    private Map<String, Object> httpRequest(String url, Map<String, String> header) {
        LogUtil.debug(TAG, "Request url =====>  " + url);
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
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
            // A null entity is replaced by an empty byte stream so the read loop below still runs
            // and yields empty content.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0])));
            String line = reader.readLine();
            // Lines are joined with no separator; a two-line body "ok" and "done" gives "okdone".
            while (line != null) {
                data.append(line);
                line = reader.readLine();
            }
            // Taken after the read, so an IOException mid-body leaves it 0 while data keeps any
            // partial text.
            statusCode = response.getStatusLine().getStatusCode();
            LogUtil.debug(TAG, "Response statusCode:" + statusCode + "; data =======>  " + data.toString());
            reader.close();
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // Runs on success and failure alike, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("statusCode", statusCode);
        result.put("content", data.toString());

        return result;
    }

    @Override
    public void request(String url, Map<String, String> header, boolean mainThread, OnRequestFinishedListener listener) {
        // Plain URL form; the builder adds nothing before the request is dispatched.
        StringBuilder requestUrl = new StringBuilder(url);
        String sUrl = requestUrl.toString();
        LogUtil.debug(TAG, "Request url =====>  " + sUrl);
        // Queue present: enqueue as action 1 for onHandle. Otherwise a new RequestTask per call,
        // because an AsyncTask executes once.
        if (mNeedQueue) {
            mQueue.add(1, sUrl, header, mainThread, listener);
        } else {
            new RequestTask().execute(sUrl, header, mainThread, listener);
        }
    }

    /**
     * Untyped AsyncTask whose Object[] holds url, header, mainThread and listener in that order.
     */
    class RequestTask extends AsyncTask {
        private OnRequestFinishedListener mRequestListener;

        @Override
        protected Object doInBackground(Object[] objects) {
            String url = (String) objects[0];
            Map<String, String> header = (Map<String, String>) objects[1];
            boolean mainThread = (Boolean) objects[2];
            // Kept as a field because onPostExecute receives only the result, not the original
            // arguments.
            mRequestListener = (OnRequestFinishedListener) objects[3];

            Map<String, Object> result = httpRequest(url, header);
            // Background delivery: invoke now and return null so onPostExecute, which checks for
            // null, stays silent.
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
        // Keys are joined with "&" after url without a separator; values are percent-encoded. With
        // {id=5}, url "d?" becomes "d?id=5". A null param sends url as is.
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

    /**
     * Empty body: no request is made and listener is never called.
     */
    @Override
    public void download(String url, String path, Map<String, String> header, boolean mainThread, OnRequestFinishedListener listener) {
    }
}
