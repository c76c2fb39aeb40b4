package com.allavik.homemaking.server.bean;

/**
 * A chat group: the conversation that belongs to one order.
 */
public class MessageGroupsV2 {
    private long id;
    private Order careTransInfo;

    public long getId() {
        return id;
    }

    public Order getCareTransInfo() {
        return careTransInfo;
    }
}
