package com.telmeno.naosdk.api;

/**
 * A connection to an MQTT broker, made by INAOServiceManager.createMqttBrokerWithCallback.
 */
public abstract class IMQTTBrokerHandler {
    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract void subscribe(String topic);

    public abstract void unsubscribe(String topic);
}
