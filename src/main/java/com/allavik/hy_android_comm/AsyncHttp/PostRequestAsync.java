/*
 * Sends HTTP POSTs with four kinds of body: form, JSON, files, and form plus files, each marked by
 * a POST_TYPE constant in argument slot 0. Each public method packs the same slots (type, url,
 * header, mainThread, listener, then the body arguments). It either queues them under ACTION_POST
 * for onHandle, or runs them on a new RequestTask when mNeedQueue is false. Both paths call
 * httpPost, which picks the sender by type. The mainThread flag decides whether the listener runs
 * on the worker thread or is handed back through mHandler or onPostExecute.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.os.AsyncTask;
import android.util.Log;

import com.allavik.hy_android_comm.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends form, JSON, file and form-plus-file POSTs under queue tag ACTION_POST. The plain request() only logs
 * and download() does nothing.
 */
public class PostRequestAsync extends BaseRequestAsync {
    private static final String TAG = PostRequestAsync.class.getName();

    /**
     * Tag values written into slot 0 by the public methods and matched in httpPost's switch; they
     * only need to differ from one another.
     */
    private static final int POST_TYPE_FORM = 1;
    private static final int POST_TYPE_FILES = 2;
    private static final int POST_TYPE_FORM_FILES = 3;
    private static final int POST_TYPE_JSON = 4;

    public PostRequestAsync(OperalQueue queue) {
        super(queue);
    }

    @Override
    public void request(String url, Map<String, String> header, boolean mainThread, OnRequestFinishedListener listener) {
        LogUtil.info(TAG, "Simple request is not support");
    }

    @Override
    public void request(String url, Map<String, String> header, Map<String, Object> params, boolean mainThread, OnRequestFinishedListener listener) {
        if (mNeedQueue) {
            mQueue.add(RequestConstants.ACTION_POST, POST_TYPE_FORM, url, header, mainThread, listener, params);
        } else {
            (new RequestTask()).execute(POST_TYPE_FORM, url, header, mainThread, listener, params);
        }
    }

    @Override
    public void request(String url, Map<String, String> header, String json, boolean mainThread, OnRequestFinishedListener listener) {
        if (mNeedQueue) {
            mQueue.add(RequestConstants.ACTION_POST, POST_TYPE_JSON, url, header, mainThread, listener, json);
        } else {
            (new RequestTask()).execute(POST_TYPE_JSON, url, header, mainThread, listener, json);
        }
    }

    @Override
    public void postFiles(String url, Map<String, String> header, Map<String, FileInfo> files, boolean mainThread, OnRequestFinishedListener listener) {
        if (mNeedQueue) {
            mQueue.add(RequestConstants.ACTION_POST, POST_TYPE_FILES, url, header, mainThread, listener, files);
        } else {
            (new RequestTask()).execute(POST_TYPE_FILES, url, header, mainThread, listener, files);
        }
    }

    @Override
    public void multiRequest(String url, Map<String, String> header, Map<String, Object> params, Map<String, FileInfo> files, boolean mainThread, OnRequestFinishedListener listener) {
        if (mNeedQueue) {
            // Only this layout fills slot 6: params go to slot 5 and files to slot 6, matching the
            // POST_TYPE_FORM_FILES case.
            mQueue.add(RequestConstants.ACTION_POST, POST_TYPE_FORM_FILES, url, header, mainThread, listener, params, files);
        } else {
            (new RequestTask()).execute(POST_TYPE_FORM_FILES, url, header, mainThread, listener, params, files);
        }
    }

    /**
     * Makes no request and never calls the listener.
     */
    @Override
    public void download(String url, String savePath, Map<String, String> header, boolean mainThread, OnRequestFinishedListener listener) {

    }

