/*
 * Runnable that starts an asynchronous broker connect on its tracker.
 */
package app.meltera;

class MqttConnectTask implements Runnable {
    final MqttTracker owner;

    MqttConnectTask(MqttTracker mqttTracker) {
        this.owner = mqttTracker;
    }

    @Override
    public void run() {
        this.owner.connectAsync();
    }
}
