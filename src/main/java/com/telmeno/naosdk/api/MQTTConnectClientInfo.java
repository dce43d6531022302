/*
 * Immutable bundle of eleven connection values for
 * INAOServiceManager.createMqttBrokerWithCallback, which returns the IMQTTBrokerHandler built from
 * it.
 */
package com.telmeno.naosdk.api;

/**
 * Connection data of the tracking MQTT broker.
 */
public class MQTTConnectClientInfo {
    private final String username;
    private final String password;
    private final String trackingUrl;
    private final int port;
    private final String region;
    private final String host;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final String protocol;
    private final boolean insecure;

    /**
     * Nine of the arguments are strings given by position, so swapping neighbours such as
     * accessKeyId and secretAccessKey compiles without complaint.
     */
    public MQTTConnectClientInfo(String username, String password, String trackingUrl, int port, String region, String host,
                                 String accessKeyId, String secretAccessKey, String sessionToken, String protocol, boolean insecure) {
        this.username = username;
        this.password = password;
        this.trackingUrl = trackingUrl;
        this.port = port;
        this.region = region;
        this.host = host;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.protocol = protocol;
        this.insecure = insecure;
    }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    public int getPort() { return port; }

    public String getHost() { return host; }

    public String getProtocol() { return protocol; }

    public boolean getInsecure() { return insecure; }

    @Override
    public String toString() {
        // Only host, port, protocol and region are printed, so username, password, access keys and
        // session token never appear in this string, e.g. MQTTConnectClientInfo{host=h, port=1,
        // protocol=p, region=r}.
        return "MQTTConnectClientInfo{host=" + host + ", port=" + port + ", protocol=" + protocol + ", region=" + region + "}";
    }
}
