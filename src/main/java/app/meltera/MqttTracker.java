/*
 * Keeps an MQTT tracking connection alive for a TrackableController and batches the incoming
 * payloads. start connects through the NAO service manager, with this object as broker callback,
 * and schedules the flush task; onConnectSuccess then subscribes to the site topic. Connect
 * failures and lost connections trigger a background check that may re-fetch the site's MQTT
 * settings and reconnect after a delay. stop cancels flushing, unsubscribes, disconnects and drops
 * queued payloads.
 */
package app.meltera;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import api.ApiProvider;
import app.auth.MainController;
import app.beacon.SdkConfig;
import app.concurrent.Executors2;
import app.json.JsonHelper;
import app.json.UrlHelper;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.IMQTTBrokerHandler;
import com.telmeno.naosdk.api.IMQTTBrokerHandlerCallback;
import com.telmeno.naosdk.api.MQTTConnectClientInfo;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.msgpack.MessagePack;

/**
 * Receives MQTT payloads on the broker callback thread and only queues them. A periodic flush task
 * decodes them into latestData and hands a copy of that map to the listener on the main thread.
 */
public class MqttTracker extends IMQTTBrokerHandlerCallback {
    interface MessageListener {
        void onDataReceived(Map data);
    }

    /**
     * Period of the flush task in seconds, passed to scheduleAtFixedRate in start.
     */
    private final int intervalSeconds;
    private ScheduledFuture flushFuture;

    private final Runnable flushTask = new PeriodicFlushTask();
    private final MessageListener dataCallback;
    /**
     * Lock-free queue of raw payload byte arrays, shared between the broker callback thread that
     * adds and the scheduled flush task that polls.
     */
    private final Queue pendingMessages = new ConcurrentLinkedQueue();
    private final MessagePack messagePack = new MessagePack();
    /**
     * Rebuilt on every drain, so it never holds tags from an earlier flush.
     */
    private final Map latestData = Collections.synchronizedMap(new HashMap());
    private final SdkConfig settings;
    private final TrackableController host;

    /**
     * Host and time of the last connect attempt; starts with an empty host so the first refresh
     * check passes the host comparison.
     */
    private Pair lastConnection = new Pair("", new Date());

    private IMQTTBrokerHandler brokerHandler;

    public MqttTracker(TrackableController controller, int period, MessageListener listener) {
        host = controller;
        settings = SiteHolder.getInstance().getCurrentSite();
        intervalSeconds = period;
        dataCallback = listener;
    }

