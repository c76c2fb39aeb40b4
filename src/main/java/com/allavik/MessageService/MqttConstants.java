package com.allavik.MessageService;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Constants used to interact with the Bundle used in the plugin. Having them here helps avoid
 * typo's.
 */
public class MqttConstants {
    /**
     * TAG used for debugging.
     */
    static final String TAG = "MQTT Android";
    /**
     * The key used in storing the Connections in an {@link Intent}
     */
    static final String connections = "connections";
    /**
     * The key used in storing the Client ID in an {@link Intent}
     */
    static final String clientId = "clientId";
    /**
     * The key used in storing the action of the {@link Intent}
     */
    static final String action = "action";
    /**
     * The key used in storing the Server in an {@link Intent}
     */
    static final String server = "server";
    /**
     * The key used in storing the Port in an {@link Intent}
     */
    static final String port = "port";
    /**
     * The default port, used if not supplied in an {@link Intent}
     */
    static final int defaultPort = 1883;
    /**
     * The key used in storing the Username in an {@link Intent}
     */
    static final String username = "username";
    /**
     * The key used in storing the Password in an {@link Intent}
     */
    static final String password = "password";
    /**
     * The key used in storing the flag for SSL.
     */
    static final String ssl = "ssl";
    /**
     * The default SSL flag is false(not-used).
     */
    static final boolean defaultSsl = false;
    /**
     * The key used in storing the timeout in an {@link Intent}
     */
    static final String timeout = "timeout";
    /**
     * The key used in storing the keep alive in an {@link Intent}
     */
    static final String keepalive = "keepalive";
    /**
     * The default keep alive, used if not supplied in an {@link Intent}
     */
    static final int defaultKeepAlive = 900;
    /**
     * The default timeout, used if not supplied in an {@link Intent}
     */
    static final int defaultTimeOut = 3000;
    /**
     * The key used in storing a Connections History ArrayList in an {@link Intent}.
     */
    static final String history = "history";
    /**
     * The key used in a Connections History ArrayList to hold the MQTT Message Flow History in a
     * connection string
     */
    static final String historyProperty = "history";
    /**
     * The key used in a Connections History ArrayList to hold the current state of the MQTT
     * connection in a connection string
     */
    static final String ConnectionStatusProperty = "connectionStatus";
    /**
     * The key used in storing the Topic in an {@link Intent}
     */
    static final String topic = "topic";
    /**
     * The key used in storing the QoS in an {@link Intent}
     */
    static final String qos = "qos";
    /**
     * The default QoS is 0.
     */
    static final int defaultQos = 0;
    /**
     * The key used in storing the retain in an {@link Intent}
     */
    static final String retained = "retained";
    /**
     * The default retain is false.
     */
    static final boolean defaultRetained = false;
    /**
     * The key used in storing the message in an {@link Intent}
     */
    static final String message = "message";
    /**
     * The default last will message, if none supplied.
     */
    static final MqttMessage defaultLastWill = null;
    /**
     * The key used in storing the cleanSession flag in an {@link Intent}
     */
    static final String cleanSession = "cleanSession";
    /**
     * An empty string.
     */
    static final String empty = new String();
    /**
     * A space character.
     */
    static final String space = " ";

    /* Possible actions that could be found within the Intent */
    /**
     * The <code>int</code> identifier for connect actions.
     */
    static final int connect = 0;
    /**
     * The <code>int</code> identifier for advancedConnect actions.
     */
    static final int advancedConnect = 1;
    /**
     * The <code>int</code> identifier for lastWill actions.
     */
    static final int lastWill = 2;
    /**
     * The <code>int</code> identifier for showHistory actions.
     */
    static final int showHistory = 3;
}
