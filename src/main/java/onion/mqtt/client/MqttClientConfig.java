/*
 * Mutable holder of connection settings, filled in through setters after construction and read
 * back through getters. No setter validates or copies its argument, so any field never set reads
 * back as null.
 */
package onion.mqtt.client;

import onion.mqtt.client.listener.IMqttClientMessageListener;

/**
 * Where the client connects, the clientId it sends in CONNECT and the listener of incoming PUBLISH.
 */
public class MqttClientConfig {

    private String host;
    /**
     * Boxed Integer, so an unset port reads as null, not zero.
     */
    private Integer port;
    private String clientId;
    private IMqttClientMessageListener listener;

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public IMqttClientMessageListener getListener() {
        return this.listener;
    }

    public void setListener(IMqttClientMessageListener listener) {
        this.listener = listener;
    }
}
