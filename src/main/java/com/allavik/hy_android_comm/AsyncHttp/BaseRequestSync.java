/*
 * Blocking counterpart of the request bases: each RequestSync method here returns null, so a
 * subclass overrides only the shapes it supports and the rest answer null.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import java.util.Map;

public abstract class BaseRequestSync implements RequestSync {
    /**
     * Millisecond limits of 10 seconds, matching the asynchronous bases.
     */
    public static final int REQUEST_TIMEOUT = 10000;
    public static final int SO_TIMEOUT = 10000;

    @Override
    public Map<String, Object> request(String url, Map<String, String> header) {
        return null;
    }

    @Override
    public Map<String, Object> request(String url, Map<String, String> header, Map<String, Object> param) {
        return null;
    }

    @Override
    public Map<String, Object> request(String url, Map<String, String> header, String json) {
        return null;
    }

    @Override
    public Map<String, Object> postFiles(String url, Map<String, String> header, Map<String, FileInfo> files) {
        return null;
    }

    @Override
    public Map<String, Object> multiRequest(String url, Map<String, String> header, Map<String, Object> param, Map<String, FileInfo> files) {
        return null;
    }
}