    @Override
    public void onHandle(int type, Object... objects) {
        if (type == RequestConstants.ACTION_POST) {
            // Slots 3 and 4 are read here, while httpPost reads slots 0 to 2 and the body slots
            // from the same array, so objects must keep the layout built by the public methods.
            boolean mainThread = (Boolean) objects[3];
            final OnRequestFinishedListener listener = (OnRequestFinishedListener) objects[4];
            // Runs synchronously on the queue thread; result is final so the Runnable posted below
            // can use it.
            final Map<String, Object> result = this.httpPost(objects);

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
     * Turns each param into a FormData entry and posts FormData's string form as a UTF-8 body with
     * a urlencoded content type. Caller headers are added after the fixed ones, so a caller
     * "Content-Type" goes out as a second header rather than replacing the first. With null params
     * no entries are added. On a protocol or I/O error statusCode stays 0 and content is whatever
     * was read so far.
     */
    static Map<String, Object> httpPostForm(String url, Map<String, String> header, Map<String, Object> params) {
        FormData formData = new FormData();
        if (params != null) {
            Set<String> keys = params.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String) i.next();
                formData.setValue(key, params.get(key));
            }
        }
        String formStr = formData.toString();

        int statusCode = 0;
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        StringBuilder ret = new StringBuilder();
        HttpPost post = null;
        try {
            post = new HttpPost(url);
            post.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // This goes out as its own header named charset, not as a parameter of Content-Type.
            post.addHeader("charset", "UTF-8");
            if (header != null) {
                for (String key : header.keySet()) {
                    post.addHeader(key, header.get(key));
                }
            }

            post.setEntity(new StringEntity(formStr, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            // Lines are joined without separators, and a response without an entity yields "".
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0])));
            String line = in.readLine();
            while (line != null) {
                ret.append(line);
                line = in.readLine();
            }
            // Read after the body, so a failure while reading the body leaves it at 0.
            statusCode = response.getStatusLine().getStatusCode();
            in.close();
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        LogUtil.debug(TAG, "Response statusCode:" + statusCode + "; data =======>  " + ret.toString());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("statusCode", Integer.valueOf(statusCode));
        result.put("content", ret.toString());
        return result;

    }

    /**
     * Builds a browser-compatible multipart body, with one UTF-8 text part per textParams entry
     * followed by one file part per fileParams entry. It posts that body with the caller's
     * headers. textParams may be null, but fileParams is iterated without a check and must not be
     * null. Values pass through String.valueOf, so a null value is sent as the text "null". Unlike
     * the form and JSON senders, this one decodes the response as UTF-8. Errors are printed and
     * leave statusCode at 0.
     */
    static Map<String, Object> httpPostFiles(String url, Map<String, String> header, Map<String, Object> textParams, Map<String, FileInfo> fileParams) {
        // 使用apache开源项目，该项目可以进行多文件上传。
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        if (header != null) {
            for (String key : header.keySet()) {
                post.addHeader(key, header.get(key));
            }
        }

        // body
        StringBuilder ret = new StringBuilder();
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        int statusCode = 0;
        try {
            // text param
            if (textParams != null) {
                for (Map.Entry<String, Object> entry : textParams.entrySet()) {
                    entity.addPart(entry.getKey(), new StringBody(String.valueOf(entry.getValue()), Charset.forName("UTF-8")));
                }
            }
            // file param
            for (Map.Entry<String, FileInfo> entry : fileParams.entrySet()) {
                FileInfo info = entry.getValue();
                // The map key becomes the part's field name; the FileInfo supplies the file path
                // and the MIME type.
                entity.addPart(entry.getKey(), new FileBody(new File(info.filePath), info.fileType));
            }

            post.setEntity(entity);

            HttpResponse response = httpClient.execute(post);// 发送post请求
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]), "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                ret.append(line);
                line = reader.readLine();
            }
            statusCode = response.getStatusLine().getStatusCode();
            reader.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        LogUtil.debug(TAG, "Response statusCode:" + statusCode + "; data =======>  " + ret.toString());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("statusCode", Integer.valueOf(statusCode));
        result.put("content", ret.toString());
        return result;
    }

    /**
     * Posts json as a UTF-8 body with a JSON content type plus the caller's headers. If json is
     * null the POST goes out with no body. The response is read, joined and mapped as in
     * httpPostForm, and statusCode stays 0 after a protocol or I/O error.
     */
    static Map<String, Object> httpPostJson(String url, Map<String, String> header, String json) {
        HttpClient httpClient = new DefaultHttpClient();
        StringBuilder ret = new StringBuilder();
        HttpPost post = null;
        int statusCode = 0;
        try {
            post = new HttpPost(url);
            post.addHeader("Content-Type", "application/json");
            post.addHeader("charset", "UTF-8");
            if (header != null) {
                for (String key : header.keySet()) {
                    post.addHeader(key, header.get(key));
                }
            }

            if (json != null) {
                post.setEntity(new StringEntity(json, "UTF-8"));
            }

            HttpResponse response = httpClient.execute(post);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0])));
            String line = in.readLine();
            while (line != null) {
                ret.append(line);
                line = in.readLine();
            }
            statusCode = response.getStatusLine().getStatusCode();
            in.close();
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        LogUtil.debug(TAG, "Response statusCode:" + statusCode + "; data =======>  " + ret.toString());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("statusCode", Integer.valueOf(statusCode));
        result.put("content", ret.toString());
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> httpPost(Object... objects) {
        Map<String, Object> result = null;

        int type = (Integer)objects[0];
        String url = (String)objects[1];
        LogUtil.debug(TAG, "Request url =====>  " + url);
        Map<String, String> header = (Map<String, String>)objects[2];
        switch (type) {
            case POST_TYPE_FORM: {
                Map<String, Object> params = (Map<String, Object>)objects[5];
                result = this.httpPostForm(url, header, params);
                break;
            }
            case POST_TYPE_FILES: {
                Map<String, FileInfo> files = (Map<String, FileInfo>)objects[5];
                result = this.httpPostFiles(url, header, null, files);
                break;
            }
            case POST_TYPE_FORM_FILES: {
                Map<String, Object> params = (Map<String, Object>)objects[5];
                Map<String, FileInfo> files = (Map<String, FileInfo>)objects[6];
                result = this.httpPostFiles(url, header, params, files);
                break;
            }
            case POST_TYPE_JSON: {
                String json = (String) objects[5];
                result = this.httpPostJson(url, header, json);
                break;
            }
        }

        return result;
    }

    /**
     * Runs httpPost on an AsyncTask worker thread for the unqueued path. mRequestListener is set
     * in doInBackground and read in onPostExecute, relying on AsyncTask to make that write visible
     * there.
     */
    class RequestTask extends AsyncTask {
        private OnRequestFinishedListener mRequestListener;

        @Override
        protected Object doInBackground(Object[] objects) {
            Map<String, Object> result = null;
            boolean mainThread = (Boolean) objects[3];
            mRequestListener = (OnRequestFinishedListener) objects[4];
            result = PostRequestAsync.this.httpPost(objects);
            // When mainThread is false the listener is called here on the worker thread. Null is
            // then returned so onPostExecute, which runs on the UI thread, skips a second call.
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
