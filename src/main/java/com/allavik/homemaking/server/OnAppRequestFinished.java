/*
 * Callback through which AppServer delivers each request's status, message and result.
 */
package com.allavik.homemaking.server;

public interface OnAppRequestFinished {
    void onAppRequestFinished(int status, String msg, Object data);
}
