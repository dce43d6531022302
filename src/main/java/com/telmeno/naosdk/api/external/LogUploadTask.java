/*
 * Carries a log upload request. When run on its own thread, it queues a LogUploadRunnable on
 * NAOServicesConfig's executor if ManifestChecker allows a NaoContext; otherwise it reports
 * failure through the callback.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.naosdk.api.ICallback;

import utils.ManifestChecker;

class LogUploadTask implements Runnable {
    final String directory;
    /**
     * NAOServicesConfig.uploadNAOLogInfo passes the upload description into this field.
     */
    final String filter;
    final ICallback callback;

    LogUploadTask( final String directory, final String filter, final ICallback callback ) {
        this.directory = directory;
        this.filter = filter;
        this.callback = callback;
    }

    @Override
    public void run() {
        if( ManifestChecker.canInstantiateNaoContext() ) {
            NAOServicesConfig.executor.execute(new LogUploadRunnable(this));
        } else
            callback.onFailure( "Cannot create NaoContext" );
    }
}
