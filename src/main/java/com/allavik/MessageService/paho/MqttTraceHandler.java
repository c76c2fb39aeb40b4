package com.allavik.MessageService.paho;

/**
 * Receives debug, error and exception traces.
 */
public interface MqttTraceHandler {

	/**
	 * The tag names the source of the trace; the message holds its text.
	 */
	public void traceDebug(String tag, String message);

	public void traceError(String tag, String message);

	public void traceException(String tag, String message, Exception e);
}
