/*
 * Abstract event sink paired with an IMQTTBrokerHandler: connection results, connection loss and
 * disconnect, delivery completion, incoming messages as a topic plus raw bytes, and subscribe and
 * unsubscribe results for each topic.
 */
package com.telmeno.naosdk.api;

/**
 * Events of an IMQTTBrokerHandler.
 */
public abstract class IMQTTBrokerHandlerCallback {
    public abstract void onConnectSuccess();

    public abstract void onConnectFailure(String errorMsg);

    public abstract void onConnectionLost(String errorMsg);

    public abstract void onDisconnect();

    public abstract void onDeliveryCompleted();

    public abstract void onMessageArrived(String topic, byte[] content);

    public abstract void onSubscribeSuccess(String topic);

    public abstract void onSubscribeFailure(String topic, String errorMsg);

    public abstract void onUnsubscribeSuccess(String topic);

    public abstract void onUnsubscribeFailure(String topic, String errorMsg);
}
