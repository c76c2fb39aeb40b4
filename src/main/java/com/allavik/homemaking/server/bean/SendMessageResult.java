/*
 * A read-only reply value: id and createdDate have getters only, and this class never sets them.
 */
package com.allavik.homemaking.server.bean;

/**
 * The server's reply to a sent message: the id and date it gave the message.
 */
public class SendMessageResult {
    private long id;
    private String createdDate;

    public long getId() {
        return id;
    }

    public String getCreatedDate() {
        return createdDate;
    }
}
