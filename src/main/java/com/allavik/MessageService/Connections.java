/*
 * Holds every Connection in one process-wide map keyed by Connection.handle(). All access is
 * synchronized on the single instance. Callers that walk the connections get a snapshot copy, so
 * additions and removals during the walk do not touch it.
 */
package com.allavik.MessageService;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * All connections of MessageService, by client handle.
 */
public class Connections {
	private static Connections mInstance;
	private Map<String, Connection> mConnections = new HashMap<String, Connection>();

	private Connections() {
	}

	/**
	 * The context is not kept; the first call creates the instance and every later call returns
	 * it.
	 */
	public static synchronized Connections getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Connections();
		}
		return mInstance;
	}

	/**
	 * A copy, so callers may add or remove connections while walking it.
	 */
	public synchronized Map<String, Connection> getConnections() {
		return new HashMap<String, Connection>(mConnections);
	}

	public synchronized Connection getConnection(String handle) {
		return mConnections.get(handle);
	}

	public synchronized void addConnection(Connection connection) {
		// A connection whose handle is already present replaces the earlier entry.
		mConnections.put(connection.handle(), connection);
	}

	public synchronized void removeConnection(Connection connection) {
		// Removes whatever is stored under this handle, which may be a different Connection object
		// with the same server and client id.
		mConnections.remove(connection.handle());
	}
}
