/*
 * Mutable holder for one chat message, with a getter and setter for each field, so the same object
 * can be filled from incoming data or built up field by field. SignAction builds itself from an
 * action message by reading action, contentText, latitude, longitude and actionTargetId.
 */
package com.allavik.homemaking.service;

/**
 * One chat message, as the server sends it over MQTT and in message lists, and as the app posts
 * it. messageType: 1 text, 2 action, 3 image, 4 voice. clientTimpstamp (spelled as the server
 * names it) is the sender's clock in ms, used to match the server's reply to the sent message.
 */
public class MessageEntity {
    /**
     * A primitive long, so an entity whose id was never set reads 0.
     */
    private long id;
    private int messageType;
    private long fromUserId;
    private String fromDisplayName;
    private long toGroupId;
    private String contentText;
    private String contentUrl;
    private String contentImageUrl;
    private String contentImageThumbUrl;
    /**
     * latitude and longitude are primitives and read 0 when no position was set.
     */
    private double latitude;
    private double longitude;
    /**
     * Voice id and length are boxed, so they can be null when a message has no voice part. Callers
     * that unbox them must check for null first.
     */
    private Long messageVoiceId;
    private Integer messageVoiceLength;
    /**
     * action and actionTargetId are primitives. SignAction turns actionTargetId into its taskId
     * string, so an unset target gives the task id "0".
     */
    private int action;
    private long actionTargetId;
    /**
     * Kept as the raw string; nothing in this class parses it.
     */
    private String createdDate;
    /**
     * A long, so full millisecond clock values fit; an int would overflow after about 24.8 days'
     * worth of milliseconds.
     */
    private long clientTimpstamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public long getToGroupId() {
        return toGroupId;
    }

    public void setToGroupId(long toGroupId) {
        this.toGroupId = toGroupId;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContentImageUrl() {
        return contentImageUrl;
    }

    public void setContentImageUrl(String contentImageUrl) {
        this.contentImageUrl = contentImageUrl;
    }

    public String getContentImageThumbUrl() {
        return contentImageThumbUrl;
    }

    public void setContentImageThumbUrl(String contentImageThumbUrl) {
        this.contentImageThumbUrl = contentImageThumbUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Long getMessageVoiceId() {
        return messageVoiceId;
    }

    public void setMessageVoiceId(Long messageVoiceId) {
        this.messageVoiceId = messageVoiceId;
    }

    public Integer getMessageVoiceLength() {
        return messageVoiceLength;
    }

    public void setMessageVoiceLength(Integer messageVoiceLength) {
        this.messageVoiceLength = messageVoiceLength;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getActionTargetId() {
        return actionTargetId;
    }

    public void setActionTargetId(long actionTargetId) {
        this.actionTargetId = actionTargetId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public long getClientTimpstamp() {
        return clientTimpstamp;
    }

    public void setClientTimpstamp(long clientTimpstamp) {
        this.clientTimpstamp = clientTimpstamp;
    }
}
