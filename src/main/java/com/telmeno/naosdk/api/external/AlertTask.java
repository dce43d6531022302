/*
 * Holds an alert's name and level; when run on its own thread, it queues an AlertRunnable on
 * NAOServicesConfig's executor, but only if ManifestChecker allows a NaoContext.
 */
package com.telmeno.naosdk.api.external;

import utils.ManifestChecker;

class AlertTask implements Runnable {
    final String alertName;
    final TALERTLEVEL alertLevel;

    AlertTask(String alertName, TALERTLEVEL alertLevel) {
        this.alertName = alertName;
        this.alertLevel = alertLevel;
    }

    @Override
    public void run() {
        if (ManifestChecker.canInstantiateNaoContext()) {
            NAOServicesConfig.executor.execute(new AlertRunnable(this));
        }
    }
}
