/*
 * Delivers a queued button-pressed alert by passing the owning AlertTask's name and level to the
 * live NaoContext.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.naosdk.managers.NaoServiceManager;

class AlertRunnable implements Runnable {
    final AlertTask owner;
    AlertRunnable(AlertTask owner) {this.owner = owner;}

    @Override
    public void run() {
        NaoServiceManager.getService().getNaoContext().fireButtonPressedAlert(owner.alertName, owner.alertLevel);
    }
}
