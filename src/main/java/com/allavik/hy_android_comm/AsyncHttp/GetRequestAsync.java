/*
 * Runs HTTP GET calls and file downloads off the caller's thread. The header-only and params
 * request() overloads either queue the call on the shared OperalQueue under ACTION_GET, to be
 * delivered later to onHandle, or run it on a new RequestTask when mNeedQueue is false. Both paths
 * end in httpRequest and pass its status code and body to the listener. Every download runs on a
 * DownloadTask that calls downloadFile. The mainThread flag decides whether the listener is called
 * straight from the worker thread or later through mHandler or onPostExecute.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.net.Uri;
import android.os.AsyncTask;

import com.allavik.hy_android_comm.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Issues GET requests and file downloads. Plain GET calls either go through the shared queue under
 * tag ACTION_GET or run on their own AsyncTask. The JSON, file-post and multipart variants only log.
 */
public class GetRequestAsync extends BaseRequestAsync {
    private final static String TAG = GetRequestAsync.class.getName();

    public GetRequestAsync(OperalQueue queue) {
        super(queue);
    }

    @Override
    public void onHandle(int type, Object... objects) {
        // Only tag ACTION_GET is handled here. The argument order must match what request() passes to
        // mQueue.add: url, header, mainThread, listener.
        if (type == RequestConstants.ACTION_GET) {
            String url = (String) objects[0];
            Map<String, String> header = (Map<String, String>) objects[1];
            boolean mainThread = (Boolean) objects[2];
            final OnRequestFinishedListener listener = (OnRequestFinishedListener) objects[3];
            // The request runs synchronously on the queue's thread; result is final so the
            // Runnable posted below can still read it after this method returns.
            final Map<String, Object> result = this.httpRequest(url, header);

            // With mainThread set, delivery is handed to mHandler, so the listener runs on that
            // handler's thread instead of the queue thread.
            if (mainThread) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRequestFinished((Integer)result.get("statusCode"), (String)result.get("content"));
                        }
                    }
                });
            } else if (listener != null) {
                listener.onRequestFinished((Integer)result.get("statusCode"), (String)result.get("content"));
            }
        }
    }

    /**
     * Builds a fresh DefaultHttpClient per call, adds each header entry to the GET and reads the
     * whole body line by line. The returned map holds "statusCode" and "content"; on a protocol or
     * I/O error the status stays 0 and content holds whatever was read before the failure, often
     * "". readLine strips line terminators, so a body "a\nb" comes back as "ab".
     */
    static Map<String, Object> httpRequest(String url, Map<String, String> header) {
        LogUtil.debug(TAG, "Request url =====>  " + url);

        // 超时设置
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);

        // 设置参数
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        StringBuilder ret = new StringBuilder();
        HttpGet get = new HttpGet(url);
        int statusCode = 0;
        if (header != null) {
            for (String key : header.keySet()) {
                get.addHeader(key, header.get(key));
            }
        }

        try {
            HttpResponse response = httpClient.execute(get);
            // A response without an entity is read from an empty stream, giving content "". The
            // reader decodes with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0])));
            String line = in.readLine();
            while (line != null) {
                ret.append(line);
                line = in.readLine();
            }
            // The status is read only after the body, so an I/O error while reading the body
            // leaves it at 0 even though the server answered.
            statusCode = response.getStatusLine().getStatusCode();
            LogUtil.debug(TAG, "Response statusCode:" + statusCode + "; data =======>  " + ret.toString());
            in.close();
        } catch (ClientProtocolException e) {
            LogUtil.error(TAG, e.toString());
        } catch (IOException e) {
            LogUtil.error(TAG, e.toString());
        } finally {
            // Releases the connections of the client built for this call, on success and on error
            // alike.
            httpClient.getConnectionManager().shutdown();
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("statusCode", Integer.valueOf(statusCode));
        result.put("content", ret.toString());
        return result;
    }

    @Override
    public void request(final String url, Map<String, String> header, boolean mainThread, final OnRequestFinishedListener listener) {
        if (mNeedQueue) {
            mQueue.add(RequestConstants.ACTION_GET, url, header, mainThread, listener);
        } else {
            (new RequestTask()).execute(url, header, mainThread, listener);
        }
    }

    @Override
    public void request(String url, Map<String, String> header, Map<String, Object> params, boolean mainThread, OnRequestFinishedListener listener) {
        StringBuilder getUrl = new StringBuilder(url);
        if (params != null) {
            int index = 0;
            for (String key : params.keySet()) {
                if (index == 0) {
                    getUrl.append(key + "=" + Uri.encode(String.valueOf(params.get(key))));
                } else {
                    getUrl.append("&" + key + "=" + Uri.encode(String.valueOf(params.get(key))));
                }
                index++;
            }
        }
        url = getUrl.toString();
        if (mNeedQueue) {
            mQueue.add(RequestConstants.ACTION_GET, url, header, mainThread, listener);
        } else {
            (new RequestTask()).execute(url, header, mainThread, listener);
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
    public void multiRequest(String url, Map<String, String> header, Map<String, Object> params, Map<String, FileInfo> files, boolean mainThread, OnRequestFinishedListener listener) {
        LogUtil.info(TAG, "Multi request is not support");
    }

    /**
     * Ignores mNeedQueue: every download runs on its own DownloadTask.
     */
    @Override
    public void download(String url, String savePath, Map<String, String> header, boolean mainThread, OnRequestFinishedListener listener) {
        (new DownloadTask()).execute(url, savePath, header, mainThread, listener);
    }

    /**
     * Streams the response body into savePath in 4096-byte chunks. It returns savePath on success,
     * or null on a malformed URL or any I/O error. Streams and the connection are closed in
     * finally either way.
     */
    private String downloadFile(String urlPath, String savePath, Map<String, String> header) {
        String fileUrl = null;
        URL url = null;
        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream in = null;
        try {
            url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(SO_TIMEOUT);
            if (header != null) {
                for (String key : header.keySet()) {
                    conn.addRequestProperty(key, header.get(key));
                }
            }
            // The input stream is opened before the old file is deleted, so a failed connection
            // leaves any existing file at savePath untouched.
            File file = new File(savePath);
            in = conn.getInputStream();
            // 删除同名文件
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            os = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int ret = in.read(buf);
            // read returns -1 at end of stream, which ends the loop.
            while (ret > 0) {
                os.write(buf, 0, ret);
                ret = in.read(buf);
            }
            os.flush();
            fileUrl = savePath;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            fileUrl = null;
        } catch (IOException e) {
            e.printStackTrace();
            fileUrl = null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return fileUrl;
    }

    /**
     * Downloads on an AsyncTask worker thread. The listener gets REQUEST_SUCCESS with the saved
     * path, or 400 with null content on failure. mMainThread and mRequestListener are set in
     * doInBackground and read in onPostExecute, relying on AsyncTask to make those writes visible
     * there.
     */
    class DownloadTask extends AsyncTask {
        private OnRequestFinishedListener mRequestListener;
        private boolean mMainThread;

        @Override
        protected Object doInBackground(Object[] objects) {
            String fileUrl = null;
            String urlPath = (String)objects[0];
            String savePath = (String)objects[1];
            Map<String, String> header = (Map<String, String>)objects[2];
            mMainThread = (Boolean)objects[3];
            mRequestListener = (OnRequestFinishedListener)objects[4];
            fileUrl = downloadFile(urlPath, savePath, header);
            // Without mainThread the listener is called here on the worker thread and null is
            // returned, so onPostExecute has nothing to deliver.
            if (!mMainThread) {
                if (mRequestListener != null) {
                    if (fileUrl == null) {
                        mRequestListener.onRequestFinished(400, null);
                    } else {
                        mRequestListener.onRequestFinished(REQUEST_SUCCESS, fileUrl);
                    }
                }
                fileUrl = null;
            }
            return fileUrl;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String fileUrl = (String)o;
            if (mMainThread && mRequestListener != null) {
                if (fileUrl == null) {
                    mRequestListener.onRequestFinished(400, null);
                } else {
                    mRequestListener.onRequestFinished(REQUEST_SUCCESS, fileUrl);
                }
            }
        }
    }
    /**
     * Runs httpRequest on an AsyncTask worker thread for the unqueued path; its slot order matches
     * onHandle's.
     */
    class RequestTask extends AsyncTask {
        private OnRequestFinishedListener mRequestListener;

        @Override
        protected Object doInBackground(Object[] objects) {
            Map<String, Object> result = null;
            String url = (String) objects[0];
            Map<String, String> header = (Map<String, String>) objects[1];
            boolean mainThread = (Boolean) objects[2];
            mRequestListener = (OnRequestFinishedListener) objects[3];
            result = GetRequestAsync.this.httpRequest(url, header);
            // Null is returned once the worker thread has delivered, which keeps onPostExecute
            // from calling the listener a second time.
            if (!mainThread) {
                if (mRequestListener != null) {
                    mRequestListener.onRequestFinished((Integer)result.get("statusCode"), (String)result.get("content"));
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
                mRequestListener.onRequestFinished((Integer)result.get("statusCode"), (String)result.get("content"));
            }
        }
    }
}
