/*
 * Pairs one MessageGroupsV2 with a list of MessageEntity values; both fields have getters only, so
 * this class never sets, copies or changes them.
 */
package com.allavik.homemaking.server.bean;

import com.allavik.homemaking.service.MessageEntity;

import java.util.List;

/**
 * The customer-service conversation: its group and a page of its messages.
 */
public class ServiceMessage {
    private MessageGroupsV2 messageGroup;
    private List<MessageEntity> messageList;

    public MessageGroupsV2 getMessageGroup() {
        return messageGroup;
    }

    public List<MessageEntity> getMessageList() {
        return messageList;
    }
}
