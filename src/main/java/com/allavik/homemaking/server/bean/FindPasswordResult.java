package com.allavik.homemaking.server.bean;

/**
 * The reply to a forgotten-password request: code 1000 means the mail was sent, otherwise
 * description says why not.
 */
public class FindPasswordResult {
    private Integer code;
    private String description;

    public Integer getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
