package com.telmeno.naosdk.core;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.IMQTTBrokerHandler;
import com.telmeno.naosdk.api.IMQTTBrokerHandlerCallback;
import com.telmeno.naosdk.api.MQTTConnectClientInfo;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Part of the STAND-IN core (see NaoCore): the core's MQTT broker connection, handed on to the
 * Eclipse Paho client. Connects at once to the info's host when it is a whole URI, else to
 * <protocol>://<host>:<port> ("tcp" unless the info names "ssl"/"wss"/"ws"), with the user name
 * and password when given.
 */
public class PahoBrokerHandler extends IMQTTBrokerHandler {
    private final IMQTTBrokerHandlerCallback callback;
    private MqttAsyncClient client;

    public PahoBrokerHandler(MQTTConnectClientInfo info, final IMQTTBrokerHandlerCallback callback) {
        this.callback = callback;
        String protocol = info.getProtocol() == null || info.getProtocol().isEmpty() ? "tcp" : info.getProtocol();
        if (!protocol.equals("ssl") && !protocol.equals("ws") && !protocol.equals("wss")) {
            protocol = "tcp";
        }
        try {
            // The site's settings give the host either as a whole URI or as a bare host name.
            String host = info.getHost() == null ? "" : info.getHost();
            String uri = host.contains("://") ? host : protocol + "://" + host + (host.contains(":") ? "" : ":" + info.getPort());
            client = new MqttAsyncClient(uri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    callback.onConnectionLost(String.valueOf(cause));
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    callback.onMessageArrived(topic, message.getPayload());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    callback.onDeliveryCompleted();
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            if (info.getUsername() != null && !info.getUsername().isEmpty()) {
                options.setUserName(info.getUsername());
                options.setPassword(info.getPassword() == null ? new char[0] : info.getPassword().toCharArray());
            }
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.onConnectSuccess();
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    callback.onConnectFailure(String.valueOf(exception));
                }
            });
        } catch (MqttException | IllegalArgumentException e) {
            Log.alwaysWarn("PahoBrokerHandler", "connect: " + e);
            callback.onConnectFailure(String.valueOf(e));
        }
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public void disconnect() {
        try {
            client.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.onDisconnect();
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    callback.onDisconnect();
                }
            });
        } catch (MqttException e) {
            callback.onDisconnect();
        }
    }

    @Override
    public void subscribe(final String topic) {
        try {
            client.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.onSubscribeSuccess(topic);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    callback.onSubscribeFailure(topic, String.valueOf(exception));
                }
            });
        } catch (MqttException e) {
            callback.onSubscribeFailure(topic, String.valueOf(e));
        }
    }

    @Override
    public void unsubscribe(final String topic) {
        try {
            client.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.onUnsubscribeSuccess(topic);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    callback.onUnsubscribeFailure(topic, String.valueOf(exception));
                }
            });
        } catch (MqttException e) {
            callback.onUnsubscribeFailure(topic, String.valueOf(e));
        }
    }
}
