/*
 * Hands out HTTP request objects by method name, matched case-insensitively. createRequest builds
 * a fresh asynchronous GET or POST object on each call, while shareRequest and shareRequestSync
 * lazily create one object per method in static fields and return that same object on every later
 * call.
 */
package com.allavik.hy_android_comm.AsyncHttp;

public class AsyncHttp {

    private static RequestAsync mGetRequest;
    private static RequestAsync mPostRequest;
    private static RequestAsync mDeleteRequest;
    private static RequestSync mGetRequestSync;
    private static RequestSync mPostRequestSync;

    /**
     * Returns null for any method other than GET or POST, DELETE included; a null method throws
     * NullPointerException from equalsIgnoreCase.
     */
    public static RequestAsync createRequest(String requestMethod, OperalQueue queue) {
        RequestAsync request = null;

        if (requestMethod.equalsIgnoreCase("GET")) {
            request = new GetRequestAsync(queue);
        } else if (requestMethod.equalsIgnoreCase("POST")) {
            request = new PostRequestAsync(queue);
        }

        return request;
    }

    /**
     * The queue is used only when a method's object is first built; later calls get the cached
     * object and their queue argument is ignored. Unknown methods give null.
     */
    public static RequestAsync shareRequest(String method, OperalQueue queue) {
        RequestAsync request = null;
        if (method.equalsIgnoreCase("GET")) {
            if (mGetRequest == null)
                mGetRequest = new GetRequestAsync(queue);
            request = mGetRequest;
        } else if (method.equalsIgnoreCase("POST")) {
            if (mPostRequest == null)
                mPostRequest = new PostRequestAsync(queue);
            request = mPostRequest;
        } else if (method.equalsIgnoreCase("DELETE")) {
            if (mDeleteRequest == null)
                mDeleteRequest = new DeleteRequestAsync(queue);
            request = mDeleteRequest;
        }
        return request;
    }

    public static RequestSync shareRequestSync(String method) {
        RequestSync request = null;
        if (method.equalsIgnoreCase("GET")) {
            if (mGetRequestSync == null)
                mGetRequestSync = new GetRequestSync();
            request = mGetRequestSync;
        } else if (method.equalsIgnoreCase("POST")) {
            if (mPostRequestSync == null)
                mPostRequestSync = new PostRequestSync();
            request = mPostRequestSync;
        }
        return request;
    }
}
