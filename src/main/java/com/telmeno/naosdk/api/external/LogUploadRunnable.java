/*
 * Performs a queued log upload by handing the owning LogUploadTask's directory, filter and
 * callback to the live NaoContext's service manager.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.naosdk.managers.NaoServiceManager;

class LogUploadRunnable implements Runnable {
    final LogUploadTask owner;
    LogUploadRunnable(LogUploadTask owner) {this.owner = owner;}

    @Override
    public void run() {
        NaoServiceManager.getService().getNaoContext().naoServiceManager.uploadNAOLogDirectory(owner.directory, owner.filter, owner.callback);
    }
}
