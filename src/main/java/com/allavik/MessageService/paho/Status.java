package com.allavik.MessageService.paho;

/**
 * One of these statuses is returned, either stored or passed back to the Activity, for each command
 * you invoke.
 */
public enum Status {
    /**
     * Indicates the command completed successfully.
     */
    OK,
    /**
     * Indicates the command failed.
     */
    ERROR,
    /**
     * Nothing to report.
     */
    NO_RESULT
}
