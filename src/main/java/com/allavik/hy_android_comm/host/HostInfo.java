/*
 * Plain bean of four endpoints named static, rest, web and mqtt, each a host with its port.
 */
package com.allavik.hy_android_comm.host;

/**
 * Server addresses, kept as JSON in the host file on external storage.
 */
public class HostInfo {
	/**
	 * The setters check nothing; an unset host reads null and an unset port reads 0.
	 */
	private String staticHost;
	/**
	 * Ports are plain ints, so a value outside 1 to 65535 is stored as given.
	 */
	private int staticPort;
	private String restHost;
	private int restPort;
	private String webHost;
	private int webPort;
	private String mqttHost;
	private int mqttPort;

	public String getStaticHost() {
		return staticHost;
	}

	public void setStaticHost(String staticHost) {
		this.staticHost = staticHost;
	}

	public int getStaticPort() {
		return staticPort;
	}

	public void setStaticPort(int staticPort) {
		this.staticPort = staticPort;
	}

	public String getRestHost() {
		return restHost;
	}

	public void setRestHost(String restHost) {
		this.restHost = restHost;
	}

	public int getRestPort() {
		return restPort;
	}

	public void setRestPort(int restPort) {
		this.restPort = restPort;
	}

	public String getWebHost() {
		return webHost;
	}

	public void setWebHost(String webHost) {
		this.webHost = webHost;
	}

	public int getWebPort() {
		return webPort;
	}

	public void setWebPort(int webPort) {
		this.webPort = webPort;
	}

	public String getMqttHost() {
		return mqttHost;
	}

	public void setMqttHost(String mqttHost) {
		this.mqttHost = mqttHost;
	}

	public int getMqttPort() {
		return mqttPort;
	}

	public void setMqttPort(int mqttPort) {
		this.mqttPort = mqttPort;
	}
}
