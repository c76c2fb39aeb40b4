package com.allavik.homemaking.server.bean;

/**
 * An entry of the first message list version. Nothing reads its content.
 */
public class MessageRecord {
}