    /**
     * Records host and time before connecting so refreshConnectionData can measure the
     * connection's age. A handler is created only when none exists, so a reconnect with new
     * settings depends on disconnectBroker having cleared it first. Any exception is logged and
     * swallowed.
     */
    private void connectBroker() {
        try {
            SdkConfig.MqttConfig data = this.settings.prepare();
            this.lastConnection = new Pair<>(data.getHost(), new Date());
            Log.alwaysError(getClass().getSimpleName(), "[MQTT] MqttConnect >> " + data);
            if (this.brokerHandler == null) {
                MQTTConnectClientInfo info = new MQTTConnectClientInfo(data.getUsername(), data.getPassword(), SettingsHolder.getInstance().getServerConfig().getBaseUrl() + "Tracking", data.getPort(), data.getRegion(), data.getHost(), data.getAccessKeyId(), data.getSecretAccessKey(), data.getSessionToken(), data.getProtocol(), !data.isSecure());
                this.brokerHandler = NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.createMqttBrokerWithCallback(info, this);
                this.host.getDisplayPanel().onQueueCleared();
            }

        } catch (Exception e) {
            Log.alwaysError("TrackableUpdater", "connect error >> " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Reads the field once into a local because callbacks and AsyncTask work may touch it from
     * other threads; when nothing throws, the field is cleared even if the handler was not
     * connected, so the next connect builds a fresh handler.
     */
    private void disconnectBroker() {
        try {
            IMQTTBrokerHandler handler = brokerHandler;
            if (handler != null && handler.isConnected()) {
                brokerHandler.disconnect();
            }
            brokerHandler = null;
        } catch (Exception e) {
            Log.alwaysError("TrackableUpdater", "MqttDisconnect >> " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The topic comes from the site settings at call time; without a handler the call does
     * nothing.
     */
    private void subscribeTopics() {
        try {
            IMQTTBrokerHandler handler = brokerHandler;
            if (handler != null) {
                handler.subscribe(settings.prepare().getTopic());
            }
        } catch (Exception e) {
            Log.alwaysError("TrackableUpdater", "subscribe >> " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void unsubscribeTopics() {
        try {
            IMQTTBrokerHandler handler = brokerHandler;
            if (handler != null) {
                handler.unsubscribe(settings.prepare().getTopic());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread because it may do a blocking HTTP fetch. It proceeds only when the
     * site is not secure, the device is online, and the last connect either had no host yet or
     * used the host the site now reports.
     */
    private void refreshConnectionData() {
        try {
            Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] updateConnectionData >> ");
            int siteId = SiteHolder.getInstance().getCurrentSite().existsLocally();
            if (!SiteHolder.getInstance().findSiteById(siteId).prepare().isSecure() && ConnectivityHelper.isOnline(this.host.getContext()) && (((String) this.lastConnection.first).isEmpty() || this.lastConnection.first.equals(SiteHolder.getInstance().findSiteById(siteId).prepare().getHost()))) {
                // only re-fetch the connection data if the last connect is older than 20 minutes
                long minutes = TimeUnit.MILLISECONDS.toMinutes((new Date()).getTime() - ((Date)this.lastConnection.second).getTime());
                // toMinutes truncates, so a connection 20 min 59 s old counts as 20 and is left
                // alone, while a 21-minute-old one triggers the fetch.
                if (minutes > 20L) {
                    String httpContent = ApiProvider.getInstance().getHttpHelper().getText(UrlHelper.siteConfigUrl(siteId));
                    if (!TextUtils.isEmpty(httpContent)) {
                        SdkConfig.MqttConfig data = JsonHelper.parseMqttSiteInfo(new JSONObject(httpContent));
                        if (data != null) {
                            SiteHolder.getInstance().findSiteById(siteId).setMqttConfig(data);
                            // Disconnecting clears the handler so the delayed connect creates a
                            // new one from the updated settings; the reconnect is posted 2000 ms
                            // later, leaving the asynchronous disconnect time to run first.
                            disconnectAsync();
                            Handler handler = new Handler(Looper.getMainLooper());
                            MqttConnectTask connectTask = new MqttConnectTask(this);
                            handler.postDelayed(connectTask, 2000L);
                        }
                    } else {
                        ((MainController.MainView2)this.host.getDisplayPanel().getView()).showToast("onConnectionFailure: Issue getting MqttInfo");
                    }
                }
            }
        } catch (Exception e) {
            Log.alwaysWarn("TrackableUpdater", "updateConnectionData >> error :" + e.getMessage());
        }
    }

    private void scheduleRefresh() {
        Runnable refreshTask = () -> {
            this.refreshConnectionData();
        };
        Executors2.getInstance().getExecutor().submit(refreshTask);
    }

    /**
     * Runs on AsyncTask's default serial executor, so connect, subscribe, unsubscribe and
     * disconnect requests issued through these helpers run one after another in call order.
     */
    void connectAsync() {
        AsyncTask.execute(() -> {
            this.connectBroker();
        });
    }

    void disconnectAsync() {
        AsyncTask.execute(() -> {
            this.disconnectBroker();
        });
    }

    /**
     * Copies the field into a local so a concurrent disconnect nulling it cannot cause a null
     * dereference between the check and the call.
     */
    public boolean isConnected() {
        IMQTTBrokerHandler handler = brokerHandler;
        return handler != null && handler.isConnected();
    }

    /**
     * Clears the display panel queue and hands recovery to the background settings check.
     */
    @Override
    public void onConnectFailure(String errorMsg) {
        host.getDisplayPanel().onQueueCleared();
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onConnectFailure >> ");
        scheduleRefresh();
    }



    @Override
    public void onConnectSuccess() {
        subscribeAsync();
        host.getDisplayPanel().onQueueCleared();
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onConnectSuccess >> ");
    }

    /**
     * Re-subscribes on the existing handler and also schedules the settings check, which may
     * rebuild the connection.
     */
    @Override
    public void onConnectionLost(String errorMsg) {
        subscribeAsync();
        host.getDisplayPanel().onQueueCleared();
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onConnectionLost >> ");
        scheduleRefresh();
    }

    @Override
    public void onDeliveryCompleted() {
    }

    @Override
    public void onDisconnect() {
        host.getDisplayPanel().onQueueCleared();
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onDisconnect >> ");
    }

    /**
     * Only queues the payload; decoding waits for the flush task, keeping the broker callback
     * short.
     */
    @Override
    public void onMessageArrived(String topic, byte[] content) {
        pendingMessages.add(content);
    }

    @Override
    public void onSubscribeFailure(String topic, String errorMsg) {
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onSubscribeFailure >> ");
    }

    @Override
    public void onSubscribeSuccess(String topic) {
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onSubscribeSuccess >> ");
    }

    @Override
    public void onUnsubscribeFailure(String topic, String errorMsg) {
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onUnsubscribeFailure >> ");
    }

    @Override
    public void onUnsubscribeSuccess(String topic) {
        Log.alwaysWarn(this.getClass().getSimpleName(), "[MQTT] onUnsubscribeSuccess >> ");
    }

    /**
     * Connects only when there is no connected handler, and schedules flushing with no initial
     * delay; a cancelled future is replaced, so start after stop resumes flushing.
     */
    public void start() {
        IMQTTBrokerHandler handler = brokerHandler;
        if (handler == null || !handler.isConnected()) {
            connectAsync();
        }
        if (flushFuture == null || flushFuture.isCancelled()) {
            ScheduledExecutorService executor = Executors2.getInstance().getScheduledExecutor();
            flushFuture = executor.scheduleAtFixedRate(flushTask, 0, intervalSeconds, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (flushFuture != null) {
            // cancel(true) may interrupt a flush in progress.
            flushFuture.cancel(true);
        }
        // Queued on the serial executor, so unsubscribe runs before disconnect clears the handler.
        unsubscribeAsync();
        disconnectAsync();
        // Payloads not yet drained are discarded, so a restart begins with an empty queue.
        pendingMessages.clear();
    }

    void subscribeAsync() {
        AsyncTask.execute(() -> subscribeTopics());
    }

    void unsubscribeAsync() {
        AsyncTask.execute(() -> unsubscribeTopics());
    }

    /**
     * Empties latestData, then polls until the queue is empty. A payload counts as JSON when its
     * UTF-8 text is valid JSON; otherwise it is read as MessagePack and the string form of the
     * value is parsed. Tags merge with putAll, so when two payloads carry the same key the later
     * one wins; a payload that fails to decode or parse is skipped after its stack trace is
     * printed.
     */
    public void drainMessages() {
        this.latestData.clear();
        while (true) {
            byte[] raw = (byte[]) this.pendingMessages.poll();
            if (raw == null) {
                return;
            }
            try {
                String json;
                // payloads are either plain JSON or MessagePack-encoded
                if (JsonHelper.isValidJson(new String(raw, "UTF-8"))) {
                    json = new String(raw, "UTF-8");
                } else {
                    ByteArrayInputStream input = new ByteArrayInputStream(raw);
                    json = this.messagePack.read(input).toString();
                }
                Log.restricted("TrackableUpdater", "update >> " + json);
                this.latestData.putAll(JsonHelper.parseTrackingTags(json, this.host));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private class PeriodicFlushTask implements Runnable {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        @Override
        public void run() {
            // Nothing is drained while the host is not logging, so payloads keep piling up in the
            // queue until logging resumes or stop clears it.
            if(host.isLogging()){
                if (!pendingMessages.isEmpty()) {
                    drainMessages();
                    // The listener receives a copy of latestData, so the next drain does not
                    // change it.
                    Map snapshot = new HashMap(latestData);
                    mainHandler.post(() -> dispatchData(snapshot));
                }
            }
        }

        private void dispatchData(Map data) {
            dataCallback.onDataReceived(data);
        }


    }
}
