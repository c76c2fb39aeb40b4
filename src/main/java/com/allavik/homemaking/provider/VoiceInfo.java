/*
 * Holds one cached voice row's id, file path and duration.
 */
package com.allavik.homemaking.provider;

public class VoiceInfo {
    public Long voiceId;
    public String voicePath;
    public Integer voiceDuration;
}
